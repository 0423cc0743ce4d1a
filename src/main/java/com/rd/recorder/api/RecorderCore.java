/*
 * Static entry point for recording that forwards each call to RecorderManager, so no state is kept
 * in this class. Its own documentation sets the order: initilize with a context and licence, then
 * onPrepare with a view and callback, then startRecord from the prepared callback, then pause,
 * continue and stopRecord, and finally onExit. Camera, flash, mute, filter, beautify, OSD,
 * encryption and audio-mix calls pass straight through. Only startRecord with an audio source and
 * speed adds its own checks on the source path before handing off.
 */
package com.rd.recorder.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.rd.recorder.ICameraZoomHandler;
import com.rd.recorder.OSDBuilder;
import com.rd.recorder.RecorderManager;

import java.util.List;

/**
 * RecorderCore为录制功能操作引擎.
 */
public final class RecorderCore {
    /**普通滤镜*/
    public static final int BASE_FILTER_ID_NORMAL = 0;
    /**黑白滤镜*/
    public static final int BASE_FILTER_ID_GRAY = BASE_FILTER_ID_NORMAL + 1;
    /**复古*/
    public static final int BASE_FILTER_ID_SEPIA = BASE_FILTER_ID_NORMAL + 2;
    /**冷色调*/
    public static final int BASE_FILTER_ID_COLD = BASE_FILTER_ID_NORMAL + 3;
    /**暖色调*/
    public static final int BASE_FILTER_ID_WARM = BASE_FILTER_ID_NORMAL + 4;
    /**美颜滤镜*/
    public static final int BASE_FILTER_ID_BEAUTIFY = BASE_FILTER_ID_NORMAL + 65536 + 2;

    /**
     * 录制功能初始化
     * @param context 全局Application上下文
     * @param licence 视频开发商认证授权码
     * @throws PackageManager.NameNotFoundException
     */
    public static void initilize(Context context, String licence) throws PackageManager.NameNotFoundException {
        // Only the context and licence come from the caller; the four other arguments are always
        // empty strings.
        RecorderManager.initilize(context, "", "", "", "", licence);
    }

    /**
     * 设置调试标示;
     * @param value true:允许调试;false:不允许调试,并生产环境下发布时使用应禁用.
     */
    public static void setDebugable(boolean value) {
        RecorderManager.setDebugable(value);
    }

    public static void setEncoderConfig(RecorderConfig config) {
        // The whole RecorderConfig object is handed over as is; nothing is copied or checked here.
        RecorderManager.setEncoderConfig(config);
    }

    /**
     * 启动录制服务的准备工作,如打开摄像头等 .
     * @param parent 绑定的视图.
     * @param callback 录制服务回调
     */
    public static void onPrepare(RelativeLayout parent, IRecorderCallBack callback) {
        // Per the startRecord documentation, recording must not start until this preparation
        // reports back through the callback.
        RecorderManager.onPrepare(parent, callback);
    }

    /**
     * 回收摄像头视图
     */
    public static void recycleCameraView() {
        RecorderManager.recycleCameraView();
    }

    /**
     * 切换前向或后向摄像头.
     * @return true=切换到前向摄像头;否则为false.
     */
    public static boolean switchCamera() {
        // The return value reports the camera side after the switch, true for the front camera.
        return RecorderManager.switchCamera();
    }

    /**
     * 对焦
     */
    public static void cameraAutoFocus() {
        RecorderManager.cameraAutoFocus();
    }

    /**
     * 开启或关闭美化
     */
    public static void enableBeautify(boolean enable) {
        // This changes beautify on the running manager, separate from the enableBeautify flag
        // stored in a RecorderConfig.
        RecorderManager.enableBeautify(enable);
    }
    public static boolean isBeautifyEnabled() {
        return RecorderManager.isBeautifyEnabled();
    }
    public static boolean isSupportBeautify() {
        return RecorderManager.isSupportBeautify();
    }
    /**
     * 手势缩放handler
     * @param cameraZoomHandler 手势缩放handler
     */
    public static void setCameraZoomHandler(ICameraZoomHandler cameraZoomHandler) {
        RecorderManager.setCameraZoomHandler(cameraZoomHandler);
    }

