package com.ksyun.ts.shortvideo.kit;

/**
 * IKSVSShortVideoAuth: 进行短视频SDK的通信验证，需要接入者发送请求到App服务器获取context、sign，
 * 然后再通过当前SDK鉴权，鉴权完成后才能请求短视频服务的接口。
 *
 */
public interface IKSVSShortVideoAuth {
    /**
     * Log tag. Listener callbacks run off the UI thread, so any UI work in onSuccess or onFailed
     * has to be posted to the main thread. Release is documented to disable every SDK service
     * afterwards.
     */
    String TAG = IKSVSShortVideoAuth.class.getName();

    /**
     * 接入者实现该接口，用于监听鉴权的回调，该接口方法会在非UI线程运行
     */
    public interface IKSVSShortVideoAuthListener {
        /**
         * 鉴权成功后回调
         */
        void onSuccess();

        /**
         * 鉴权失败后回调
         *
         * @param errorCode 错误码
         * @param errorMsg  错误信息
         */
        void onFailed(int errorCode, String errorMsg);
    }

    /**
     * 鉴权当前的通信信息，该接口方法为异步调用，鉴权结果会通过{@link IKSVSShortVideoAuthListener}回调。
     *
     * @param context 在通信时，会以此context作为参数调用短视频服务
     * @param sign    短视频服务的签名信息
     */
    void authorize(String context, String sign);

    /**
     * 释放由SDK内部产生的内容,当执行了该接口后,SDK内部所有的服务将都不可用
     */
    void release();

    /**
     * 增加监听器
     *
     * @param listener 接入者继承了{@link IKSVSShortVideoAuthListener}的实例
     */
    void addKSVSShortVideoAuthListener(IKSVSShortVideoAuthListener listener);

    /**
     * 删除已经注册的监听器
     *
     * @param listener 接入者继承了{@link IKSVSShortVideoAuthListener}的实例
     */
    void removeKSVSShortVideoAuthListener(IKSVSShortVideoAuthListener listener);

    /**
     * 检测当前是否处于鉴权状态中
     *
     * @return true，已经鉴权通过；false 说明鉴权不通过或还未鉴权
     */
    boolean isAuthorized();
}
