/*
 * One layer of one animation frame, read from a JSON item with opt getters, so a missing name
 * becomes an empty string and missing numbers become 0. relativePos stays at (0, 0) when the array
 * is absent and each missing element falls back to 0; recycle frees the bitmap.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帧动画中一帧里的一个图层, 参数来自params.json的itemList
 */
class FrameItem {
    /**图层名, 图片为 name/name_序号.png*/
    String name;
    /**图片路径*/
    String path;
    /**图片*/
    Bitmap bitmap;
    /**帧下标*/
    int index;
    /**对齐方式: 0脸中心, 3鼻子, 4眼睛与鼻子之间, 5脸上方, 6脸下方*/
    int align;
    /**1按relativePos定位, 2按眼睛连线角度旋转*/
    int mode;
    /**按390宽的脸设计的图层尺寸*/
    int width;
    int height;
    /**mode为1时相对输出宽高的位置*/
    double[] relativePos = new double[2];

    FrameItem(JSONObject item) {
        name = item.optString("name");
        align = item.optInt("align");
        mode = item.optInt("mode");
        width = item.optInt("width");
        height = item.optInt("height");
        JSONArray pos = item.optJSONArray("relativePos");
        if (pos != null) {
            // With a one-element array such as [0.5], the position becomes (0.5, 0).
            relativePos[0] = pos.optDouble(0, 0);
            relativePos[1] = pos.optDouble(1, 0);
        }
    }

    void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // Cleared even when the bitmap was already recycled, so no stale reference remains.
        bitmap = null;
    }
}
