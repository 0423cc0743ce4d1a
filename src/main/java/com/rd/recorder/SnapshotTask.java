package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads one rendered frame back from GL and hands it to the callback as a bitmap.
 */
class SnapshotTask {

    interface SnapshotCallback {
        /**
         * @param bitmap the captured frame, or null when the capture failed
         */
        void onSnapshot(Bitmap bitmap);
    }

    private final SnapshotCallback callback;
    private String path;
    private int quality;

    SnapshotTask(SnapshotCallback callback) {
        this.callback = callback;
    }

    String getPath() {
        return path;
    }

    int getQuality() {
        return quality;
    }

    /**
     * Runs on the GL thread that has just drawn the frame, so its context (the one shared as
     * sharedContext) is current. The width x height RGBA pixels of textureId are read through a
     * temporary framebuffer; without a texture (id 0) the frame just drawn on the surface is read.
     * Rows are kept in GL order (bottom row first); the caller's orientation step turns the image
     * upright. The callback runs on this thread.
     */
    void capture(EGLContext sharedContext, int width, int height, int textureId,
                 SurfaceTexture texture, String path, int quality) {
        // Stored first, so the callback can read them through the getters even when capture fails.
        this.path = path;
        this.quality = quality;
        Bitmap bitmap = null;
        // A non-positive size skips GL, and the callback gets null.
        if (width > 0 && height > 0) {
            boolean useTexture = textureId > 0;
            int[] oldFramebuffer = new int[1];
            int[] framebuffer = new int[1];
            try {
                if (useTexture) {
                    // The current binding is saved so the finally block can restore the renderer's
                    // framebuffer.
                    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFramebuffer, 0);
                    GLES20.glGenFramebuffers(1, framebuffer, 0);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                            GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
                }
                // An incomplete framebuffer is not read, and the result is null.
                if (!useTexture || GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
                        == GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    // 4 bytes per RGBA pixel. For example 720x1280 needs 3,686,400 bytes.
                    ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4)
                            .order(ByteOrder.nativeOrder());
                    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE, pixels);
                    // An error raised here or left over from earlier GL calls discards the frame.
                    if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
                        // copyPixelsFromBuffer starts at the buffer position, so reading begins at
                        // the first byte.
                        pixels.rewind();
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // ARGB_8888 is laid out in memory as R, G, B, A bytes, so the RGBA data
                        // copies straight in.
                        bitmap.copyPixelsFromBuffer(pixels);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            } finally {
                // Runs even after an exception. Only the temporary framebuffer is deleted, not the
                // texture.
                if (useTexture) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFramebuffer[0]);
                    GLES20.glDeleteFramebuffers(1, framebuffer, 0);
                }
            }
        }
        // Always called exactly once per capture, with null on any failure.
        callback.onSnapshot(bitmap);
    }
}
