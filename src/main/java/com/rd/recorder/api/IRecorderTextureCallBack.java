package com.rd.recorder.api;

/**
 * 自定义纹理渲染回调
 */
public interface IRecorderTextureCallBack {
    /**
     * @param textureId 输入纹理
     * @param matrix    纹理矩阵
     * @return 输出纹理, 小于等于0或与输入相同表示不替换
     */
    int onDrawFrame(int textureId, float[] matrix, int x);
}
