/*
 * Holds an HTTP status code with the raw response text; codes from 9000 up mark failures with no
 * server reply.
 */
package com.talsavo.libs.loader;

/**
 * Response container for RESTful client
 *
 */
public class JsonStatus {
    public static final int ERROR_NETWORK_TIME_OUT = 9000;
    public static final int ERROR_VOLLEY = 9001;
    public static final int ERROR_NETWORK_ERROR = 9002;
    public static final int ERROR_NO_CONNECTION = 9003;

    public int status;
    public String jsonString;

    @Override
    public String toString() {
        return String.valueOf(status) + " " + jsonString;
    }
}