    /**
     * 当前摄像头是否前向摄像头
     * @return true=是;否则为false
     */
    public static boolean isFaceFront() {
        // Returns the manager's current camera side, which can differ from the configured
        // frontCamera after switchCamera.
        return RecorderManager.isFaceFront();
    }

    /**
     * 获取闪光灯标示
     * @return true=启用闪光灯模式;否则为false
     */
    public static boolean getFlashMode() {
        return RecorderManager.getFlashMode();
    }

    /**
     * 启动或停用闪光灯模式
     * @param value true=启用闪光灯模式.
     * @return true=闪光灯启用成功;否则为false/
     */
    public static boolean setFlashMode(boolean value) {
        // The result tells whether the flash mode change took effect, not only the value
        // requested.
        return RecorderManager.setFlashMode(value);
    }

    /**
     * 设置录制过程中被静音.
     * @param value true=启用静音.
     */
    public static void setMute(boolean value) {
        RecorderManager.setMute(value);
    }

    /**
     * 获取当前录制被静音状态
     * @return true=已静音;否则为false
     */
    public static boolean isMute() {
        return RecorderManager.isMute();
    }

    /**
     * 获取摄像头支持的所有滤镜效果
     * @return
     */
    public static List<String> getSupportedColorEffects() {
        return RecorderManager.getSupportedColorEffects();
    }

    /**
     * 设置颜色滤镜
     * @param colorEffect 颜色滤镜标识
     */
    public static void setColorEffect(String colorEffect) {
        RecorderManager.setColorEffect(colorEffect);
    }

    public static void setColorEffect(String colorEffect,String key,double value){
        // Same as the one-argument form, plus one named numeric parameter for the effect.
        RecorderManager.setColorEffect(colorEffect,key, value);
    }
    /**
     * 录制处理是否正在进行.
     * @return
     */
    public static boolean isRecording() {
        // Reports RecorderManager.isLiving, so the recording state is the manager's live state.
        return RecorderManager.isLiving();
    }

    public static boolean isPreparing() {
        return RecorderManager.isPreparing();
    }

    public static boolean isPausing() {
        return RecorderManager.isPausing();
    }

    /**
     * 启动录制,该函数需在onPrepare的OnPreparedListener回调函数中调用
     * @param savePath 视频文件保存路径
     * @throws Exception
     */
    public static void startRecord(String savePath) throws Exception {
        // The audio source and speed come from RecorderManager's defaults and still pass through
        // the checks below, so a default speed other than 1 needs a default source ending in mp4
        // or m4a.
        startRecord(savePath, RecorderManager.getAudioPathDeflaut(), RecorderManager.getSpeedDeflaut());
    }

    /**
     * 启动录制,该函数需在onPrepare的OnPreparedListener回调函数中调用
     * @param savePath 视频文件保存路径
     * @param source 音频源文件路径.为空是不使用音频源;支持的文件格式为mp4或m4a
     * @param speed 录制视频播放速度;不为1时,注意音频源文件不为空
     * @throws Exception
     */
    public static void startRecord(String savePath, String source, double speed) throws Exception {
        // TextUtils.isEmpty treats both null and "" as no audio source.
        boolean none = TextUtils.isEmpty(source);
        // A speed other than 1 needs an audio source; for example speed 2.0 with a null source
        // throws, while speed 1.0 with no source is allowed. The comparison is exact on the
        // double.
        if (speed != 1 && none) {
            throw new Exception("不支持空的音频路径");
        }
        // Suffix check is case-sensitive and does not look for a dot, so "song.MP4" is rejected
        // while a name ending in "xm4a" is accepted.
        if (!none && !source.endsWith("mp4") && !source.endsWith("m4a"))
            throw new Exception("不支持的音频格式");
        // savePath is not checked here; the checked source and speed are handed on unchanged.
        RecorderManager.startLive(savePath, null, null, source, speed);
    }

    /**
     * 停止录制
     */
    public static void stopRecord() {
        RecorderManager.stopRecord();
    }

