/*
 * Holds a server-side error as a type, a string code and a message. getErrorCode turns the string
 * code into an int through KSVSError, and ResponseObserver uses that int to pick the codes it
 * reports.
 */
package com.ksyun.ts.shortvideo.common.model;

import com.ksyun.ts.shortvideo.KSVSError;

public class ResponseError {
    private static final String TAG = ResponseError.class.getName();

    private String Type;
    private String Code;
    private String Message;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    /**
     * Parses the string code again on each call, using a new KSVSError; no value is cached.
     */
    public int getErrorCode() {
        return parseResponseError(getCode());
    }

    private int parseResponseError(String code) {
        return (new KSVSError()).getErrorCode(code);
    }

    @Override
    public String toString() {
        return "ResponseError{" +
                "Type='" + Type + '\'' +
                ", Code='" + Code + '\'' +
                ", Message='" + Message + '\'' +
                '}';
    }
}
