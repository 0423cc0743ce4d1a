/*
 * Holds the settings for one recording session: audio encoding parameters in an AudioConfig, video
 * parameters in a PreviewParams, and flags for beautify, low-resolution preview, camera side,
 * mirroring, hardware encoding and buffer time. Most public setters return the same object, so
 * calls can be chained. Both constructors run setDefault, which builds new audio and video
 * parameter objects. The video size, frame rate, bitrate and key frame methods read or write
 * through to that PreviewParams. copyFrom pulls another instance's values into this one and
 * replaces the parameter objects only when they differ.
 */
package com.rd.recorder.api;

import com.rd.recorder.AudioConfig;
import com.rd.recorder.PreviewParams;

import java.io.Serializable;

public class RecorderConfig implements Serializable {
    /**
     * Same as passing false, so the video defaults are built without the reverb option.
     */
    public RecorderConfig() {
        this(false);
    }

    /**
     * Field initializers have already run when this body starts, so the values written by
     * setDefault are the ones that stay; the flag is only passed on to PreviewParams.setDefault.
     */
    public RecorderConfig(boolean reverbEnable) {
        setDefault(reverbEnable);
    }

    /**美颜标识*/
    private boolean enableBeautify = true;
    /**低级美颜标识*/
    private boolean enableLowBeautify = false;
    /**低分辨率预览标识*/
    private boolean lowPreview = false;
    /**录制提示标识*/
    private boolean enableRecordingHint = false;
    /**前向镜像标识*/
    private boolean frontMirror = false;
    /**音频编码参数配置项*/
    private AudioConfig audioConfig;
    /**视频编码参数配置项*/
    private PreviewParams videoConfig;
    /**源视频流地址*/
    private String rtspUrl;
    /**是否启用硬件编码*/
    private boolean hardwareEncode;
    /**缓冲视频最大时长*/
    private int bufferTime = 3000;
    /**前向摄像头标识*/
    private boolean frontCamera = true;
    /**美颜级别*/
    private int beautifyLevel = 3;

    /**
     * 设置视频尺寸
     * @param width 视频宽
     * @param height 视频高
     * @return
     */
    public RecorderConfig setVideoSize(int width, int height) {
        // Writes into the current PreviewParams, so videoConfig must be non-null; the constructors
        // set it, but setVideoConfig can replace the reference with any value.
        videoConfig.setOutSize(width, height);
        return this;
    }

    /**
     * 设置视频帧率
     * @param frameRate 视频帧率
     * @return
     */
    public RecorderConfig setVideoFrameRate(int frameRate) {
        // Like the other video setters, this changes the shared PreviewParams object rather than a
        // field of this class.
        videoConfig.setFps(frameRate);
        return this;
    }

    /**
     * 设置视频码率
     * @param bitrate 视频码率
     * @return
     */
    public RecorderConfig setVideoBitrate(int bitrate) {
        videoConfig.setBitrate(bitrate);
        return this;
    }

    /**
     * 获取美颜级别
     * @return 美颜级别
     */
    public int getBeautifyLevel() {
        return beautifyLevel;
    }

    /**
     * 设置美颜等级
     * @param level  美颜等级
     * @return
     */
    public RecorderConfig setBeauitifyLevel(int level) {
        // No range check: any int is stored as given and reported back by getBeautifyLevel.
        beautifyLevel = level;
        return this;
    }

    /**
     * 获取录制提示标识
     * @return 是否启用录制提示.true:是,false:否
     */
    public boolean isEnableRecordingHint() {
        return enableRecordingHint;
    }

    /**
     * 启动或停用录制提示
     * @param value 是否启用录制提示.true:是,false:否
     * @return
     */
    public RecorderConfig setEnableRecordingHint(boolean value) {
        this.enableRecordingHint = value;
        return this;
    }

    /**
     * 获取低分辨率预览标识
     * @return 是否为低分辨率预览.true:是,false:否
     */
    public boolean isEnableLowPreview() {
        return lowPreview;
    }

    /**
     * 启动或停用低分辨率预览模式
     * @param value 是否启用低分辨率预览模式.true:是,false:否
     * @return
     */
    public RecorderConfig setEnableLowPreview(boolean value) {
        this.lowPreview = value;
        return this;
    }

    /**
     * 获取前向后向摄像头标识
     * @return 是否为前向摄像头.true:是,false:否
     */
    public boolean isEnableFront() {
        return frontCamera;
    }

    /**
     * 设置前向摄像头标识
     * @param value 是否清求启用前向摄像头.true:是,false:否
     * @return
     */
    public RecorderConfig setEnableFront(boolean value) {
        this.frontCamera = value;
        return this;
    }

    /**
     * @ignore
     * @return
     */
    public boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    /**
     * @ignore
     * @param enableLowBeautify
     * @return
     */
    public RecorderConfig setEnableLowBeautify(boolean enableLowBeautify) {
        this.enableLowBeautify = enableLowBeautify;
        return this;
    }

    /**
     * 是否启用前向镜像
     * @return 是否启用前向镜像
     */
    public boolean isEnableFrontMirror() {
        return frontMirror;
    }

