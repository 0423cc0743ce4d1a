/*
 * Supplies the bitmap drawn as a custom overlay.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * 自定义叠加图片
 */
public interface ICustomData {
    Bitmap getBmp();
}
