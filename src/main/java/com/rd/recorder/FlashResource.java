/*
 * Keeps the sticker directory and one shared RepeatTimer in static fields guarded by the class
 * lock. getTimer creates the timer on the first call that has a Context and loads the current
 * path; setPath reloads only once the timer exists; release stops and drops the timer while
 * keeping the path.
 */
package com.rd.recorder;

import android.content.Context;

/**
 * 人脸贴纸资源: 目录下为params.json及各图层的png帧
 */
class FlashResource {
    private static String path;
    private static RepeatTimer timer;

    /**
     * 设置贴纸目录(完整路径), null为停止并释放当前贴纸
     */
    static synchronized void setPath(String dir) {
        path = dir;
        if (timer != null) {
            load();
        }
    }

    /**
     * 获取计时器, 首次带Context调用时创建(其Handler绑定调用线程, 须为主线程)
     */
    static synchronized RepeatTimer getTimer(Context context) {
        if (timer == null && context != null) {
            timer = new RepeatTimer(context);
            if (path != null) {
                load();
            }
        }
        return timer;
    }

    private static void load() {
        // Stopped before switching sources so no frame of the old sticker runs on the new one.
        timer.stop();
        try {
            timer.setSource(path);
        } catch (RuntimeException e) {
            // params.json或图片缺失时不加载
            e.printStackTrace();
            // A failed load leaves the timer with no source rather than a partly loaded one.
            timer.setSource(null);
        }
    }

    static synchronized void release() {
        if (timer != null) {
            timer.stop();
            timer.setSource(null);
            timer = null;
        }
    }
}
