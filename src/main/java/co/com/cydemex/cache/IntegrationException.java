/*
 * Unchecked exception that keeps only the cause's message, not the cause itself.
 */
package co.com.cydemex.cache;

public class IntegrationException extends RuntimeException {
    public IntegrationException(Throwable throwable) {
        super("Integration Rest Client =>" + throwable.getMessage());
    }
}