    /**
     * 暂录制
     * @return 当前录制时长
     */
    public static int onPauseRecord() {
        // The returned duration is whatever the manager reports at the moment of pausing.
        return RecorderManager.onPauseLocal();
    }

    /**
     * 继续录制
     * @return 当前录制时长
     */
    public static int onContinueRecord() {
        // Returns the recorded duration reported by the manager when recording resumes.
        return RecorderManager.onContinueLocal();
    }

    /**
     * 解除注册所有的接收器
     */
    public static void unRegisterReceiver() {
        RecorderManager.unRegisterReceiver();
    }

    /**
     * 退出
     */
    public static void onExit(Context context) {
        RecorderManager.onExit(context);
    }

    /**
     * 不启用系统方向.
     */
    public static void UnnableOrientation() {
        // Always passes false; nothing in this class turns orientation handling back on.
        RecorderManager.enableOrientation(false);
    }

    /**
     * 设置视频旋转角度.
     */
    public static void setOrientation(int orientation) {
        RecorderManager.setOrientation(orientation);
    }

    /**
     * 设置视频数据回调.
     *
     * @param callBack 视频数据回调.
     */
    public static void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        RecorderManager.setPreviewCallBack(callBack);
    }

    /**
     * 设置视是频纹理回调.
     *
     * @param textureCallBack 视频纹理回调
     */
    public static void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        RecorderManager.setTextureCallBack(textureCallBack);
    }

    /**
     * 启用或停用表情效果.
     * @param enable
     */
    public static void enableFaceU(boolean enable) {
        RecorderManager.enableFaceUnity(enable);
    }

    /**
     * 视频画面截图.
     * @param containOsd 是否Osd标注
     * @param path  截图保存路径
     * @param surfaceWidth
     * @param surfaceHeight
     * @param type
     */
    public static void screenshot(boolean containOsd, final String path, int surfaceWidth, int surfaceHeight, int type) {
        // The OSD flag, path, surface size and type go through unchanged.
        RecorderManager.screenshot(containOsd, path, surfaceWidth, surfaceHeight, type);
    }

    /**
     * 注册标注对象.
     *
     * @param cls 标注对象的类型
     */
    public static void registerOSDBuilder(Class<?> cls) {
        // Registers a type; registerOSD then supplies the object whose text is refreshed.
        RecorderManager.registerOSDBuilder(cls);
    }

    /**
     * 刷新标注对象.与registerOSDBuilder配合使用
     *
     * @param obj 标注文本对象
     * @see #registerOSDBuilder(Class)
     */
    public static void registerOSD(OSDBuilder obj) {
        RecorderManager.registerOSD(obj);
    }

    /**
     * 是否Osd标注中
     *
     * @return
     */
    public static boolean isOsded() {
        return RecorderManager.isOsded();
    }

    /**
     * 是否已经注册Osd对象
     *
     * @return
     */
    public static boolean isRegistedOsd() {
        return RecorderManager.isRegistedOsd();
    }

    /**
     * 对视频进行加密处理.
     * @param videoIn 视频路径
     * @return
     */
    public static int apiRDVideoEncypt(String videoIn) {
        // Returns the manager's int result code unchanged.
        return RecorderManager.apiRDVideoEncypt(videoIn);
    }

    /**
     * 检测当前视频是否为加密后的视频
     * @param videoPath 视频路径
     * @return
     */
    public static int apiIsRDEncyptVideo(String videoPath) {
        // Returns the manager's int result directly.
        return RecorderManager.apiIsRDEncyptVideo(videoPath);
    }

    /**
     * 启用或停用混音
     */
    public static void enableMixAudio(boolean enableMixAudio) {
        // Mixing level is set separately with setMixFactor.
        RecorderManager.enableMixAudio(enableMixAudio);
    }

    public static boolean isEnableMixAudio() {
        return RecorderManager.isEnableMixAudio();
    }

    public static void setMixFactor(int mixFactor) {
        RecorderManager.setMixFactor(mixFactor);
    }

    public static int getMixFactor() {
        return RecorderManager.getMixFactor();
    }
}
