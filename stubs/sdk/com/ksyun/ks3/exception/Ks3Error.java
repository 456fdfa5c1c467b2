// Stand-in for the storage SDK's Ks3Error: the failure text of one storage request.
package com.ksyun.ks3.exception;

public class Ks3Error {
    private String errorMessage;

    public Ks3Error(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
