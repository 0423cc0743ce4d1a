// Robolectric stand-in (not the real thing) for the native GL renderer behind com.rd.recorder.GL2Renderer; see the class comment.
package com.rd.shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the native GL renderer (libRecorderKernel) behind the native methods of
 * com.rd.recorder.GL2Renderer. No GL call and no pixels: it hands out texture and program ids,
 * keeps the configuration, filters, face/OSD/custom bitmaps and filter ids it is given, and the
 * texture it last rendered from. Render calls answer the renderer's own output texture.
 */
@Implements(className = "com.rd.recorder.GL2Renderer", isInAndroidSdk = false)
public class ShadowGL2Renderer {

    private static int nextId = 1;
    private static ShadowGL2Renderer latest;

    private int cameraTexture;
    private int programId;
    private int outputTexture;
    private int[] configuration;
    private int facingCameraId;
    private boolean facingFront;
    private final Map<Integer, Integer> filters = new TreeMap<>();
    private int[] lastFilterIds;
    private int[] lastExtraTextures;
    private double lastCustomRatio;
    private int lastRenderedTexture;
    private int lastBeautifyLevel;
    private int renderCount;
    private Bitmap customFrame;
    private Bitmap faceBitmap;
    private Bitmap osdBitmap;
    private boolean released;

    public ShadowGL2Renderer() {
        latest = this;
    }

    /** The renderer made last. */
    public static ShadowGL2Renderer getLatest() {
        return latest;
    }

    /** Robolectric does not reset a custom shadow's static state: call between tests. */
    public static void reset() {
        latest = null;
    }

    private static synchronized int newId() {
        return nextId++;
    }

    @Implementation
    protected synchronized int initilize() {
        released = false;
        cameraTexture = newId();
        return cameraTexture;
    }

    @Implementation
    protected synchronized int initilizeConfiguration(int[] values, int facingCameraId) {
        if (values == null) {
            return -1;
        }
        configuration = values.clone();
        this.facingCameraId = facingCameraId;
        if (programId == 0) {
            programId = newId();
        }
        return programId;
    }

    @Implementation
    protected synchronized int initilizeFilter(int index, byte[] dataBuffer) {
        if (dataBuffer == null || dataBuffer.length == 0) {
            return -1;
        }
        filters.put(index, dataBuffer.length);
        return index;
    }

    @Implementation
    protected synchronized void release() {
        released = true;
        cameraTexture = 0;
        programId = 0;
        outputTexture = 0;
        filters.clear();
    }

    @Implementation
    protected synchronized void setFacingFrontCamera(boolean value, int cameraId) {
        facingFront = value;
        facingCameraId = cameraId;
    }

    @Implementation
    protected synchronized void initilizeCustomFrameBmp(Bitmap bmp) {
        customFrame = bmp;
    }

    private int render(int source, int[] filterIds, int beautifyLevel) {
        if (released || source <= 0) {
            return 0;
        }
        if (outputTexture == 0) {
            outputTexture = newId();
        }
        lastRenderedTexture = source;
        lastFilterIds = filterIds == null ? null : filterIds.clone();
        lastBeautifyLevel = beautifyLevel;
        renderCount++;
        return outputTexture;
    }

    @Implementation
    protected synchronized int renderTexture(int srcTexture, float[] texMatrix, int speedMode, int[] target,
                                             int beautifyLevel) {
        return render(srcTexture, target, beautifyLevel);
    }

    @Implementation
    protected synchronized int renderPreivewData(int[] textures, float[] texMatrix, int beautifyLevel) {
        return render(cameraTexture, textures, beautifyLevel);
    }

    @Implementation
    protected synchronized int renderPreivewData(boolean useRatio, int[] textures, int[] extraTextures,
                                                 double customRatio, float[] texMatrix, int beautifyLevel) {
        lastExtraTextures = extraTextures == null ? null : extraTextures.clone();
        lastCustomRatio = useRatio ? customRatio : 0;
        return render(cameraTexture, textures, beautifyLevel);
    }

    @Implementation
    protected synchronized void renderFrameFace(Bitmap bfaceBmp) {
        faceBitmap = bfaceBmp;
    }

    @Implementation
    protected synchronized void renderOSD(Bitmap bmp, int row, int col) {
        osdBitmap = bmp;
    }

    // ---- read by tests ----

    public synchronized int getCameraTexture() {
        return cameraTexture;
    }

    public synchronized int getProgramId() {
        return programId;
    }

    public synchronized int getOutputTexture() {
        return outputTexture;
    }

    public synchronized int[] getConfiguration() {
        return configuration == null ? null : configuration.clone();
    }

    public synchronized int getFacingCameraId() {
        return facingCameraId;
    }

    public synchronized boolean isFacingFront() {
        return facingFront;
    }

    /** Filter index -> size of the filter data loaded for it. */
    public synchronized Map<Integer, Integer> getFilters() {
        return new TreeMap<>(filters);
    }

    public synchronized int[] getLastFilterIds() {
        return lastFilterIds == null ? null : lastFilterIds.clone();
    }

    public synchronized int[] getLastExtraTextures() {
        return lastExtraTextures == null ? null : lastExtraTextures.clone();
    }

    public synchronized double getLastCustomRatio() {
        return lastCustomRatio;
    }

    public synchronized int getLastRenderedTexture() {
        return lastRenderedTexture;
    }

    public synchronized int getLastBeautifyLevel() {
        return lastBeautifyLevel;
    }

    public synchronized int getRenderCount() {
        return renderCount;
    }

    public synchronized Bitmap getCustomFrame() {
        return customFrame;
    }

    public synchronized Bitmap getFaceBitmap() {
        return faceBitmap;
    }

    public synchronized Bitmap getOsdBitmap() {
        return osdBitmap;
    }

    public synchronized boolean isReleased() {
        return released;
    }
}
