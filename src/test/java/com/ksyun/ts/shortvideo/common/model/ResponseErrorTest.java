/*
 * Checks how ResponseError turns its string code into an integer: decimal text, including negative
 * values, becomes its value, while non-numeric, empty or null codes all give -200002.
 */
package com.ksyun.ts.shortvideo.common.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResponseErrorTest {

    /**
     * Builds a new error on each call, so no earlier code carries over.
     */
    private static int code(String code) {
        ResponseError error = new ResponseError();
        error.setCode(code);
        return error.getErrorCode();
    }

    @Test
    public void decimalCodesGiveTheirValue() {
        assertEquals(260013, code("260013"));
        assertEquals(-200003, code("-200003"));
    }

    @Test
    public void anyOtherCodeIsTheUnknownFailure() {
        assertEquals(-200002, code("InvalidUid"));
        assertEquals(-200002, code(""));
        assertEquals(-200002, code(null));
    }
}
