package com.ksyun.ts.shortvideo;

/**
 * Turns the string error codes of the API and of the SDK's own failures into ints.
 */
public class KSVSError {
    /**
     * The client's code for a failure it cannot name.
     */
    private static final int ERROR_UNKNOWN = -200002;

    /**
     * A decimal code gives its value, e.g. "-200003" gives -200003; anything else gives -200002.
     */
    public int getErrorCode(String code) {
        if (code == null) {
            return ERROR_UNKNOWN;
        }
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return ERROR_UNKNOWN;
        }
    }
}
