/*
 * Stores and reads configuration documents in Redis by key through one shared connection.
 * setConfig writes the raw string with SET, getConfig parses a hit as a JSON object, and delConfig
 * removes the key. Errors are logged and swallowed, not thrown.
 */
package co.com.cydemex.cache;

import java.io.IOException;
import java.net.Socket;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton Redis client at port 6379; only the first host passed is used.
 */
public class ConfigCache {
    private static final Log logger = LogFactory.getLog(ConfigCache.class);
    private static ConfigCache instance;
    private final Redis redis;

    /**
     * Constructor de la clase.
     */
    private ConfigCache(String host) throws IOException {
        // Opening the socket here means a failed connection throws from getInstance and leaves
        // instance null, so a later call tries again.
        this.redis = new Redis(new Socket(host, 6379));
    }

    /**
     * Método para obtener la instancia de la clase.
     */
    public static ConfigCache getInstance(String host) throws IOException {
        logger.info("New client redis for " + host);
        if (instance == null) {
            instance = new ConfigCache(host);
        }
        return instance;
    }

    /**
     * Metodo para obtener el archivo de configuracion guardado en cache.
     */
    public Optional<JSONObject> getConfig(String key) {
        try {
            // Empty is returned for a missing key, for a value that is not a JSON object, and for
            // a Redis error, so callers cannot tell these apart.
            Object response = redis.call("GET", key);
            if (response != null) {
                logger.info("Replying from redis cache config");
                return Optional.of(new JSONObject(new String((byte[]) response)));
            }
        } catch (JSONException | IOException err) {
            logger.fatal("error on processing object mapper", err);
        }
        return Optional.empty();
    }

    public void setConfig(String key, String file) {
        try {
            // No expiry is set, so the value stays until delConfig or an overwrite.
            Object response = redis.call("SET", key, file);
            logger.info("setConfig response => " + response);
        } catch (JSONException | IOException err) {
            logger.fatal("Error on processing SET command", err);
        }
    }

    public void delConfig(String key) {
        try {
            Object response = redis.call("DEL", key);
            logger.info("delConfig response => " + response);
        } catch (JSONException | IOException err) {
            logger.fatal("Error on processing DEL command", err);
        }
    }
}
