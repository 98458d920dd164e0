package co.com.cydemex.cache;

import java.util.Map;

/**
 * Fetches the URL given as argument twice, the second time from Redis, then stores a config and
 * reads it back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ClientRestCache cache = ClientRestCache.getInstance("localhost");
        System.out.println("First:  " + cache.httpGet(args[0], Map.of()));
        System.out.println("Second: " + cache.httpGet(args[0], Map.of()));

        ConfigCache configs = ConfigCache.getInstance("localhost");
        configs.setConfig("example:config", "{\"name\": \"example\", \"retries\": 3}");
        System.out.println("Config: " + configs.getConfig("example:config").orElseThrow());
    }
}
