/*
 * An OkHttp interceptor that rebuilds each request with six headers before passing it on. The
 * headers carry the SDK version, OS name, OS version, device model, app package and a timestamp.
 */
package com.ksyun.ts.shortvideo.common.http;

import android.content.Context;

import com.ksyun.ts.shortvideo.common.util.Constant;
import com.ksyun.ts.shortvideo.common.util.SystemUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the SDK and device headers to every API request.
 */
public class HeaderInterceptor implements Interceptor {
    private Context context;

    public HeaderInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces a header of the same name rather than adding a second one; the
        // timestamp is read fresh for each request.
        Request request = chain.request().newBuilder()
                .header("X-KSVS-SdkVersion", Constant.VERSION_STRING)
                .header("X-KSVS-Os", SystemUtil.getOs())
                .header("X-KSVS-OsVersion", String.valueOf(SystemUtil.getOSVersion()))
                .header("X-KSVS-DevModel", String.valueOf(SystemUtil.getDevType()))
                .header("X-KSVS-Pkg", SystemUtil.getPackageName(context))
                .header("X-KSVS-Timestamp", SystemUtil.getTimer())
                .build();
        return chain.proceed(request);
    }
}
