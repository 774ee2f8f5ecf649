// Stand-in for Huawei HMS's ApiException, which no registry here serves: the checked exception
// HMS calls throw, carrying a numeric status code.
package com.huawei.hms.common;

/**
 * Thrown by HMS calls that fail; the status code says why.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
