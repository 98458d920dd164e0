/*
 * Caches GET response bodies, or caller-supplied query results, in Redis, using the endpoint
 * string as the key and one shared instance over a single socket. Each public read first issues
 * GET. A hit is decoded and returned. A miss runs the HTTP fetch or the supplier, then stores the
 * result with SET and EXPIRE inside MULTI/EXEC, so each stored entry expires after the configured
 * seconds. The private get chooses the HTTPS or HTTP helper by URL prefix; both helpers send the
 * caller's headers and join the body lines.
 */
package co.com.cydemex.cache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientRestCache {
    private static final Log logger = LogFactory.getLog(ClientRestCache.class);
    /**
     * Shared instance, set by the first getInstance call that succeeds.
     */
    private static ClientRestCache instance;
    private final Redis redis;
    /**
     * Expiry in seconds, kept as a string because it is passed as-is as the EXPIRE argument.
     */
    private final String expire;

    private ClientRestCache(String host, Integer expire) throws IOException {
        // The socket is opened here, so an unreachable host makes getInstance throw IOException
        // and leaves instance null, letting a later call retry.
        this.redis = new Redis(new Socket(host, 6379));
        this.expire = expire.toString();
    }

    public static ClientRestCache getInstance(String host) throws IOException {
        return getInstance(host, 60);
    }

    public static ClientRestCache getInstance(String host, Integer expire) throws IOException {
        logger.info("New client redis for " + host);
        // Only the first call's host and expire take effect; later calls get the existing instance
        // whatever they pass.
        if (instance == null) {
            instance = new ClientRestCache(host, expire);
        }
        return instance;
    }

    public String httpGet(String endpoint, Map<String, String> headers) throws IOException {
        // The endpoint string itself is the key, so calls that differ only in headers share one
        // entry; null means the key is absent or expired.
        Object result = redis.call("GET", endpoint);
        if (result != null) {
            logger.info("replying from redis cache");
        }

        // A hit is taken as raw bytes and decoded with the platform default charset; only a miss
        // reaches the fetch below.
        return Optional.ofNullable(result)
                .map(o -> new String((byte[]) o))
                .orElseGet(() -> {
                    logger.info("Consulting directly to the service ");
                    try {
                        var httpResponse = get(endpoint, headers);
                        // store the response and its expiry in a single transaction
                        redis.pipeline()
                                .call("MULTI")
                                .call("SET", endpoint, httpResponse)
                                .call("EXPIRE", endpoint, expire)
                                .call("EXEC")
                                .read();
                        return httpResponse;
                    } catch (Exception e) {
                        logger.error("Error on executor", e);
                        // Any failure of the fetch or the cache write ends here, so callers get
                        // QueryFailed and see the original exception only in the log.
                        throw new QueryFailed();
                    }
                });
    }

    public String get(String endpoint, Supplier<String> query) throws IOException {
        Object result = redis.call("GET", endpoint);
        if (result != null) {
            logger.info("replying from redis cache");
        }

        return Optional.ofNullable(result)
                .map(o -> new String((byte[]) o))
                .orElseGet(() -> {
                    // The supplier runs only on a miss; unlike httpGet, a failed cache write is
                    // only logged and the fresh result is still returned.
                    var queryResult = query.get();
                    try {
                        redis.pipeline()
                                .call("MULTI")
                                .call("SET", endpoint, queryResult)
                                .call("EXPIRE", endpoint, expire)
                                .call("EXEC")
                                .read();
                    } catch (IOException e) {
                        logger.error("Error on redis pipeline", e);
                    }
                    return queryResult;
                });
    }

    private String get( String url, Map<String, String> headers ) throws IOException {
        logger.info("URL ==> get " + url);
        URL obj = new URL(url);
        if (url.startsWith("https")) {
            return connectionHTTPS(headers, obj);
        } else {
            return connectionHTTP(headers, obj);
        }
    }

    private String connectionHTTPS(Map<String, String> headers, URL obj) throws IOException {
        logger.info("connection HTTPS...");
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/json");
        // Caller headers are applied after the default Content-Type, so a caller-supplied
        // Content-Type replaces it.
        headers.forEach(con::setRequestProperty);
        // getInputStream throws IOException for HTTP error statuses, which httpGet turns into
        // QueryFailed.
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder content = new StringBuilder();
        try {
            // readLine drops line terminators, so a body of "a", newline, "b" comes back as "ab".
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        } finally {
            in.close();
            con.disconnect();
        }
        return content.toString();
    }

    private String connectionHTTP(Map<String, String> headers, URL obj) throws IOException {
        logger.info("connection HTTP...");
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/json");
        headers.forEach(con::setRequestProperty);
        // Reads the body the same way as the HTTPS helper: error statuses throw, and lines are
        // joined without separators.
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder content = new StringBuilder();
        try {
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        } finally {
            in.close();
            con.disconnect();
        }
        return content.toString();
    }
}
