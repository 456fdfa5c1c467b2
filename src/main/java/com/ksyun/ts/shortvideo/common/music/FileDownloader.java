/*
 * Downloads one URL to a local file on an AsyncTask, streaming into the target path plus ".tmp".
 * The temp file is renamed to the final path only after the transfer ends without error. Progress,
 * completion and errors reach a DownloadListener through AsyncTask callbacks on the main thread.
 * When no target name is given, the file goes into the external cache directory, named by the MD5
 * hex of the URL plus its short extension. Timeouts must be set before download is called, and
 * download overwrites the URL, listener and path fields, so a second call replaces the first
 * transfer's state.
 */
package com.ksyun.ts.shortvideo.common.music;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDownloader {

    private String url;

    private String filePath;

    private String tempPath;

    private Context context = null;
    private DownloadTask downloadTask;
    private DownloadListener listener = null;

    /**
     * Length from the response header, or -1 when the server does not send one; in that case no
     * progress is published.
     */
    private int contentLength;

    /**
     * Zero keeps the HttpURLConnection defaults; only positive values are applied to the
     * connection.
     */
    private int readTimeout = 0;
    private int connectTimeout = 0;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * 设置读超时
     * @param readTimeout 单位毫秒
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * 设置连接超时
     * @param connectTimeout 单位毫秒
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * 开始下载
     * @param url 下载目标地址
     * @param name 保存路径，为空时保存到缓存目录
     * @param l 下载回调
     */
    public void download(String url, String name, DownloadListener l) {
        this.url = url;
        this.listener = l;

        // A non-null name is used as the full save path as given.
        if(name != null) {
            this.filePath = name;
        } else {
            try {
                // Derives a cache path from the URL, e.g. a URL ending in song.mp3 becomes 32 hex
                // characters plus ".mp3". If the canonical path fails, the exception is only
                // printed and filePath is not set here.
                this.filePath = context.getExternalCacheDir().getCanonicalPath() + "/" + buildFileName(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        downloadTask = new DownloadTask(context);
        downloadTask.execute(this.url);
    }

    public void cancel() {
        // 取消下载任务
        if (downloadTask != null) {
            // Cancels the task with interruption. The copy loop then sees isCancelled and deletes
            // the temp file. AsyncTask calls onCancelled instead of onPostExecute, so the listener
            // gets neither onComplete nor onError.
            downloadTask.cancel(true);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL uri = new URL(url[0]);
                connection = (HttpURLConnection) uri.openConnection();
                if(connectTimeout > 0)
                    connection.setConnectTimeout(connectTimeout);

                if(readTimeout > 0)
                    connection.setReadTimeout(readTimeout);

                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // doInBackground returns an error message string on failure and null on
                    // success; handleResult relies on that convention.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                contentLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // Writing to a separate temp file keeps a partial download from ever sitting at
                // the final path.
                tempPath = filePath + ".tmp";

                output = new FileOutputStream(tempPath);

                byte data[] = new byte[4096];

                long total = 0;

                while ((count = input.read(data)) != -1) {

                    // Checked after each 4096-byte read, so a cancel takes effect within one
                    // chunk.
                    if (isCancelled()) {

                        input.close();
                        deleteTempFile();
                        return null;
                    }

                    total += count;

                    if(contentLength > 0) {
                        // total is a long, so total * 100 does not overflow for large files; for
                        // example, 2048 of 8192 bytes gives 25.
                        publishProgress((int) (total * 100 / contentLength));
                    }

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a bad URL or an I/O failure, is turned into its string
                // and reported as the error message.
                return e.toString();
            } finally {
                // Runs on every path, so streams are closed and the connection released after
                // success, error or cancellation.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Updating progress
         * */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            updateProgress(values);
        }

        /**
         * 更新进度
         */
        protected void updateProgress(Integer... values) {
            if (listener != null) {
                // Forwards the percent (0 to 100) together with the total size in bytes.
                listener.onProgress(values[0], contentLength);
            }
        }

        protected void handleResult(String errorMsg) {
            // The file is in place before the listener hears of it; a failed rename is an error.
            if (errorMsg == null && !renameTempFile()) {
                errorMsg = "Can not rename " + tempPath + " to " + filePath;
            }
            if (errorMsg != null) {
                if (listener != null) {
                    // Every failure, whether an HTTP status, an exception or a failed rename, uses
                    // error code 1.
                    listener.onError(1, errorMsg);
                }
            } else {
                if (listener != null) {
                    listener.onComplete(getFilePath());
                }
            }
        }

        /**
         * After completing background task report the result
         * **/
        @Override
        protected void onPostExecute(String errorMsg) {
            handleResult(errorMsg);
        }

    }

    /**
     * Download callbacks
     */
    public interface DownloadListener {
        /**
         *
         * @param percent 百分比
         * @param total 文件大小
         */
        void onProgress(float percent, int total);

        /**
         * 完成的回调方法
         * 如果有回调此方法则下载完成; 否则失败
         * @param savePath 保存路径
         */
        void onComplete(String savePath);

        void onError(int errorCode, String msg);
    }

    /**
     * 通过URL生成文件名
     * @param url 下载地址
     * @return String
     */
    public static String buildFileName(String url) {
        // Example: "x/a.mp3" gives the MD5 hex of the whole URL plus ".mp3"; a URL without a short
        // extension gives the bare hash.
        String ext = getExtension(url);
        String name = hashMd5(url);
        return TextUtils.isEmpty(ext) ? name : name + "." + ext;
    }

    private static String getExtension(String path) {
        // Works on the whole string, so a query or fragment after the last dot counts as part of
        // the extension.
        final int index = path.lastIndexOf('.');
        final int slashIndex = path.lastIndexOf('/');

        // 点在最后一个斜杠之前时不是扩展名
        if (index != -1 && slashIndex > index) {
            return "";
        }

        // Accepts the text after the last dot only when it is at most four characters long, since
        // index + 6 > length. "a/b.mp3" (length 7, dot at 3) gives "mp3", while "x/y.abcde"
        // (length 9, dot at 3) gives an empty string.
        if (index != -1 && index + 2 + 4 > path.length()) {
            return path.substring(index + 1, path.length());
        }
        return "";
    }

    // remove temp file
    private void deleteTempFile() {
        if(tempPath != null) {
            File tmpFile = new File(tempPath);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Returns false when no temp path was set, when the temp file does not exist, or when renameTo
     * fails.
     */
    private boolean renameTempFile() {
        if(tempPath != null) {
            File tmpFile = new File(tempPath);
            File file = new File(filePath);

            if (tmpFile.exists()) {
                return tmpFile.renameTo(file);
            }
        }
        return false;
    }

    /**
     * 获取MD5
     *
     * @param str 原始字符串
     * @return String
     */
    private static String hashMd5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The 16-byte digest becomes 32 hex characters. getBytes uses the platform default
            // charset.
            return toHex(md.digest(str.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            // Any Java platform provides MD5, so a missing algorithm is treated as an
            // unrecoverable state.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 转为十六进制字符串
     *
     * @param check 字节数组
     * @return String
     */
    private static String toHex(byte[] check) {
        StringBuffer hexString = new StringBuffer();
        for (byte b : check) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff"; %02x pads each
            // byte to two lowercase digits.
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }
}
