/*
 * Turns a server reply wrapped in RequestData into one success or failure callback, and records
 * its subscription handle in a shared list so requests can be cancelled from outside. onSubscribe
 * adds the handle to the list. onNext goes through handleData, and onError goes through
 * handleThrowable; that maps HTTP, connection and other failures to ResponseError codes, and
 * handleResponseError then calls onFailed. On a terminal event the observer disposes the handle
 * and removes it from the list. A handle already missing from the list is read as a cancelled
 * request, and no failure callback is given. Each access to the list locks on the list object.
 */
package com.ksyun.ts.shortvideo.common.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ksyun.ts.shortvideo.common.report.ErrorReporter;
import com.ksyun.ts.shortvideo.common.model.RequestData;
import com.ksyun.ts.shortvideo.common.model.ResponseError;
import com.ksyun.ts.shortvideo.common.util.KLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.HttpException;
import retrofit2.Response;

class ResponseObserver<T> implements Observer<RequestData<T>> {
    private static final String TAG = ResponseObserver.class.getName();
    private Context context;
    private Disposable disposable;
    /**
     * Shared list of live request handles: while this observer's handle is in it, the request
     * counts as active, and the observer removes the handle itself after an error or completion.
     */
    private List<Disposable> disposables;
    protected RemoteDataClient.ResponseCallback<T> callback;

    ResponseObserver(Context context, List<Disposable> disposables, RemoteDataClient.ResponseCallback<T> callback) {
        this.context = context;
        this.callback = callback;
        this.disposables = disposables;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        synchronized (disposables) {
            disposables.add(disposable);
        }
    }

    @Override
    public void onNext(RequestData<T> value) {
        handleData(value);
    }

    @Override
    public void onError(Throwable t) {
        t.printStackTrace();
        // observeOn marks the handle disposed before it delivers a terminal event, so a request
        // cancelled by hand is told by its handle being gone from the list that cancelRequests
        // clears; then no failure callback fires.
        if (isCancelled()) {
            KLog.w(TAG, "onError手动停止了网络请求");
        } else {
            handleThrowable(t);
            disposable.dispose();
            synchronized (disposables) {
                if (disposables.contains(disposable)) {
                    disposables.remove(disposable);
                }
            }
        }
    }

    @Override
    public void onComplete() {
        if (isCancelled()) {
            KLog.w(TAG, "onComplete手动停止了网络请求");
        } else {
            disposable.dispose();
            synchronized (disposables) {
                if (disposables.contains(disposable)) {
                    disposables.remove(disposable);
                }
            }
        }
    }

    /**
     * Returns true once the handle has left the list, whether it was removed from outside or
     * already removed by this observer's own onError or onComplete.
     */
    private boolean isCancelled() {
        synchronized (disposables) {
            return !disposables.contains(disposable);
        }
    }

    /**
     * 处理返回的数据
     */
    public void handleData(RequestData<T> value) {
        // Checks the handle's disposed flag rather than list membership; a disposed handle drops
        // the value without any callback.
        if (disposable.isDisposed()) {
            KLog.w(TAG, "onNext手动停止了网络请求");
        } else {
            if (value == null) {
                KLog.e(TAG, "请求结果为空");
                ResponseError error = new ResponseError();
                // -200000 marks an empty reply body; codes are stored as strings and only turned
                // into ints by getErrorCode.
                error.setCode(String.valueOf(-200000));
                error.setMessage("Response null");
                handleResponseError(error);
            } else if (value.getError() != null) {
                handleResponseError(value.getError());
            } else {
                callback.onSuccess(value.getData());
            }
        }
    }

    /**
     * 处理服务器返回的应用层报错
     */
    public void handleResponseError(ResponseError error) {
        KLog.e(RemoteDataClient.class.getName(), "网络请求失败,错误码:" + error.getCode() + ",错误原因：" + error.getMessage());
        callback.onFailed(error);
    }

    /**
     * 转换错误数据,处理服务器返回的数据包含数据或者其他http error code的错误
     */
    public void handleHttpResponse(Response response) {
        ResponseError error = null;
        try {
            // A null response, or a body that Gson turns into null (for example an empty string),
            // throws a NullPointerException here; the generic catch swallows it and leaves error
            // null, so the fallback branches below supply the error.
            String jsonStr = response.errorBody().string();
            RequestData data = new Gson().fromJson(jsonStr, RequestData.class);
            error = data.getError();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: a 502 whose body has no parsable Error gives code -200003 with message "network
        // error code:[502]".
        if (error == null && response != null) {
            error = new ResponseError();
            error.setCode(String.valueOf(-200003));
            error.setMessage("network error code:[" + response.code() + "]");
        } else if (error == null && response == null) {
            KLog.e(TAG, "response 中拿到的数据为空,并且没有网络请求的错误码");
            error = new ResponseError();
            error.setCode(String.valueOf(-200002));
            error.setMessage("Unknown network issues");
        } else {
            // Every branch ends in handleResponseError; only -260013, -260008 and -260007 are also
            // passed to ErrorReporter.
            int errorCode = error.getErrorCode();
            // 以下错误码额外交给 ErrorReporter 处理
            switch (errorCode) {
                case -260013:
                case -260008:
                case -260007:
                    ErrorReporter.getInstance(context).report(errorCode, error.getMessage());
                    break;
            }
        }
        handleResponseError(error);
    }

    /**
     * 错误处理
     */
    public void handleThrowable(Throwable e) {
        // A Retrofit HttpException carries the non-2xx response, so its error body is parsed for a
        // server-side error.
        if (e instanceof HttpException) {
            handleHttpResponse(((HttpException) e).response());
        } else if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            ResponseError error = new ResponseError();
            error.setCode(String.valueOf(-200004));
            error.setMessage("network error");
            handleResponseError(error);
        } else {
            e.printStackTrace();
            ResponseError error = new ResponseError();
            error.setCode(String.valueOf(-200002));
            error.setMessage("Unknown network issues");
            handleResponseError(error);
        }
    }
}
