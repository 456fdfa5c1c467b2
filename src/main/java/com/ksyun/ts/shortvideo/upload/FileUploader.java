/*
 * Uploads one local file with a single signed HTTP PUT. The work runs on one background thread, so
 * uploads run one at a time in the order they were called. put first takes the file's Base64 MD5,
 * then asks the BodyProvider to sign the method, content type, MD5, resource and ACL. It then
 * streams the file and reports its progress to the handler as a percentage. After onTaskStart the
 * handler gets success or failure followed by onTaskFinish, or gets onTaskCancel alone. An MD5
 * failure is reported without start or finish. release sets the shared cancelled flag and cancels
 * the call in flight.
 */
package com.ksyun.ts.shortvideo.upload;

import android.content.Context;
import android.util.Base64;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.ksyun.media.shortvideo.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Uploads one file to object storage with a signed PUT. The signature is asked from the
 * BodyProvider, and every result goes to the PutObjectResponseHandler on the upload thread.
 */
public class FileUploader {
    private OkHttpClient httpClient;
    /**
     * A single thread means a second upload waits until the first one's put has returned.
     */
    private ExecutorService executor;
    /**
     * Volatile because release reads it from the caller's thread; it holds the latest call made.
     */
    private volatile Call call;
    /**
     * Never reset, so after release every later or queued put stops once its sign request returns.
     */
    private volatile boolean cancelled;

    public FileUploader(Context context) {
        httpClient = new OkHttpClient();
        executor = Executors.newSingleThreadExecutor();
    }

    public void upload(final UploadRequest request, final String path, final PutObjectResponseHandler handler,
                       final BodyProvider provider) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Every handler callback and the sign request run on this executor thread.
                put(request, path, handler, provider);
            }
        });
    }

    private void put(UploadRequest request, String path, final PutObjectResponseHandler handler,
                     BodyProvider provider) {
        final File file = new File(path);
        // One content type is both signed and sent, so the two always match.
        String contentType = FileUtils.getMimeType(file);
        // This is the canonical x-kss header line for the signature; the same value is sent below
        // as x-kss-acl.
        String acl = "x-kss-acl:" + request.acl;
        // For example, bucket "b" and key "v/a.mp4" give "/b/v/a.mp4", which is used both in the
        // signature and as the URL path.
        String resource = "/" + request.bucket + "/" + request.objectKey;
        String md5;
        try {
            // The whole file is read once here and read again while it is sent.
            md5 = md5Base64(file);
        } catch (Exception e) {
            // A status of 0 and empty headers mark a local failure; onTaskStart and onTaskFinish
            // never follow it.
            handler.onTaskFailure(0, new Ks3Error(e.toString()), new Header[0], null, e);
            return;
        }
        // A null result means the sign request failed and has already been reported.
        UploadResult sign = provider.requestSign("PUT", contentType, null, md5, resource, acl);
        // A release that lands while the signature is being fetched ends the upload here, with no
        // callback.
        if (sign == null || cancelled) {
            return;
        }
        final MediaType mediaType = MediaType.parse(contentType);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // Must equal the bytes writeTo sends, so the file must not change during the
                // upload.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = file.length();
                long written = 0;
                byte[] buffer = new byte[8192];
                InputStream input = new FileInputStream(file);
                try {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        sink.write(buffer, 0, count);
                        written += count;
                        // Percent of the bytes sent so far; for example, 8192 of 20000 bytes gives
                        // 40.96. The guard keeps a zero length from dividing.
                        handler.onTaskProgress(total > 0 ? written * 100.0 / total : 100.0);
                    }
                } finally {
                    input.close();
                }
            }
        };
        // The URL uses plain http, with endPoint as the host and the signed resource as the path.
        Request.Builder builder = new Request.Builder()
                .url("http://" + request.endPoint + resource)
                .put(body)
                .header("Authorization", sign.authorization)
                .header("Date", sign.date)
                .header("Content-MD5", md5)
                .header("x-kss-acl", request.acl);
        // Splits a "Name: value" header at its first colon and trims both parts, so "x-kss-meta:
        // v1" becomes x-kss-meta with value v1. A header with no colon, or with the colon first,
        // is dropped.
        if (sign.customHeader != null && sign.customHeader.indexOf(':') > 0) {
            int colon = sign.customHeader.indexOf(':');
            builder.header(sign.customHeader.substring(0, colon).trim(), sign.customHeader.substring(colon + 1).trim());
        }
        // onTaskStart comes only after signing has succeeded, just before the request.
        handler.onTaskStart();
        // The call is stored before execute so that release can cancel it while it is blocked.
        call = httpClient.newCall(builder.build());
        try {
            Response response = call.execute();
            try {
                // Converts OkHttp's headers into Apache Header objects, which the KS3 handler
                // interface expects.
                Header[] headers = new Header[response.headers().size()];
                for (int i = 0; i < headers.length; i++) {
                    headers[i] = new BasicHeader(response.headers().name(i), response.headers().value(i));
                }
                if (response.isSuccessful()) {
                    handler.onTaskSuccess(response.code(), headers);
                } else {
                    // The error body is passed both as the Ks3Error message and as the response
                    // text.
                    String text = response.body() != null ? response.body().string() : null;
                    handler.onTaskFailure(response.code(), new Ks3Error(text), headers, text, null);
                }
            } finally {
                // The response is closed on both success and failure.
                response.close();
            }
        } catch (IOException e) {
            // A cancelled call surfaces as an IOException; the flag tells it apart from a network
            // failure, and this path skips onTaskFinish.
            if (cancelled) {
                handler.onTaskCancel();
                return;
            }
            handler.onTaskFailure(0, new Ks3Error(e.toString()), new Header[0], null, e);
        }
        // Reached after success, an HTTP failure or a network failure.
        handler.onTaskFinish();
    }

    /**
     * Hashes the file in 8 KB chunks; the 16-byte digest becomes 24 Base64 characters with no line
     * break, the form Content-MD5 takes.
     */
    private static String md5Base64(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }

    /**
     * Cancels a running PUT, which reports onTaskCancel, and stops the upload thread.
     */
    public void release() {
        // The flag is set first, so a put still waiting on its signature stops right after it
        // returns.
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
        // shutdown still runs uploads already queued, but each stops after its sign request
        // because the flag is set.
        executor.shutdown();
    }

    /**
     * Together bucket and objectKey make the signed resource, endPoint is the URL host, and acl is
     * the x-kss-acl value.
     */
    public static class UploadRequest {
        final String bucket;
        final String objectKey;
        final String endPoint;
        final String acl;

        public UploadRequest(String bucket, String objectKey, String endPoint, String acl) {
            this.bucket = bucket;
            this.objectKey = objectKey;
            this.endPoint = endPoint;
            this.acl = acl;
        }
    }

    /**
     * The signer's answer: authorization and date go into headers as given, and customHeader is
     * optional.
     */
    public static class UploadResult {
        final String authorization;
        final String date;
        final String customHeader;

        public UploadResult(String authorization, String date, String customHeader) {
            this.authorization = authorization;
            this.date = date;
            this.customHeader = customHeader;
        }
    }

    public interface BodyProvider {
        /**
         * The arguments are the HTTP method, content type, date, content MD5, canonicalized
         * resource and canonicalized x-kss headers; the date is left to the signer.
         */
        UploadResult requestSign(String method, String contentType, String date, String contentMd5,
                                 String resource, String kssHeaders);
    }
}
