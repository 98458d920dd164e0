/*
 * Unchecked error thrown by ClientRestCache.httpGet when fetching or caching fails.
 */
package co.com.cydemex.cache;

public class QueryFailed extends RuntimeException {
    public QueryFailed() {
        super("No content result or null result");
    }
}
