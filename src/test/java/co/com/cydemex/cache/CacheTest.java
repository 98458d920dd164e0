/*
 * Integration tests that serve fixed text from an in-process HTTP server and drive ClientRestCache
 * and ConfigCache against the Redis server on localhost:6379. A separate raw Redis connection
 * checks what the library stored. start creates the shared server and connection once, before any
 * test. The server records each request's X-Caller header by URI, so a test can count how many
 * fetches got past the cache.
 */
package co.com.cydemex.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the library's jobs against the Redis server on localhost:6379; keys are unique to each run.
 */
class CacheTest {
    /**
     * Appended to every key and query string so that runs sharing one Redis server never read each
     * other's entries.
     */
    private static final String RUN = UUID.randomUUID().toString();
    // The X-Caller header of each request, by request path and query.
    private static final Map<String, List<String>> requests = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static Redis redis;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port; url reads the real port back from the server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf records an absent header as "null", so a request without X-Caller
            // still appears in the list.
            requests.computeIfAbsent(exchange.getRequestURI().toString(), k -> new CopyOnWriteArrayList<>())
                    .add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Caller")));
            byte[] body = "first line\nsecond line\n".getBytes();
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // Only the path /missing gets 404, and it still sends the same body, so the failure
            // must come from the status code.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        redis = new Redis(new Socket("localhost", 6379));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String path(String name) {
        return "/" + name + "?run=" + RUN;
    }

    private static String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Test
    void httpGetFetchesOnceThenAnswersFromRedisUntilExpiry() throws IOException {
        ClientRestCache cache = ClientRestCache.getInstance("localhost");
        String url = url(path("data"));

        // The body's newlines are gone in the result: "first line\nsecond line\n" comes back as
        // the two lines joined with nothing between them.
        assertEquals("first linesecond line", cache.httpGet(url, Map.of("X-Caller", "test")));
        assertEquals("first linesecond line", cache.httpGet(url, Map.of()));
        // Had the second call reached the server, the list would be ["test", "null"]; a single
        // entry proves it was answered from Redis.
        assertEquals(List.of("test"), requests.get(path("data")));
        // The cache key is the full URL, and TTL gives an integer reply, which Redis.call returns
        // as a Long.
        long ttl = (Long) redis.call("TTL", url);
        assertTrue(ttl > 0 && ttl <= 60, "TTL " + ttl);
    }

    @Test
    void httpGetOfAMissingPageFailsAndStoresNothing() throws IOException {
        ClientRestCache cache = ClientRestCache.getInstance("localhost");
        String url = url(path("missing"));

        assertThrows(QueryFailed.class, () -> cache.httpGet(url, Map.of()));
        // EXISTS also returns a Long, so the expected value must be 0L; a plain 0 would box to
        // Integer and fail.
        assertEquals(0L, redis.call("EXISTS", url));
    }

    @Test
    void getRunsTheQueryOnlyOnAMiss() throws IOException {
        ClientRestCache cache = ClientRestCache.getInstance("localhost");
        AtomicInteger runs = new AtomicInteger();
        Supplier<String> query = () -> "result " + runs.incrementAndGet();

        assertEquals("result 1", cache.get("test:get:" + RUN, query));
        assertEquals("result 1", cache.get("test:get:" + RUN, query));
        assertEquals(1, runs.get());
        // Removes the key so it does not outlive the run.
        redis.call("DEL", "test:get:" + RUN);
    }

    @Test
    void configIsStoredReadAndDeleted() throws IOException {
        ConfigCache configs = ConfigCache.getInstance("localhost");
        String key = "test:config:" + RUN;

        configs.setConfig(key, "{\"retries\": 3}");
        assertEquals(3, configs.getConfig(key).orElseThrow().getInt("retries"));
        configs.delConfig(key);
        assertTrue(configs.getConfig(key).isEmpty());
    }

    @Test
    void configIsEmptyForTextThatIsNoObjectAndForARedisError() throws IOException {
        ConfigCache configs = ConfigCache.getInstance("localhost");
        String key = "test:good:" + RUN;
        configs.setConfig(key + ":array", "[1, 2]");
        // RPUSH makes this key a list, so reading it as a string gets an error reply from Redis.
        redis.call("RPUSH", key + ":list", "item");
        configs.setConfig(key, "{\"name\": \"good\"}");

        assertTrue(configs.getConfig(key + ":array").isEmpty());
        assertTrue(configs.getConfig(key + ":list").isEmpty());
        assertEquals("good", configs.getConfig(key).orElseThrow().getString("name"));
        redis.call("DEL", key, key + ":array", key + ":list");
    }
}
