/*
 * A test listener that keeps every value delivered and the last failure. done holds once either
 * has arrived, and value returns the newest value.
 */
package com.ksyun.ts.shortvideo.common.data;

import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoData;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what a data job hands its listener.
 */
class Result<T> implements IKSVSShortVideoData.IKSVSShortVideoRequestListener<T> {
    final List<T> values = new ArrayList<>();
    int errorCode;
    String errorMessage;

    @Override
    public void onRequestDate(T date) {
        values.add(date);
    }

    @Override
    public void onRequestFailed(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    /**
     * A failure with a null message does not count as done.
     */
    boolean done() {
        return !values.isEmpty() || errorMessage != null;
    }

    /**
     * Throws if no value has arrived, so call it only after done with no error.
     */
    T value() {
        return values.get(values.size() - 1);
    }
}