    /**
     * 设定是否启用前向镜像
     * @param value 是否启用前向镜像
     * @return
     */
    public RecorderConfig setEnableFrontMirror(boolean value) {
        this.frontMirror = value;
        return this;
    }

    /**
     * Resets the settings to fixed defaults and returns this for chaining; frontMirror is not
     * touched here and keeps its current value.
     */
    public RecorderConfig setDefault(boolean reverbEnable) {
        // A new AudioConfig is created on each call, so an object handed out earlier by
        // getAudioConfig is not changed by the setters below.
        audioConfig = new AudioConfig();
        audioConfig.setDefaultAACConfiguration();
        // Defaults: 44100 Hz input, 16 bits per sample, 65536 bits per second (64 × 1024) and one
        // channel, applied after the default AAC configuration.
        audioConfig.setInSamplerate(44100);
        audioConfig.setBitPerSample(16);
        audioConfig.setBitrate(65536);
        audioConfig.setNumChannels(1);
        bufferTime = 3000;
        frontCamera = true;
        beautifyLevel = 3;
        // The video defaults come from PreviewParams itself and depend on the reverbEnable flag
        // passed in.
        videoConfig = new PreviewParams();
        videoConfig.setDefault(reverbEnable);

        hardwareEncode = false;
        enableBeautify = true;
        enableLowBeautify = false;
        frontCamera = true;
        lowPreview = false;
        enableRecordingHint = false;
        return this;
    }

    /**
     * Package-level access to the live parameter objects; changes made through them affect this
     * config directly.
     */
    protected AudioConfig getAudioConfig() {
        return audioConfig;
    }

    protected PreviewParams getVideoConfig() {
        return videoConfig;
    }

    /**
     * Replaces the reference as given, with no null check; the video size, rate, bitrate and key
     * frame methods then act on the new object.
     */
    protected RecorderConfig setVideoConfig(PreviewParams vcfg) {
        videoConfig = vcfg;
        return this;
    }

    /**
     * 是否启用硬件编码
     * @return true=启用硬件编码;否则为false.
     */
    public boolean isEnableHW() {
        return hardwareEncode;
    }

    /**
     * 启用或停用硬件编码
     * @param value
     * @return
     */
    public RecorderConfig setEnableHW(boolean value) {
        hardwareEncode = value;
        return this;
    }

    /**
     * 获取视频缓冲时长
     * @return 视频缓冲时长
     */
    public int getBufferTime() {
        return bufferTime;
    }

    /**
     * 设置视频缓冲时长
     * @param bufferTime 视频缓冲时长
     */
    public void setBufferTime(int bufferTime) {
        // Zero or negative values are ignored, so setBufferTime(0) leaves the previous value, for
        // example the default 3000.
        if (bufferTime > 0)
            this.bufferTime = bufferTime;
    }

    /**
     * 获取源视频流地址
     * @return 源视频流地址
     */
    public String getSourceRTSPUrl() {
        // Returns an empty string instead of null when no address is stored.
        return (rtspUrl == null ? "" : rtspUrl);
    }

    /**
     * 是否启用美颜
     * @return 是否启用美颜的值.
     */
    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    /**
     * 启用或停用美颜
     * @param value
     * @return
     */
    public RecorderConfig setEnableBeautify(boolean value) {
        enableBeautify = value;
        return this;
    }

    /**
     * 获取关键帧间隔
     * @return
     */
    public int getKeyFrameTime() {
        // Read from the PreviewParams, not from a field of this class.
        return videoConfig.getKeyFrameTime();
    }

    /**
     * 设置关键帧间隔
     * @param keyFrameTime
     * @return
     */
    public RecorderConfig setKeyFrameTime(int keyFrameTime) {
        videoConfig.setKeyFrameTime(keyFrameTime);
        return this;
    }

    /**
     * Copies cfg into this instance. The audio and video parameter objects are rebuilt from cfg's
     * data only when cfg has one and it differs from ours (equals for audio, isSame for video);
     * otherwise our own objects are kept. rtspUrl is not copied.
     */
    protected void copyFrom(RecorderConfig cfg) {
        if (cfg.audioConfig != null && !cfg.audioConfig.equals(this.audioConfig))
            this.audioConfig = new AudioConfig(cfg.audioConfig.getConfiguration());
        if (cfg.videoConfig != null && !cfg.videoConfig.isSame(this.videoConfig))
            this.videoConfig = new PreviewParams(cfg.videoConfig.getParams());

        // Assigned directly, while the remaining values go through the setters.
        this.hardwareEncode = cfg.isEnableHW();
        // Through the setter, so a non-positive buffer time in cfg leaves this instance's value
        // unchanged.
        this.setBufferTime(cfg.bufferTime);
        this.setEnableBeautify(cfg.isEnableBeautify());
        this.setEnableLowBeautify(cfg.isEnableLowBeautify());
        this.setEnableFront(cfg.isEnableFront());
        this.setEnableFrontMirror(cfg.frontMirror);
        this.setEnableLowPreview(cfg.lowPreview);
        this.setBeauitifyLevel(cfg.beautifyLevel);
        this.setEnableRecordingHint(cfg.enableRecordingHint);
    }
}
