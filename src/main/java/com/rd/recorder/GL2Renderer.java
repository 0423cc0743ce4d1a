/*
 * Renders the camera preview through native GL code, using a state machine in onDrawFrame that is
 * driven by the surface callbacks. onSurfaceCreated wraps the texture from initilize() in a
 * SurfaceTexture, loads filter assets and sets state 1. The first frame then moves to state 2,
 * which configures the native pipeline once all sizes are positive, and state 3 then renders every
 * frame. onSurfaceChanged and updatePreviewSize drop the state back to 2 so configuration runs
 * again. Custom bitmaps from ICustomData go through a Handler to native code under this object's
 * monitor, which state 3 also holds while drawing.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.util.FileLogger;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLSurfaceView.Renderer {

	/**
	 * Created in onSurfaceCreated around the texture id returned by initilize(), and released and
	 * set to null in onSurfaceDestroyed.
	 */
	private SurfaceTexture surfaceTexture;
	private CameraPreview host;

	private int m_nNativeHandle;
	private final float[] texMatrix = new float[16];
	private int textureId;
	private int programId;
	private int width;
	private int height;
	/**
	 * 美颜时 开启的texture
	 */
	private final int[] beautifyTextures = new int[] { RecorderManager.BASE_FILTER_ID_NORMAL, RecorderManager.BASE_FILTER_ID_BEAUTIFY };
	private final int[] oneTexture = new int[1];
	/**
	 * Null unless beautify was enabled at construction or an array was set later; passed to the
	 * native render calls as the target textures.
	 */
	private int[] textures = null;
	private int[] extraTextures = new int[1];
	/**
	 * Cleared by setTextures and set by setTexturesWithRatio; when true, extraTextures and
	 * customRatio are passed to renderPreivewData, otherwise null extra textures are sent.
	 */
	private boolean useCustomRatio = false;
	private double customRatio;

	public void setTextures(int[] textures) {
		useCustomRatio = false;
		this.textures = textures;
	}

	public void setTexturesWithRatio(int[] textures, int[] extraTextures, double customRatio) {
		this.textures = textures;
		this.extraTextures = extraTextures;
		this.customRatio = customRatio;
		useCustomRatio = true;
	}

	public int getTexture() {
		if (textures != null) {
			return textures[0];
		}
		return 0;
	}

	private boolean facingFront;
	/**
	 * 0 before the surface exists, 1 after creation, 2 while native configuration is pending, and
	 * 3 while frames are rendered.
	 */
	private int renderState;
	private int previewWidth;
	private int previewHeight;
	private static String TAG = "GL2Renderer";


	private int pendingFrames = 0;
	private long lastUpdateTime = 0;
	/**
	 * When true, the next state-3 frame skips rendering and clears the flag, so a pause lasts
	 * exactly one frame.
	 */
	public boolean paused = false;
	private int frameCount = 0;
	private ICustomData customData;

	public GL2Renderer(CameraPreview host) {
		this.host = host;
		textures = RecorderManager.isBeautifyEnabled() ? beautifyTextures : null;
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	public void setCameraFacingFront(boolean facingFront) {
		FileLogger.writeLog("setCameraIsFacingFront-》" + facingFront);
		this.facingFront = facingFront;
		setFacingFrontCamera(facingFront, host.cameraId);

	}

	private void setState(int state) {
		host.state = state;
	}

	/**
	 * resetCount sets frameCount to 0 whatever value it is given.
	 */
	void resetFrameCount() {
		resetCount(0);
	}

	private boolean customEnabled = false;

	/**
	 * Sizes of -1 make state 2 return early on every frame until updatePreviewSize stores real
	 * sizes again.
	 */
	public void clearPreviewSize() {
		synchronized (this) {
			previewHeight = -1;
			previewWidth = -1;
		}
	}

	public void setCustomData(ICustomData data) {
		customData = data;
	}

	private Bitmap lastBitmap = null;
	private boolean initialized = true;
	/**
	 * Posted from onDrawFrame on each rendered frame of the non-callback path. A new bitmap
	 * recycles the previous one only when it is a different, unrecycled object; a missing or
	 * recycled bitmap posts a clear message instead.
	 */
	private Runnable customBitmapTask = new Runnable() {

		@Override
		public void run() {
			if (customData != null) {
				lastTaskTime = System.currentTimeMillis();
				final Bitmap bmp = customData.getBmp();
				if (bmp != null && !bmp.isRecycled()) {
					if (lastBitmap != null && lastBitmap != bmp && !lastBitmap.isRecycled()) {
						lastBitmap.recycle();
					}
					handler.obtainMessage(MSG_CUSTOM_FRAME, bmp).sendToTarget();

					lastBitmap = bmp;
				} else {
					handler.obtainMessage(MSG_CLEAR_CUSTOM_FRAME).sendToTarget();
				}

			} else {
				handler.obtainMessage(MSG_CLEAR_CUSTOM_FRAME).sendToTarget();

			}
		}
	};
	public boolean hasCustomBitmap = false;
	private final int MSG_CUSTOM_FRAME = 0x38;
	private final int MSG_CLEAR_CUSTOM_FRAME = 0x39;
	private long lastTaskTime;
	/**
	 * Built without a looper, so it runs on the thread that constructed the renderer. Holding the
	 * renderer's monitor keeps the native bitmap update from overlapping a state-3 draw. Removing
	 * customBitmapTask afterwards drops extra copies that were queued while frames kept posting
	 * it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CUSTOM_FRAME:
				synchronized (GL2Renderer.this) {

					Bitmap bmp = (Bitmap) msg.obj;
					initilizeCustomFrameBmp(bmp);

					if (!hasCustomBitmap) {
						hasCustomBitmap = true;
					}
				}
				break;
			case MSG_CLEAR_CUSTOM_FRAME:
				synchronized (GL2Renderer.this) {
					if (hasCustomBitmap) {
						hasCustomBitmap = false;
					}
					initilizeCustomFrameBmp(null);
				}
				break;
			}
			handler.removeCallbacks(customBitmapTask);
		};
	};
	private boolean rendering = true;
	long lastFrameTime;

	@Override
	public void onDrawFrame(GL10 gl) {
		lastFrameTime = System.currentTimeMillis();
		switch (renderState) {
		// The first frame after surface creation only advances the state and draws nothing.
		case 1:
			renderState = 2;

			break;
		case 2:
			// All four sizes must be positive before configuring; otherwise the state stays 2 and
			// the check repeats on the next frame.
			if (previewWidth <= 0) {
				return;
			}
			if (previewHeight <= 0) {
				return;
			}
			if (width <= 0) {
				return;
			}
			if (height <= 0) {
				return;
			}

			// Shares lock with updatePreviewSize, so the preview sizes cannot change while the
			// configuration is built from them.
			synchronized (lock) {
				facingCameraId = host.cameraId;
				PreviewParams previewSettings = new PreviewParams();
				previewSettings.setSurfaceSize(width, height);
				previewSettings.setPreviewSize(previewWidth, previewHeight);
				previewSettings.setFrontCamera(facingFront);

				int[] configParams = previewSettings.getParams();
				programId = initilizeConfiguration(configParams, facingCameraId);

				// A result of -1 leaves the state at 2, so configuration is attempted again on the
				// next frame.
				if (-1 != programId) {
					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
					renderState = 3;
				}
				host.restartPending = false;
				// On the external-texture path the first state-3 frame is skipped through the
				// pause flag.
				if (RecorderManager.faceUnity && RecorderManager.getTextureCallBack() != null) {
					setPaused(true);
				}
			}

			break;
		case 3:
			setState(0);
			int outputTextureId = 0;
			synchronized (this) {

				// Runs even while paused, so the newest camera frame is latched into textureId on
				// every frame.
				surfaceTexture.updateTexImage();
				if (!paused && !host.restartPending) {

					int tex;

					surfaceTexture.getTransformMatrix(texMatrix);
					if (!RecorderManager.faceUnity || RecorderManager.getTextureCallBack() == null) {
						handler.post(customBitmapTask);
						renderFrameFace(host.faceBitmap);
						tex = renderPreivewData(useCustomRatio, textures, useCustomRatio ? extraTextures : null, customRatio, texMatrix, RecorderManager.getBeautifyLevel());
						outputTextureId = tex;
					} else {
						// The beautified camera texture (speed mode 1) goes to the callback. Only
						// a positive result that differs from textureId is rendered again with
						// speed mode 0 and becomes the output; otherwise the output id stays 0.
						int beautifiedTex = renderTexture(textureId, texMatrix, 1, textures, RecorderManager.getBeautifyLevel());// 美颜
						tex = RecorderManager.getTextureCallBack().onDrawFrame(beautifiedTex, texMatrix, 0);
						if (tex > 0 && tex != textureId) {
							tex = renderTexture(tex, texMatrix, 0, null, RecorderManager.getBeautifyLevel());
							outputTextureId = tex;
						}
					}

					host.onRenderFrame(EGL14.eglGetCurrentContext(), surfaceTexture, outputTextureId, texMatrix, new int[] { previewWidth, previewHeight }, textureId, facingCameraId, previewWidth, previewHeight, facingFront, outputTextureId);

				} else {
					// The skipped frame clears the face overlay, lets the host schedule its
					// delayed task and unpauses for the next frame; glFinish blocks until queued
					// GL work completes.
					renderFrameFace(null);
					host.scheduleDelayedTask();
					setPaused(false);
					GLES20.glFlush();
					GLES20.glFinish();
				}
			}

			break;

		}
	}

	/**
	 * Reads the whole asset into a buffer sized by available() and hands the bytes to native code.
	 * Returns true only when an exception is thrown; a negative native result is logged and false
	 * is returned.
	 */
	private boolean loadFilter(int index, String filterFile) {
		try {
			InputStream is = host.getResources().getAssets().open(filterFile);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			index = initilizeFilter(index, buffer);
			if (index < 0) {
				LogUtil.e(TAG, "Initilize camera filter failed!");
			}
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	private int facingCameraId;

	/**
	 * Each asset name in "filter" must begin with an integer before its first '-', so "3-warm"
	 * registers index 3. Names that fail to parse are skipped silently, and isFirst is true only
	 * for the first parsed entry. An empty listing falls back to host.initDefaultEntries.
	 */
	private void loadFilters() {
		try {
			String[] filters = this.host.getResources().getAssets().list("filter");
			boolean isFirst = true;
			if (filters != null && filters.length > 0) {
				for (int i = 0; i < filters.length; i++) {
					try {
						String filterName = filters[i];

						String[] parts = filterName.split("-");
						if (parts != null && parts.length > 0) {
							int index = Integer.parseInt(parts[0]);
							host.addColorEffect(index, isFirst);
							loadFilter(index, "filter/" + filterName);
							isFirst = false;
						}
					} catch (Exception e) {
					}
				}
			} else {
				host.initDefaultEntries();

			}
		} catch (IOException e2) {
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		if (RecorderManager.faceUnity) {
			checkMaliGpu();
		}
		host.isPrepared = true;
		// Filters are loaded before the host is told the surface is ready, and host state is set
		// to 1 last.
		textureId = initilize();
		surfaceTexture = new SurfaceTexture(textureId);
		renderState = 1;
		loadFilters();
		host.onSurfaceReady(surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
		setState(1);
	}

	private Object lock = new Object();

	/**
	 * Cancels the host's pending deferred and orientation tasks, then reposts the orientation
	 * task. The pause skips one frame, and updatePreviewSize sends rendering back to
	 * configuration.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		host.restartPending = false;
		host.uiHandler.removeCallbacks(host.deferredTask);
		host.uiHandler.removeCallbacks(host.orientationTask);
		host.uiHandler.post(host.orientationTask);
		setPaused(true);
		updatePreviewSize();
	}

	private int[] attributes = { 11, 10 };

	private native int initilizeConfiguration(int[] values, int facingCameraId);

	private native int initilizeFilter(int index, byte[] dataBuffer);

	private native int initilize();

	private native void release();

	private native void setFacingFrontCamera(boolean value, int cameraId);

	public native void initilizeCustomFrameBmp(Bitmap bmp);

	private native int renderTexture(int srcTexture, float[] texMatrix, int speedMode, int[] target, int beautifyLevel);

	private native int renderPreivewData(int[] textures, float[] texMatrix, int beautifyLevel);

	/**
	 * 
	 * @param textures
	 *            纹理，用于放置预览数据
	 * @param extraTextures
	 *            次纹理
	 * @param customRatio
	 *            宽高比的固定值
	 * @param texMatrix
	 *            纹理矩阵
	 * @param beautifyLevel
	 *            当前美颜等级
	 */
	private native int renderPreivewData(boolean useRatio, int[] textures, int[] extraTextures, double customRatio, float[] texMatrix, int beautifyLevel);

	public native void renderFrameFace(Bitmap bfaceBmp);

	public native void renderOSD(Bitmap bmp, int row, int col);

	/**
	 * Odd quarter rotations swap the axes, so a 1280x720 preview at rotation 90 gives previewWidth
	 * 720 and previewHeight 1280. Any state above 2 drops to 2, while states 0 and 1 stay
	 * unchanged.
	 */
	public void updatePreviewSize() {
		synchronized (lock) {

			PreviewParams previewSetting = host.getPreviewSettings();

			int rotation = host.getCameraRotation();

			if (renderState > 2) {
				renderState = 2;
			}

			if (rotation % 180 != 0) {
				previewWidth = previewSetting.getHeight();
				previewHeight = previewSetting.getWidth();
			} else {
				previewWidth = previewSetting.getWidth();
				previewHeight = previewSetting.getHeight();
			}
			if (renderState >= 2) {
				renderState = 2;
			}

			setState(1);
		}
	}

	/**
	 * The host is notified and transmission stops before the SurfaceTexture loses its listener and
	 * is released, and native release comes last.
	 */
	@Override
	public void onSurfaceDestroyed(GL10 gl) {

		// destroy-view message for the preview
		host.uiHandler.obtainMessage(host.MSG_RELEASE).sendToTarget();

		host.recorder.uninitializeTransmit();
		if (surfaceTexture != null) {
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}

		release();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;

	}

	public void resetCount(int value) {
		frameCount = 0;

	}

	/**
	 * Runs only for previews wider or taller than 640. The model number is the text after the
	 * first 'T', so "Mali-T760" gives 760, or else the text between '-' and "MP", so "Mali-400 MP"
	 * gives 400. Models below 800 switch RecorderManager to low preview on the UI handler.
	 */
	private void checkMaliGpu() {
		PreviewParams previewParams = host.getPreviewSettings();
		if (previewParams.getWidth() > 640 || previewParams.getHeight() > 640) {

			String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
			if (!TextUtils.isEmpty(renderer) && renderer.contains("Mali-")) {
				String gpuType = "";
				if (renderer.contains("T")) {
					gpuType = renderer.substring(renderer.indexOf("T") + 1, renderer.length());
				} else {
					if (renderer.contains("MP")) {
						gpuType = renderer.substring(renderer.indexOf("-") + 1, renderer.indexOf("MP"));
					}
				}

				if (!TextUtils.isEmpty(gpuType)) {
					int type = Integer.parseInt(gpuType.trim());

					if (type < 800) {
						host.uiHandler.post(new Runnable() {
							public void run() {
								RecorderManager.setLowPreview(true);
							}
						});
					}

				}
			}
		}

	}

}
