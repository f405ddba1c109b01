package org.openapitools.client;

/**
 * A failed call to the update server: an error status (with its body) or no answer at all.
 */
public class ApiException extends Exception {
    private final String responseBody;

    public ApiException(String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.responseBody = String.valueOf(cause);
    }

    public String getResponseBody() {
        return responseBody;
    }
}
