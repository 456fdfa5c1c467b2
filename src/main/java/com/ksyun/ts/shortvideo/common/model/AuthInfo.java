package com.ksyun.ts.shortvideo.common.model;

/**
 * The answer of GetAuthInfo; nothing reads its content.
 */
public class AuthInfo {
}
