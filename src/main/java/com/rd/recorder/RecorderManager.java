/*
 * Runs a single camera view for either local recording or live pushing, holding all session state
 * in static fields shared by every method. initilize must run first to store the application
 * context, load native libraries, set up authorization and choose the storage directory. onPrepare
 * then builds the view, adds it to the container and registers recorderListener. startLive routes
 * its path three ways: an absolute or .mp4 path records locally, an rtmp/rtsp URL pushes directly
 * once authorization allows it, and any other string is sent as a uid to fetch a push address,
 * whose JSON reply arrives by broadcast. Results come back as broadcasts or posted view-thread
 * calls into recorderListener, which drives reconnection through SessionTimer, two main-thread
 * runnables and the flags firstPushPending, reconnectPending and liveIdle. onExit tears everything
 * down.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.PreviewParams;
import com.rd.recorder.util.CpuInfo;
import com.rd.recorder.util.FileLogger;
import com.rd.recorder.util.StoragePaths;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录制管理器
 */
public final class RecorderManager {
	/**
	 * Upload packet timeout in seconds. packetTimeout clamps it to 1..30 before scaling, so the
	 * setter stores whatever it is given.
	 */
	private static int uploadTimeout = 5;// 默认5秒
	/**
	 * Mirrored into LogUtil by setDebugable, so library logging follows the same switch.
	 */
	private static boolean debugEnabled;
	/**
	 * osdBuilder and osdClass are kept mutually exclusive, because each register method clears the
	 * other before storing its own value.
	 */
	private static OSDBuilder osdBuilder;
	private static Class<?> osdClass;
	/**
	 * The single listener for all recorder results. Nearly every path checks it for null, and
	 * onExit clears it.
	 */
	private static IRecorderCallBack callBack;
	/**
	 * The only recorder view. Most public methods do nothing, or return a default, while it is
	 * null.
	 */
	private static CameraCoderBaseView cameraView;
	private static RelativeLayout previewContainer;
	/**
	 * When set, retry decisions after a failed push first ask anchor.canRepush() on a pool thread.
	 */
	private static IAnchor anchor;

	public static String TAG = RecorderManager.class.getSimpleName();
	// 录制器
	public final static int RECORDER_SOURCE_TYPE_CAMERA = 0;// 摄像头推流直播
	public static final int BASE_FILTER_ID_NORMAL = 0;
	public static final int BASE_FILTER_ID_GRAY = 1;
	public static final int BASE_FILTER_ID_SEPIA = 2;
	public static final int BASE_FILTER_ID_COLD = 3;
	public static final int BASE_FILTER_ID_WARM = 4;
	public static final int BASE_FILTER_ID_BEAUTIFY = 65538;
	static Boolean faceUnity = false;
	private static Context appContext;
	private static String appId;
	private static String appKey;
	/**
	 * Shared encoder and preview settings. applyConfig copies into this instance rather than
	 * replacing it, and getSharedConfig recreates it if it is null.
	 */
	private static RecorderConfigWrapper recorderConfig = new RecorderConfigWrapper();
	/**
	 * Set before the listener is registered and cleared before it is unregistered, so
	 * unRegisterReceiver attempts at most one unregister per registration.
	 */
	private static boolean receiverRegistered = false;

	/**
	 * 打开/关闭 调试模式
	 */
	public static void setDebugable(boolean enable) {
		// The flag is also pushed into LogUtil, so library logging follows the same switch.
		RecorderManager.debugEnabled = enable;
		LogUtil.enableDebug(debugEnabled);
	}

	/**
	 * @return 是否开启调试模式
	 */
	public static boolean isDebugable() {
		return debugEnabled;
	}

	/**
	 * Picks the view type through CoreUtils checks. When the runtime check applies and any
	 * permission is missing, no new view is created and the callback receives -101 with the
	 * composed message. Otherwise a CameraPreview is built, or a CameraRecordView when
	 * hasJELLY_BEAN_MR2 is false.
	 */
	@SuppressLint("NewApi")
	private static CameraCoderBaseView createCameraView(Context context) {
		if (CoreUtils.hasJELLY_BEAN_MR2()) {
			// android6.0以上,录制时对相机,录音,存储权限校验
			boolean needPermission = CoreUtils.getTargetSdk(context) >= Build.VERSION_CODES.M && CoreUtils.hasM();
			// Runtime checks run only when both the app's target SDK and the device are at M or
			// later, since otherwise permissions are granted at install.
			if (needPermission) {
				StringBuffer info = new StringBuffer();
				info.append("未获得");
				boolean permissionMissing = false;
				// permissionMissing means "something is already missing", which decides whether a
				// separator goes before the next name. Example: storage and audio missing gives
				// "未获得存储、录音权限，前往系统设置打开权限".
				if (context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					info.append("存储");
					permissionMissing = true;
				}
				if (context.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					if (permissionMissing) {
						info.append("、");
					}
					permissionMissing = true;
					info.append("相机");
				}
				if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					if (permissionMissing) {
						info.append("、");
					}
					info.append("录音");
					permissionMissing = true;
				}
				// The suffix is appended even when nothing is missing, but the text is only sent
				// when permissionMissing is true.
				info.append("权限，前往系统设置打开权限");
				if (permissionMissing) {
					if (callBack != null) {
						callBack.onPermissionFailed(-101, info.toString());
					}
				} else {
					cameraView = new CameraPreview(context);
				}
			} else {
				cameraView = new CameraPreview(context);
			}
		} else {
			// Only this view type receives container padding in updatePreviewPadding, and
			// supportsBeautify returns false for it.
			cameraView = new CameraRecordView(context);
		}
		return cameraView;
	}

	/**
	 * 开启广播并准备摄像部分
	 *
	 * @param container
	 *            视频父容器
	 */
	public static void onPrepare(RelativeLayout container, IRecorderCallBack callBack) {
		// A null container returns before anything is stored, so the previous callback and view
		// stay in place.
		if (container == null) {
			Log.e("onPrepare", "父容器不能为null");
			return;
		}
		RecorderManager.callBack = callBack;
		RecorderManager.previewContainer = container;
		// Existing children are cleared first, so repeated calls do not stack preview views.
		RecorderManager.previewContainer.removeAllViews();
		createCameraView(container.getContext());
		if (cameraView != null) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			RecorderManager.previewContainer.addView(cameraView, params);
		}
		// The listener is registered only when there is a callback to forward to.
		// unRegisterReceiver applies the same condition.
		if (callBack != null) {
			receiverRegistered = true;
			registerAppReceiver(RecorderManager.previewContainer.getContext(), recorderListener,
					new IntentFilter("com.rd.recorder.RECORDER_MESSAGE"));
		}
	}

	/**
	 * 释放视频视图
	 */
	public static void recycleCameraView() {
		// The view is destroyed before the container is emptied. The receiver is unregistered only
		// when a container was set.
		if (cameraView != null) {
			cameraView.destroy();
			cameraView = null;
		}
		if (previewContainer != null) {
			previewContainer.removeAllViews();
			unRegisterReceiver();
		}
	}

	/**
	 * 通知录制器,屏幕旋转
	 */
	public static void onOrientationChanged() {
		// Outside recording, or with no push URL, the view is reset for the new
		// orientation.
		if (cameraView != null) {
			if (!cameraView.isRecording()//非录制状态
					|| TextUtils.isEmpty(rtmpUrl)) {
				// 重置相机
				cameraView.resetOrientation();
			}
		}
	}

	/**
	 * Forwards recorder events to callBack. It is registered for the recorder message action in
	 * onPrepare and is also called directly on the view thread by dispatchEvent and
	 * dispatchStatus. Its fields lastProgress and recordStartTime are shared among its handlers.
	 */
	private static RecorderMessageReceiver recorderListener = new RecorderMessageReceiver() {
		@Override
		public void onRecordStarted(Context context, int result, String info) {
			// Resetting progress lets the first status of the new recording pass the
			// strictly-increasing filter in onRecordStatus.
			lastProgress = 0;
			if (callBack != null) {
				callBack.onRecordBegin(result, info);
			}
		}

		@Override
		public void onReleased() {
		}

		@Override
		public void onScreenShot(Context context, int result, String info) {
			// A shot requested at live start by onLiveStarted is uploaded as the live thumbnail
			// instead of being reported. The flag is cleared first, so only that one shot is
			// diverted.
			if (shotPending) {
				shotPending = false;
				onUploadPic(info);
			} else {
				// Every other shot is reported only if the callback also implements
				// IRecorderCallBackShot.
				if (callBack != null && callBack instanceof IRecorderCallBackShot) {
					((IRecorderCallBackShot) callBack).onScreenShot(result, info);
				}
			}
		}

		@Override
		public void onPrepared(Context context) {
		}

		@Override
		public void onRecordStopped(Context context, int state, String info) {
		}

		@Override
		public void onRecordFailed(Context context, int result, String info) {
			// 录制错误信息
			FileLogger.writeLog(toString() + "onLocalRecordFailed->" + result + ",.,," + info);
			lastProgress = 0;
			if (callBack != null) {
				callBack.onRecordFailed(result, info);
			}
		}

		@Override
		public void onRecordFinished(Context context, int result, String info) {
			if (callBack != null) {
				callBack.onRecordEnd(result, info);
			}
		}

		@Override
		public void onLiveFailed(Context context, int result, String info) {
			// 录制错误信息
			mainHandler.removeCallbacks(forcedExitRunnable);
			recordStartTime = 0;
			lastProgress = 0;
			int networkResult = CoreUtils.checkNetworkInfo(
					context.getApplicationContext());
			// checkNetworkInfo returning 0 is treated as no connection, and a -10 is then reworded
			// as a network interruption.
			if (result == -10 && networkResult == 0) {
				info = "网络断开,直播已中断!";
			}
			// With no network the live ends and the failure is reported. With network and -10,
			// liveIdle is set and the timer restarted; without an anchor the failure is reported
			// only when checkTimeout returns -1, otherwise nothing is reported here. With an
			// anchor, RetryRunnable makes the same decision on the pool. Any other code ends the
			// live and reports it.
			if (networkResult == 0) {
				releaseLive(true);
				if (callBack != null) {
					callBack.onRecordFailed(result, info);
				}
			} else {
				if (result == -10) {
					liveIdle = true;
					SessionTimer.markStart();
					if (anchor == null) {
						if (SessionTimer.checkTimeout() == -1) {
							releaseLive(true);// 发送最终结果
							if (callBack != null) {
								callBack.onRecordFailed(result, info);
							}
						}
					} else {
						// The anchor query and the timeout check run on the thread pool rather
						// than on the calling thread.
						ThreadPoolUtils.execute(new RetryRunnable(result, info));
					}
				} else {
					releaseLive(true);// 发送最终结果
					if (callBack != null) {
						callBack.onRecordFailed(result, info);
					}
				}
			}
		}

		@Override
		public void onLiveFinished(Context context, int result, String info) {
			// A finished live cancels any forced stop still scheduled by reconnectLive.
			mainHandler.removeCallbacks(forcedExitRunnable);
			FileLogger.writeLog(toString() + "onLiveRecordEnd" + result + ",.,," + info);
			if (callBack != null) {
				callBack.onRecordEnd(result, info);
			}
		}

		// Both fields belong to this listener object. recordStartTime is set when a push starts
		// and zeroed on live failure, and onRecordStatus uses it to compute the offset.
		private long lastProgress = 0;
		private long recordStartTime = 0;

		@Override
		public void onLiveStarted(Context context, int result, String info) {
			// Each live start cancels the pending forced stop and restarts the wall-clock base for
			// the offset.
			mainHandler.removeCallbacks(forcedExitRunnable);
			recordStartTime = System.currentTimeMillis();
			lastProgress = 0;
			// The thumbnail goes to a new jpg path at quality 60. The config height is passed as
			// the picture width and the width as the picture height. Because shotPending stays
			// true, onScreenShot routes the result to onUploadPic.
			if (shotPending) {
				String filePath = StoragePaths.createImagePath("jpg");
				PreviewParams params = recorderConfig.getVideoConfig();
				screenshot(true, filePath, params.getHeight(), params.getWidth(),
						60);
			}
			// A result of 1 or more is success. While the first push is still pending
			// (firstPushPending), success is reported as onRecordBegin. Any later success is
			// reported as reconnection code 3.
			if (result >= 1) {
				if (firstPushPending) {
					if (callBack != null) {
						callBack.onRecordBegin(result, info);
					}
				} else {
					if (callBack != null && callBack instanceof IRecorderListener) {
						((IRecorderListener) callBack).onReconnection(3, "重连成功!");
					}
				}
			} else {
				// On failure, an offline network rewrites the message. -10 and -8 then get their
				// own offline wording; for example, -8 while offline ends as "网络已断开,无法直播!".
				int networkType = CoreUtils.checkNetworkInfo(context.getApplicationContext());
				if (networkType == 0) {
					info = "网络断开,直播已中断!";
				}
				if (result == -10) {
					if (networkType == 0) {
						info = "网络断开,无法直播!";
					}
				} else if (result == -8) {
					if (networkType == 0) {
						info = "网络已断开,无法直播!";
					}
				}
				// While offline the failure is reported through onRecordBegin with the negative
				// result, and the live is not released here.
				if (networkType == 0) {
					FileLogger.writeLog(
							toString() + "onLiveRecordBegin" + result + ",.,," + info + "-UNCONNECTED");
					if (callBack != null) {
						callBack.onRecordBegin(result, info);
					}
				} else {
					// Online, a -8 after the first push is treated as a reconnect attempt and only
					// runs the timeout check, gated by anchor.canRepush() when an anchor exists.
					// Any other online failure, including any failure of the first push, releases
					// the live without a callback here.
					if (!firstPushPending && result == -8) {
						if (anchor == null) {
							SessionTimer.checkTimeout();
						} else {
							ThreadPoolUtils.execute(new Runnable() {
								@Override
								public void run() {
									if (anchor.canRepush()) {
										SessionTimer.checkTimeout();
									}
								}
							});
						}
					} else {
						releaseLive(true);
					}
				}
			}
			// Cleared after the first result of any kind, so later results of this push are
			// handled as reconnections.
			if (firstPushPending) {
				firstPushPending = false;
			}
		}

		@Override
		public void onRecordStatus(Context context, int duration, int level) {
			// Only strictly increasing durations reach the callback. For example, the sequence
			// 1000, 1000, 900, 1500 forwards only 1000 and 1500.
			if (duration > lastProgress) {
				lastProgress = duration;
				int milliOffset = 0;
				// The offset is computed only while pushing, that is, while localRecording is false.
				// It is wall-clock time since the push began minus the reported
				// duration, floored at 0. Example: started 10,000 ms ago with a duration of 9,200
				// gives 800.
				if (!localRecording) {
					//录制时长
					milliOffset = (int) (System.currentTimeMillis() - recordStartTime - duration);
					if (milliOffset <= 0) {
						milliOffset = 0;
					}
				}
				if (callBack != null) {
					callBack.onGetRecordStatus(duration, level, milliOffset);
				}
			}
		}

		@Override
		public void onError(int result, String info) {
			// Camera errors are passed to onCamera and do not end the live.
			mainHandler.removeCallbacks(forcedExitRunnable);
			if (callBack != null) {
				callBack.onCamera(result, info);
			}
		}

		@Override
		public void onWarning(int result, String info) {
			mainHandler.removeCallbacks(forcedExitRunnable);
			FileLogger.writeLog(toString() + "onError->" + result + ",.,," + info);
			// A warning is treated as fatal: the live is released with a final notification, then
			// reported as a failure.
			releaseLive(true);
			if (callBack != null) {
				callBack.onRecordFailed(result, info);
			}
		}

		@Override
		public void onInfo(int result, String info) {
			mainHandler.removeCallbacks(forcedExitRunnable);
			// Code -23 ends the live first. Every info code, including -23, is then forwarded as
			// onReconnection if the callback implements IRecorderListener.
			if (result == -23) {
				releaseLive(true);
			}
			if (callBack != null && callBack instanceof IRecorderListener) {
				((IRecorderListener) callBack).onReconnection(result, info);
			}
		}

        // Carries the failure code and message so the pool thread can report the same values
        // later.
        class RetryRunnable implements Runnable {
            private int code;
            private String message;

            public RetryRunnable(int code, String message) {
                this.code = code;
                this.message = message;
            }

            @Override
            public void run() {
                // Because the check short-circuits, checkTimeout runs only when the anchor allows
                // a repush. The failure is reported only when the timer then returns -1.
                if (anchor.canRepush() && SessionTimer.checkTimeout() == -1) {
                    releaseLive(true);// 发送最终结果
                    if (callBack != null) {
                        callBack.onRecordFailed(code, message);
                    }
                }
            }
        }
    };

	// 按预览比例设置容器内边距
	private static void updatePreviewPadding() {
		// Only a CameraRecordView inside a container is padded. The padding makes the preview
		// cover the container at its own aspect ratio, and the negative gaps push the MATCH_PARENT
		// child past the container edges on one axis.
		if (cameraView != null && cameraView instanceof CameraRecordView && previewContainer != null) {
			int width = previewContainer.getWidth();
			int height = previewContainer.getHeight();
			PreviewParams settings = cameraView.getPreviewSettings();
			int outWidth = settings.getWidth();
			int outHeight = settings.getHeight();
			// At 90 or 270 degrees the frame is sideways, so width and height swap before the
			// ratios are compared.
			if (cameraView.getCameraRotation() % 180 != 0) {
				outWidth = settings.getHeight();
				outHeight = settings.getWidth();
			}
			float previewScale = (float) (outHeight / (outWidth + 0.0));
			float deviceScale = (float) (height / (width + 0.0));
			Rect rect = new Rect();
			// The preview is taller than the container, so it is fitted to the width and overflows
			// vertically. For example, 480x640 in a 1080x1080 container gives a scaledHeight of
			// 1440 and a gap of -180 at top and bottom.
			if (previewScale > deviceScale) {
				int scaledHeight = (int) (width / (outWidth + 0.0) * outHeight);
				int gap = -(scaledHeight - height) / 2;
				rect.left = 0;
				rect.top = gap;
				rect.right = 0;
				rect.bottom = gap;
			} else {
				// The preview is wider, so it is fitted to the height. For example, 640x480 in a
				// 1080x1920 container scales by 4 to 2560 wide, giving a gap of -740 on the left
				// and right.
				float scalefactor = (float) (height / (outHeight + 0.0));
				int scaledWidth = (int) (outWidth * scalefactor);
				int gap = -(scaledWidth - width) / 2;
				rect.left = gap;
				rect.top = 0;
				rect.right = gap;
				rect.bottom = 0;
			}
			previewContainer.setPadding(rect.left, rect.top, rect.right, rect.bottom);
		}
	}

	/**
	 * 设置是否支持朝向锁定
	 *
	 * @param rotation
	 */
	public static void setOrientation(int rotation) {
		if (cameraView != null) {
			cameraView.setOutputRotation(rotation);
		}
	}

    /**
     * 切换摄像头
     *
     * @return 是否能切换
     */
    public static boolean switchCamera() {
        if (cameraView != null) {
            return cameraView.switchCamera();
        }
        return false;
    }

	static void layoutPreview() {
		updatePreviewPadding();
	}

	/**
	 * 设置是否开启美化
	 *
	 * @param enabled
	 *            开启/关闭
	 */
	public static void enableBeautify(boolean enabled) {
		// With no view, or a view other than CameraPreview, the request is ignored completely,
		// including the stored flag.
		if (cameraView != null && cameraView instanceof CameraPreview) {
			getSharedConfig().setEnableBeautify(enabled);
			cameraView.setBeautify(enabled);
		}
	}

	/**
	 * 美化是否开启
	 *
	 * @return 是否开启
	 */
	public static boolean isBeautifyEnabled() {
		// Reads the stored flag, which setEncoderConfig also writes whether or not a view exists.
		return getSharedConfig().isEnableBeautify();
	}

	/**
	 * 判断是否支持美颜
	 *
	 * @return 是否支持
	 */
	public static boolean isSupportBeautify() {
		return supportsBeautify();
	}

	/**
	 * 设置变焦处理器
	 * @param zoomHandler 自定义变焦处理器
	 */
	public static void setCameraZoomHandler(ICameraZoomHandler zoomHandler) {
		if (cameraView != null) {
			cameraView.setZoomHandler(zoomHandler);
		}
	}

	/**
	 * @return 当前使用的是否为前置摄像
	 */
	public static boolean isFaceFront() {
		if (cameraView != null) {
			return cameraView.isFrontCamera();
		}
		return false;
	}

    /**
     * 是否打开闪光灯
     *
     * @return 是否已打开
     */
    public static boolean getFlashMode() {
        if (cameraView != null) {
            return cameraView.isTorchOn();
        }
        return false;
    }

    /**
     * 打开/关闭闪光灯
     *
     * @param enabled
     *            开启/关闭
     * @return 是否成功
     */
    public static boolean setFlashMode(boolean enabled) {
        if (cameraView != null) {
            return cameraView.setTorch(enabled);
        }
        return false;
    }

    public static List<String> getSupportedColorEffects() {
        if (cameraView == null) {
            return null;
        }
        return cameraView.getColorEffects();
    }

    public static void setColorEffect(String effect) {
        if (cameraView != null) {
            cameraView.setColorEffect(effect);
        }
    }

    public static void setColorEffect(String effect, String key, double value) {
        // This overload forwards a named beauty parameter and is ignored for any view type other
        // than CameraPreview.
        if (cameraView != null && cameraView instanceof CameraPreview) {
            ((CameraPreview) cameraView).setBeautyParams(effect, key, value);
        }
    }

	public static void initilize(Context context, String appId, String appKey, String apiKey,
			String apiSecret) throws PackageManager.NameNotFoundException {
		// A null extDir makes the full overload fall back to the default storage directory.
		initilize(context, appId, appKey, apiKey, apiSecret, null);
	}

    /**
     * 配置Applicatin信息
     *
     * @param context
     * @param apiKey
     *            直播"apiKey"
     * @param apiSecret
     *            直播"apiSecret"
     * @param extDir
     *            上传图片或视频的父目录
     * @throws PackageManager.NameNotFoundException
     */
    public static void initilize(Context context, String appId, String appKey, String apiKey,
                                 String apiSecret, String extDir) throws PackageManager.NameNotFoundException {
        // The context is stored first because checkAuth, the broadcasts and the preferences all
        // read appContext later.
        appContext = context;
        CoreUtils.init(appContext);
        CpuInfo.readCpuInfo();
        // 系统版本
        if (CoreUtils.hasJellyBean()) {
            loadNativeLibraries();
        }

        // Authorization runs only when both apiKey and apiSecret are non-empty. checkAuth builds
        // its stored values from those two, not from appId and appKey.
        if (!TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(apiSecret)) {
            checkAuth(appId, appKey, apiKey, apiSecret, context.getPackageName());
        }
        if (TextUtils.isEmpty(extDir)) {
            // An empty or null extDir falls back to a fixed subdirectory of external storage.
            extDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vidkit/recorder";
        }
        StoragePaths.init(extDir);
    }

    public static void checkAuth(String appId, String appKey, String apiKey, String apiSecret,
                                 String packName) {
        // The stored appId is the apiKey, and the stored appKey is at most the first 32 characters
        // of apiSecret. A 40-character secret keeps characters 0 to 31, while a 20-character one
        // is kept whole. RdAuth still receives the full secret.
        RecorderManager.appId = apiKey;
        if (apiSecret.length() > 32) {
            RecorderManager.appKey = apiSecret.substring(0, 32);
        } else {
            RecorderManager.appKey = apiSecret;
        }
        RdAuth.init(appContext, apiKey, apiSecret);
        LiveUtils.initApp(appContext, RecorderManager.appId, RecorderManager.appKey);
    }

	/**
	 * 设置叠加绘制
	 *
	 * @param osd
	 *            自定义叠加(< OSDBuilder />)
	 */
	public static void registerOSDBuilder(Class<?> osd) {
		// Registering a class drops any builder instance. The condition below therefore depends
		// only on whether the class is null.
		osdBuilder = null;
		osdClass = osd;
		if (cameraView != null) {
			if (osdClass == null && osdBuilder == null) {
				cameraView.setOsdEnabled(false);
			} else {
				cameraView.setOsdEnabled(true);
			}
		}
	}

    /**
     * 设置叠加绘制
     *
     * @param osd
     *            自定义叠加(<  OSDBuilder/>)
     */
    public static void registerOSD(OSDBuilder osd) {
        // Registering an instance drops any class, so getOsdBuilder and createOsdBuilder never
        // both yield a builder.
        osdClass = null;
        osdBuilder = osd;
        if (cameraView != null) {
            if (osdClass == null && osdBuilder == null) {
                cameraView.setOsdEnabled(false);
            } else {
                cameraView.setOsdEnabled(true);
            }
        }
    }

	/**
	 * 是否开启水印
	 */
	public static boolean isOsded() {
		// True only when an OSD is registered and a view exists. isRegistedOsd ignores the view.
		if (osdClass != null && cameraView != null) {
			return true;
		} else if (osdBuilder != null && cameraView != null) {
			return true;
		}
		return false;
	}

    /**
     * 是否开启水印
     */
    public static boolean isRegistedOsd() {
        if (osdClass != null) {
            return true;
        } else if (osdBuilder != null) {
            return true;
        }
        return false;
    }

	/**
	 * The registered class needs a public constructor taking a Context, and each call creates a
	 * new instance. A reflection failure yields null. A registered instance is not returned here;
	 * getOsdBuilder returns it.
	 */
	static OSDBuilder createOsdBuilder(Context context) {
		if (osdClass != null) {
			try {
				return (OSDBuilder) osdClass.getConstructor(
						Context.class).newInstance(context
				);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

    static OSDBuilder getOsdBuilder() {
        if (osdBuilder != null) {
            return osdBuilder;
        }
        return null;
    }

	/**
	 * 设置编码器配置
	 *
	 * @param config
	 *            配置
	 */
	@Deprecated
	public static void setEncoderConfig(LiveConfig config) {
		if (config != null) {
			// The legacy config always requests hardware encoding. Its front, beautify and mirror
			// flags go straight into the shared config.
			applyConfig(config.getOutWidth(),
					config.getOutHeight(),
					config.getFps(),
					config.getBitrate(),
					true,
					config.getKeyFrameTime()
			);
			getSharedConfig().setEnableFront(config.isFront());
			getSharedConfig().setEnableBeautify(config.isEnableBeautify());
			getSharedConfig().setEnableFrontMirror(config.isEnableFrontMirror());
		}
	}

	/**
	 * 设置编码器配置
	 *
	 * @param config
	 *            配置
	 */
	public static void setEncoderConfig(RecorderConfig config) {
		if (config != null) {
			// A local wrapper normalizes the public config into PreviewParams. Only the size, fps
			// and bitrate it yields go through applyConfig, and the key frame time comes directly
			// from the config.
			RecorderConfigWrapper recorderConfig = new RecorderConfigWrapper();
			recorderConfig.copyFrom(config);
			PreviewParams videoConfig = recorderConfig.getVideoConfig();
			applyConfig(videoConfig.getOutputWidth(),
					videoConfig.getOutputHeight(),
					videoConfig.getFps(),
					videoConfig.getBitrate(),
					true,
					config.getKeyFrameTime()
			);
			getSharedConfig().setEnableFront(config.isEnableFront());
			getSharedConfig().setEnableBeautify(config.isEnableBeautify());
			getSharedConfig().setEnableFrontMirror(config.isEnableFrontMirror());
			config = null;
		}
	}

	private static void applyConfig(int outputWidth, int outputHeight, int fps,
			final int bitrate,
			boolean enableHW,
			int interval) {
		// fps is capped at 30, so 60 becomes 30 and 25 stays 25. A non-square output gets a
		// 1280x720 preview when hasKitKat is true, and 640x480 otherwise. Without the MR2 check
		// passing, the output size is forced to the preview size and hardware encoding is turned
		// off.
		final RecorderConfigWrapper newConfig = new RecorderConfigWrapper();
		PreviewParams videoConfig = new PreviewParams();
		videoConfig.setFps(Math.min(30, fps));
		videoConfig.setBitrate(bitrate);
		videoConfig.setKeyFrameTime(interval);
		if (CoreUtils.hasJELLY_BEAN_MR2()) {
			if (outputHeight != outputWidth) {
				if (CoreUtils.hasKitKat()) {
					videoConfig.setPreviewSize(1280, 720);
				} else {
					videoConfig.setPreviewSize(640, 480);
				}
			} else {
				videoConfig.setPreviewSize(640, 480);
			}
			videoConfig.setOutSize(outputWidth, outputHeight);
		} else {
			videoConfig.setPreviewSize(640, 480);
			videoConfig.setOutSize(videoConfig.getWidth(),
					videoConfig.getHeight());
		}
		newConfig.setVideoConfig(videoConfig);
		newConfig.setEnableHW(CoreUtils.hasJELLY_BEAN_MR2() ? enableHW : false);
		// The new values are copied into the shared instance, so earlier holders of
		// getSharedConfig() see them.
		recorderConfig.copyFrom(newConfig);
	}

    /**
     * 获取预览大小
     *
     * @return 窗口大小
     */
    public static int[] getPreviewVideoViewSize() {
        // Returns preview width and height followed by view width and height, or null when there
        // is no view or no settings.
        if (cameraView != null) {
            PreviewParams result = cameraView.getPreviewSettings();
            if (result != null) {
                return new int[]{result.getWidth(), result
                        .getHeight(), cameraView.getWidth(), cameraView.getHeight()};
            }
        }
        return null;
    }

    /**
     * The current push address. onOrientationChanged resets the view when this is empty, and
     * reconnectLive retries only while it is set.
     */
    private static String rtmpUrl;

    static int packetTimeout() {
        // Example: uploadTimeout 0 becomes 1 and returns 1,000,000; 45 becomes 30 and returns
        // 30,000,000; the default 5 returns 5,000,000.
        return Math.min(30, Math.max(uploadTimeout, 1)) * 1000000;
    }

    /**
     * 开启推流
     *
     * @param url 推流url
     */
    private static void startPushing(String url) {
        // The URL is stored before starting, so reconnectLive can reuse it. Type 1 marks a push,
        // as opposed to type 2 for local recording.
        rtmpUrl = url;
        startRecordWith(RECORDER_SOURCE_TYPE_CAMERA, 1, rtmpUrl);
    }

    /**
     * 视频录制暂停
     *
     * @return 是否成功
     */
    public static int onPauseLocal() {
        // Acts only in local mode while the view is recording and not already paused. Otherwise it
        // returns -1 without calling the view.
        if (localRecording) {
            if (cameraView != null //
                    && cameraView.isRecording()//
                    && !cameraView.isPaused()) {
                return cameraView.pauseRecord();
            }
        }
        return -1;
    }

	/**
	 * 视频录制暂停
	 *
	 * @return 是否成功
	 */
	@Deprecated
	public static int onPasueLocal() {
		return onPauseLocal();
	}

    /**
     * 视频录制取消暂停
     *
     * @return 是否成功
     */
    public static int onContinueLocal() {
        // The mirror of onPauseLocal: it resumes only a paused local recording and otherwise
        // returns -1.
        if (localRecording) {
            if (cameraView != null //
                    && cameraView.isRecording()//
                    && cameraView.isPaused()) {
                return cameraView.resumeRecord();
            }
        }
        return -1;
    }

    /**
     * True from startLocalRecord until stopInternal or resetState. While set, reconnects are
     * refused and onRecordStatus reports no offset.
     */
    static boolean localRecording = false;

    private static void resetState() {
        // Called at each startLive, so flags and ids from a previous session cannot affect the new
        // one. liveIdle starts as true.
        localRecording = false;
        shotPending = false;
        liveId = null;
        rtmpUrl = null;
        liveIdle = true;
        reconnectPending = false;
        firstPushPending = false;
        chatRoomId = null;
    }

	/**
	 * 开启直播
	 *
	 * @param path
	 *            视频文件或rtmp地址
	 * @param videoInfo
	 *            视频标题
	 */
	public static void startLive(String path, String videoInfo) {
		// The title also serves as the description, with no audio path and a speed of 1.
		startLive(path, videoInfo, videoInfo, getAudioPathDeflaut(), getSpeedDeflaut());
	}

    /**
     * 开启直播
     *
     * @param path      视频文件或rtmp地址
     * @param videoInfo 视频标题
     * @param videoDesc 视频描述
     */
    public static void startLive(String path, String videoInfo, String videoDesc, String audioPath,
                                 double audioScale) {
        int nextTask;
        FileLogger.writeLog("startLive:" + path);
        LiveUtils.initDeviceinfo(appContext);
        resetState();
        // An empty path only logs an error, and no callback is made.
        if (!TextUtils.isEmpty(path)) {//
            // The local test checks the prefix and suffix only. For example, "/sdcard/a.mp4" and
            // "a.mp4" both record locally.
            if (path.startsWith("/") //
                    || path.endsWith(".mp4")) {
                startLocalRecord(path, audioPath, audioScale);
            } else if (path.startsWith("rtmp:") //
                    || path.startsWith("rtsp:")) {
                // A URL push is allowed when enableLiveBase returns 0, or when it does not but
                // enableLiveYun returns 0. When refused, the enableLiveBase code picks the
                // message: 1 means expired, and anything else means not enabled.
                nextTask = RdAuth.enableLiveBase();
                // 判断是否有直播处理权限
                boolean permitLiving = (nextTask == 0 || RdAuth.enableLiveYun() == 0);
                if (permitLiving) {
                    // Marks the coming push as the first one, so its first success is reported as
                    // onRecordBegin rather than as a reconnection.
                    firstPushPending = true;
                    startPushing(path);
                } else {
                    if (callBack != null) {
                        if (nextTask == 1) {
                            callBack.onRecordFailed(-1, "Url直播功能已过期,请联系我们");
                        } else {
                            callBack.onRecordFailed(-1, "Url直播功能未开通,请联系我们");
                        }
                    }
                }
            } else {
                // The uid route requires enableLiveYun to return 0. Its refusal messages follow
                // the same 1 or other split.
                nextTask = RdAuth.enableLiveYun();
                // 判断是否有直播处理权限
                boolean permitLiving = (nextTask == 0);
                if (permitLiving) {
                    // The request JSON defaults an empty title to "未知" and an empty description to
                    // the title, and divides the bitrate by 1000 (1,200,000 becomes 1200).
                    // cameraView is dereferenced here, so onPrepare must have created a view
                    // before this route runs.
                    JSONObject params = new JSONObject();
                    try {
                        if (TextUtils.isEmpty(videoInfo)) {
                            videoInfo = "未知";
                        }
                        PreviewParams videoConfig = getSharedConfig().getVideoConfig();
                        params.put("title", videoInfo);
                        if (TextUtils.isEmpty(videoDesc)) {
                            videoDesc = videoInfo;
                        }
                        params.put("content", videoDesc);
                        params.put("encode", "1");
                        params.put("bitrate", videoConfig.getBitrate() / 1000);
                        int[] scale = cameraView.getDefaultSize();
                        params.put("scale", scale[0] + "/" + scale[1]);
                        params.put("uid", path);
                        params.put("os", "2");
                        params.put("device", LiveUtils.getDeviceInfo());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The reply receiver is registered before the request goes out so the
                        // reply broadcast cannot be missed. It unregisters itself after one
                        // matching reply.
                        registerAppReceiver(appContext, rtmpReceiver,
                                new IntentFilter("thisrdjnirtmp推流地址"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    RdAuth.getUidRtmp(params.toString());
                } else {
                    if (callBack != null) {
                        if (nextTask == 1) {
                            callBack.onRecordFailed(-1, "Uid直播功能已过期,请联系我们");

                        } else {
                            callBack.onRecordFailed(-1, "Uid直播功能未开通,请联系我们");
                        }
                    }
                }
            }
        } else {
            Log.e("startLive", "Invali local path or url");
        }
    }

	/**
	 * Handles one push-address reply. It parses the reply through handleRtmpResponse, then
	 * unregisters itself, pairing each uid request with one registration.
	 */
	private static BroadcastReceiver rtmpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("thisrdjnirtmp推流地址")) {
				handleRtmpResponse(intent.getStringExtra("pushrtmpdata"));
				context.unregisterReceiver(rtmpReceiver);
			}
		}

	};

	private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Set from the uid reply. It is empty after a host error and null after resetState or
	 * releaseLive(true).
	 */
	static String chatRoomId = null;

	public static String getChatRoomId() {
		return chatRoomId;
	}

	/**
	 * 处理Rtmp相应 1.网络错误 2.具体错误 3.返回Rtmp数据
	 *
	 * @param json
	 */
	private static void handleRtmpResponse(String json) {
		// An empty reply is ignored without any callback.
		if (!TextUtils.isEmpty(json)) {
			String rtmpMessage = null;
			try {
				JSONObject result = new JSONObject(json);
				// Code 200 reads liveid and rtmpurl, and getString throws into the catch if either
				// is missing. An address starting with an empty-host rtmp prefix becomes error
				// -27. Otherwise the chat room is read and the push starts, with the thumbnail
				// shot enabled when autoShotThumb is set. Any other code reaches the callback as
				// -24 with the server message.
				if (result.getInt("code") == 200) {
					// json正常
					JSONObject rtmpData = result.getJSONObject("data");
					// 保存liveid
					String liveid = rtmpData.getString("liveid");
					String rtmpAddr = rtmpData.getString("rtmpurl");
					firstPushPending = true;
					if (!TextUtils.isEmpty(rtmpAddr)
							&& rtmpAddr.startsWith("rtmp:///live/")
							) {
						chatRoomId = "";
						reportHostError("获取推流地址失败,未绑定域名请联系管理员");
					} else {
						chatRoomId = rtmpData.getString("chatroomid");
						// 开始直播
						startLiveInternal(rtmpAddr, liveid, autoShotThumb, null);
					}
				} else {
					rtmpMessage = result.optString("message", "");
					startLiveInternal(null, null, false, rtmpMessage);
				}
			} catch (JSONException e) {
				rtmpMessage = e.getMessage();
				// The path is null, so startLiveInternal ignores the second argument and sends -24
				// with its default message.
				startLiveInternal(null, rtmpMessage, false, null);
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class. Every
	 * delayed runnable here runs on that thread.
	 */
	private static Handler mainHandler = new Handler();
	/**
	 * True after resetState or a -10 live failure. reconnectLive uses it to announce "准备重连" and
	 * report the reconnection once per idle stretch, then clears it.
	 */
	private static boolean liveIdle = true;

	/**
	 * 设置是否自动截图
	 * <p>
	 * 直播开始后开启截图
	 *
	 * @param enable
	 */
	public static void onAutoShotThumb(boolean enable) {
		// Read only when a uid reply starts a push, where it decides whether a thumbnail shot is
		// taken after the push starts.
		autoShotThumb = enable;
	}

	// 首次推流尚未返回结果
	static boolean firstPushPending = false;
	/**
	 * Set when a push starts or a reconnect begins, and cleared by sendResult, releaseLive,
	 * resetState and the forced stop. While set, reconnectCheckRunnable keeps rescheduling even if
	 * the view is not recording.
	 */
	private static boolean reconnectPending = false;

    private static void scheduleReconnectCheck() {
        // The first reconnection check runs 10 seconds after a push starts.
        mainHandler.postDelayed(reconnectCheckRunnable, 10000);
    }

	private static void releaseLive(boolean notify) {
		// Cancels the periodic check and clears both flags. With notify it ends the live remotely,
		// wipes the saved preferences and clears the ids. Without notify it only marks the live as
		// pausing and keeps liveId and rtmpUrl, so onSaveInstanceState can persist them for
		// onRestoreInstanceState.
		mainHandler.removeCallbacks(reconnectCheckRunnable);
		reconnectPending = false;
		liveIdle = false;
		if (notify) {
			LiveUtils.setLiveEnd(liveId);
			// 清除保存的直播状态
			saveLiveState(appContext, "", "");
			// 清除内部状态
			liveId = "";
			rtmpUrl = "";
			chatRoomId = null;
		} else {
			LiveUtils.setLivePausing(liveId);
		}
	}

	private static Runnable reconnectCheckRunnable = new Runnable() {
		@Override
		public void run() {
			// Repeats every 60 seconds while a reconnect is pending or the view is recording. A
			// reconnection is reported only for a push that has a liveId. The removeCallbacks
			// before postDelayed keeps at most one copy queued.
			boolean needReport = reconnectPending || isLiving();
			if (needReport) {
				if (!localRecording //
						&& !TextUtils.isEmpty(liveId)) {
					LiveUtils.setReconnection(liveId);
				}
				mainHandler.removeCallbacks(this);
				mainHandler.postDelayed(this, 60 * 1000);
			} else {
				mainHandler.removeCallbacks(this);
			}
		}
	};

	/**
	 * Posted 15 seconds after reconnectLive and cancelled by any later live start, failure,
	 * finish, error or info. If the view is still not recording, it stops with a final release and
	 * reports -7, unless the view is still preparing.
	 */
	private static Runnable forcedExitRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isLiving()) {
				reconnectPending = false;
				FileLogger.writeLog(toString() + "onForcedExitRunnable--" + reconnectPending + isLiving());
				stopInternal(RECORDER_SOURCE_TYPE_CAMERA, true, true);
			}
		}
	};

	/**
	 * The server live id. It is null for local recording and empty after a final release or host
	 * error.
	 */
	private static String liveId;

	/**
	 * 获取直播Id
	 */
	public static String getLiveId() {
		return liveId;
	}

	public static String getLivingRtmp() {
		return rtmpUrl;
	}

	public static void setReconnectionTimeOut(int timeoutSec) {
		// Seconds are converted to milliseconds, so 30 is stored as 30000. onReconnectTimeout
		// divides by 1000 again for its message.
		SessionTimer.setTimeout(timeoutSec * 1000);
	}

	/**
	 * 重连直播
	 */
	static void reconnectLive() {
		// Cancels any earlier forced stop, and clears firstPushPending so a later success is
		// reported as reconnection code 3.
		mainHandler.removeCallbacks(forcedExitRunnable);
		firstPushPending = false;
		if (!reconnectPending) {
			reconnectPending = true;
		}
		// Retries only a push that has a URL. Local mode, or no URL, yields -22 through
		// sendResult.
		if (!localRecording //当前未录制
				&& !TextUtils.isEmpty(rtmpUrl)//
				) {// 重试
			// No thumbnail is retaken on reconnect, and the forced stop is armed for 15 seconds.
			shotPending = false;
			mainHandler.postDelayed(forcedExitRunnable,
					15000);
			if (liveIdle) {
				liveIdle = false;
				if (callBack != null && appContext != null) {
					appContext.sendBroadcast(
							RecorderMessageReceiver.createInfoIntent("准备重连!"));
				}
				if (!TextUtils.isEmpty(liveId)) {
					LiveUtils.setReconnection(liveId);
				}
			}
			// Restarts with the same URL and liveId. startLiveInternal also reschedules the
			// 10-second reconnection check.
			startLiveInternal(rtmpUrl, liveId, false, null);
		} else {
			if (callBack != null && appContext != null) {
				sendResult(-22, "重连失败!");
			}
		}
	}

	/**
	 * Broadcasts the exception's result code and message when a callback exists, and always logs
	 * the throwable.
	 */
	static void reportException(RecorderStateException e) {
		if (e != null) {
			if (callBack != null) {
				sendResult(e.getResult(), e.getMessage());
			}
			FileLogger.writeThrowable(e);
		}
	}

	private static boolean shotPending = false;
	static boolean autoShotThumb = true;

	/**
	 * rtmpUrl is overwritten even with null. A non-empty path stores the shot flag and liveId,
	 * schedules the reconnection check, starts pushing and then sets reconnectPending. An empty
	 * path clears liveId and sends -24 with msg, or with the default text when msg is empty.
	 */
	private static void startLiveInternal(String path, String liveId, boolean screenShot,
			String msg) {
		rtmpUrl = path;
		if (!TextUtils.isEmpty(rtmpUrl)) {
			shotPending = screenShot;
			RecorderManager.liveId = liveId;
			scheduleReconnectCheck();
			startPushing(rtmpUrl);
			reconnectPending = true;
		} else {
			RecorderManager.liveId = "";
			if (callBack != null && appContext != null) {
				int errorCode = -24;
				sendResult(errorCode, TextUtils.isEmpty(msg) ? "推流地址异常！" : msg);
			}
		}
	}

	private static void reportHostError(String message) {
		// The URL is cleared before logging but liveId after, so the log line still carries the
		// failed liveId.
		rtmpUrl = "";
		FileLogger.writeLog("startLiveByJniHostError--->" + liveId + "---" + message + "--->" + rtmpUrl);
		liveId = "";
		if (callBack != null && appContext != null) {
			int errorCode = -27;
			sendResult(errorCode, message);
		}
	}

	private static void sendResult(int result, String info) {
		// Any result ends the pending reconnect state. The result travels as a start intent for
		// camera source and type 1, carrying result and result_info extras.
		reconnectPending = false;
		if (callBack != null && appContext != null) {
			Intent resultIntent = RecorderMessageReceiver.createStartIntent(RECORDER_SOURCE_TYPE_CAMERA, 1);
			resultIntent.putExtra("result", result);
			resultIntent.putExtra("result_info", info);
			appContext.sendBroadcast(resultIntent);
		}
	}

	/**
	 * localRecording marks a local recording (type 2); a push is type 1.
	 * onPauseLocal and onContinueLocal act only in this mode.
	 */
	static void startLocalRecord(String filePath, String audioPath, double audioScale) {
		// Before starting, this clears liveId and the first-push and idle flags, so reconnect
		// checks and thumbnail uploads do not act on a local recording.
		localRecording = true;
		liveId = null;
		firstPushPending = false;
		liveIdle = false;
		startRecord(RECORDER_SOURCE_TYPE_CAMERA, 2, filePath, audioPath, audioScale);
	}

    private static void startRecordWith(int recorderSource, int recorderType, String filePath) {
        // A push carries no audio path and uses a scale of 1.0.
        startRecord(recorderSource, recorderType, filePath, "", 1.0);
    }

    private static void startRecord(int recorderSource, int recorderType, String filePath, String audioPath, double audioScale) {
        // Only the camera source is handled. A null audioPath becomes empty. A
        // RecorderStateException is broadcast as a result when a callback exists, while any other
        // exception is only logged, and with no view nothing happens.
        switch (recorderSource) {
            case RECORDER_SOURCE_TYPE_CAMERA:
                try {
                    if (cameraView != null) {
                        if (null == audioPath) {
                            audioPath = "";
                        }
                        cameraView.startRecord(recorderType, filePath, audioPath, audioScale);
                    }
                } catch (RecorderStateException e) {
                    if (callBack != null) {
                        sendResult(e.getResult(), e.getMessage());
                    }
                    FileLogger.writeThrowable(e);
                } catch (Exception e) {
                    FileLogger.writeThrowable(e);
                }
                break;
        }
    }

	/**
	 * 设置静音
	 */
	public static void setMute(boolean mute) {
		if (cameraView != null) {
			cameraView.setAudioMute(mute);
		}
	}

    /**
     * 是否静音
     */
    public static boolean isMute() {
        if (cameraView != null) {
            return cameraView.isAudioMuted();
        }
        return false;
    }

    /**
     * 录制暂停
     *
     * @return
     */
    public static boolean pauseRecord() {
        // Stops without a final release: the ids stay and LiveUtils marks the live as pausing. It
        // returns the view's stop result only if the view was recording or preparing.
        return stopInternal(RECORDER_SOURCE_TYPE_CAMERA, false, false);
    }

	static void onReconnectTimeout() {
		// Example: a 30000 ms timeout yields "30秒" in the message, and the live then ends with a
		// final notification.
		sendInfoMessage("重连超时," + SessionTimer.getTimeout() / 1000 + "秒依然未连接成功!");
		releaseLive(true);
	}

	static void sendInfoMessage(String message) {
		if (callBack != null && appContext != null) {
			Intent intent = RecorderMessageReceiver.createWarningIntent(message);
			appContext.sendBroadcast(intent);
		}
	}

	public static void stopRecord() {
		// Stops with a final release and without the -7 timeout report.
		stopInternal(RECORDER_SOURCE_TYPE_CAMERA, true, false);
	}

    private static boolean stopInternal(int source, boolean endLive, boolean reconnect) {
        // Local mode and the live state are always released first, whatever the view's state. The
        // view is stopped only while recording or preparing. Otherwise a reconnect-driven call
        // reports -7, and the method returns false.
        localRecording = false;
        releaseLive(endLive);
        switch (source) {
            case RECORDER_SOURCE_TYPE_CAMERA:
                if (cameraView != null) {
                    if (isLiving() || isPreparing()) {
                        return cameraView.stopRecord();
                    } else if (reconnect) {
                        if (callBack != null) {
                            callBack.onRecordFailed(-7, "直播连接超时!");
                        }
                    }
                }
                break;
        }
        return false;
    }

	static RecorderConfigWrapper getSharedConfig() {
		// Recreated lazily, so callers never receive null.
		if (recorderConfig == null) {
			recorderConfig = new RecorderConfigWrapper();
		}
		return recorderConfig;
	}

	private static void loadNativeLibraries() {
		try {
			System.loadLibrary("RdBase");
			System.loadLibrary("RecorderKernel");
			System.loadLibrary("LiveRecorder");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否在录制状态
	 *
	 * @return 是否在录制状态
	 */
	public static boolean isLiving() {
		// Reports the view's recording state, which covers local recording and pushing alike.
		if (cameraView != null) {
			return cameraView.isRecording();
		}
		return false;
	}

	/**
	 * @return 是否正在准备中
	 */
	public static boolean isPreparing() {
		if (cameraView != null) {
			return cameraView.isPreparing();
		}
		return false;
	}

	/**
	 * *
	 * 设置rtmp直播上传视频的等待超时
	 *
	 * @param timeout 秒
	 */
	public static void setApiLiveSetRtmpUploadPacketTimeout(int timeout) {
		// Stored as given. The 1..30 clamp happens in packetTimeout.
		uploadTimeout = timeout;
	}

	/**
	 * 自动对焦
	 */
	public static void cameraAutoFocus() {
		if (cameraView != null) {
			cameraView.focusCenter();
		}
	}

    /**
     * 设置焦点对焦
     *
     * @param x 触摸位置x
     * @param y 触摸位置y
     */
    public static void cameraFocus(int x, int y) {
        if (cameraView != null) {
            cameraView.focusAt(x, y);
        }
    }

    private static String anchorLeaveImgPath;

    /**
     * 设置主播离开镜头时显示的图片
     *
     * @param path 图片路径
     * @return 退出值
     */
    public static int setAnchorLeaveImgPath(String path) {
        // The path is only stored, and the return value is always 1.
        anchorLeaveImgPath = path;
        return 1;
    }

    public static void unRegisterReceiver() {
        // The flag is cleared before the call, so even when unregistering throws, the receiver
        // counts as unregistered.
        if (previewContainer != null && callBack != null && receiverRegistered) {
            try {
                receiverRegistered = false;
                previewContainer.getContext().unregisterReceiver(recorderListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 释放回收全部资源
     */
    public static void onExit(Context context) {
        try {
            // The preview and texture callbacks are dropped first. The receiver is unregistered
            // before callBack is nulled, because unRegisterReceiver requires a non-null callback.
            // The live is then released with a final notification, which clears the saved state.
            // Any exception is only logged.
            faceUnity = false;
            previewCallBack = null;
            textureCallBack = null;
            unRegisterReceiver();
            callBack = null;
            receiverRegistered = false;
            if (cameraView != null) {
                cameraView.destroy();
                cameraView = null;
            }
            releaseLive(true);
            osdClass = null;
            osdBuilder = null;
            FlashResource.setPath(null);
            FlashResource.release();
            if (previewContainer != null) {
                previewContainer.removeAllViews();
                previewContainer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void screenshot(boolean includeBackgroud, String filePath, int picWidth,
			int picHeight, int quality) {
		// Skipped silently with no view or while a snapshot is in progress. A RemoteException is
		// broadcast as -20.
		if (cameraView != null && !cameraView.isSnapshotting()) {
			try {
				takeScreenshot(includeBackgroud, filePath, picWidth, picHeight, quality, true);
			} catch (RemoteException e) {
				int error = -20;
				Intent intent = RecorderMessageReceiver.createResultIntent(error, "截图失败");
				appContext.sendBroadcast(intent);
			}
		}
	}

	/**
	 * @param includeBg 是否包括背景
	 * @param filePath 截图结果路径
	 * @param width 图片宽
	 * @param height 图片高
	 */
	private static void takeScreenshot(boolean includeBg, String filePath, int width, int height,
			int quality, boolean reportResult) throws RemoteException {

		// The view is configured under its own lock, and all settings are applied before
		// takeSnapshot. A second request during a snapshot throws instead of overwriting them.
		if (cameraView != null) {
			if (cameraView.isSnapshotting()) {
				throw new RecorderStateException("正在截图中...");
			}
			synchronized (cameraView) {
				cameraView.setAudioRecordEnabled(includeBg);
				cameraView.setOutputPath(filePath);
				cameraView.setRecordVideo(true);
				cameraView.setSettings(width,
						height,
						quality,
						reportResult);
				if (includeBg) {
					cameraView.focusCenter();
				}
				cameraView.takeSnapshot();
			}
		}
	}

	static void reportStateError(Context context, int source, RecorderStateException stateError) {
		if (stateError != null) {
			// Result -2 is broadcast as an error intent carrying only the message. Any other
			// result becomes a stop intent with source, result and text.
			if (stateError.getResult() == -2) {
				LogUtil.e(TAG, "setBindResult: "+stateError.getResult()+"----------"+stateError.getMessage());
				Intent intent = RecorderMessageReceiver.createErrorIntent(stateError.getMessage());
				context.sendBroadcast(intent);
			} else {
				Intent intent = RecorderMessageReceiver.createStopIntent();
				intent.putExtra("recorderSourceType", source);
				intent.putExtra("result", stateError.getResult());
				intent.putExtra("result_info", stateError.getMessage());
				context.sendBroadcast(intent);
			}
		}
	}

	static void notifyPrepared(final int result, final String info) {
		// Posted to the view thread. The callback is checked again inside because onExit may clear
		// it before the post runs.
		if (callBack != null && cameraView != null) {
			cameraView.post(new Runnable() {
				@Override
				public void run() {
					if (callBack != null) {
						callBack.onPrepared(result, info);
					}
				}
			});
		}
	}

	public static void onUploadPic(final String path) {
		// Uploads only while a liveId exists. An empty file is deleted, and a missing file is
		// ignored.
		if (!TextUtils.isEmpty(liveId)) {
			File uploadFile = new File(path);
			if (uploadFile.exists()) {
				if (uploadFile.length() != 0) {
					doUploadpic(path);
				} else {
					uploadFile.delete();
				}
			}
		}
	}

	private static void restartLive(String liveid, String rtmpUrl) {
		// The session timer restarts before the push, and no thumbnail is taken.
		SessionTimer.markStart();
		startLiveInternal(rtmpUrl, liveid, false, null);
	}

	private static void saveLiveState(Context context, String lid, String path) {
		// The given context is preferred, with appContext as the fallback. commit writes
		// synchronously.
		SharedPreferences sp = null;
		if (context != null) {
			sp = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
		} else if (appContext != null) {
			sp = appContext.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
		}
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("liveidstr", lid);
			editor.putString("rtmpstr", path);
			editor.commit();
		}
	}

	/**
	 * 保存直播状态
	 */
	public static void onSaveInstanceState(Context context) {
		// Persists the current liveId and URL. releaseLive(false) keeps them available for this.
		saveLiveState(context, liveId, rtmpUrl);
	}

	public static void onClearData(Context context) {
		// Ends the live remotely, then clears the ids in memory and in preferences.
		LiveUtils.setLiveEnd(liveId);
		liveId = "";
		rtmpUrl = "";
		saveLiveState(context, "", "");
	}

	public static String getCurProcessName() {
		return "-pId:" + android.os.Process.myPid() + "-";
	}

	/**
	 * 注册主播离开通知回调
	 *
	 * @param remoteAnchor
	 */
	public static void registerAnchor(IAnchor remoteAnchor) {
		anchor = remoteAnchor;
	}

	/**
	 * 恢复保存的直播状态,有推流地址时重新开始推流
	 *
	 * @return 是否恢复
	 */
	public static boolean onRestoreInstanceState(Context context) {
		if (context != null) {
			// The saved state is cleared as soon as it is read, so one save restores at most once.
			// The push restarts only when a URL was saved.
			SharedPreferences sp = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
			String lid = sp.getString("liveidstr", "");
			String path = sp.getString("rtmpstr", "");
			saveLiveState(context, "", "");
			boolean restored = !TextUtils.isEmpty(path);
			if (restored) {
				restartLive(lid, path);
			}
			return restored;
		}
		return false;
	}

	public static boolean isLivePausing(Context context) {
		// True when the view is not recording but a push URL is still saved, as after
		// releaseLive(false) followed by onSaveInstanceState.
		if (context != null && !isLiving()
				&& !TextUtils.isEmpty(context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE).getString("rtmpstr", ""))) {
			return true;
		}
		return false;
	}

	public static boolean isPausing() {
		if (cameraView != null) {
			return cameraView.isPaused();
		}
		return false;
	}

	@Deprecated
	public static boolean isPasuing() {
		return isPausing();
	}

	public static void doUploadpic(final String path) {
		// Requests an upload path for the current liveId and handles the reply on the main looper.
		// With code 200 the file is posted on the pool, using the liveId current when that task
		// runs, and deleted once the post returns a non-empty response.
		LiveUtils.getuploadpath(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			public void onSuccess(String response) {
				try {
					JSONObject result = new JSONObject(response);
					if (result != null && result.getInt("code") == 200) {
						final String uploadPath = result.getJSONObject("data").getString("path");
						ThreadPoolUtils.execute(new Runnable() {
							@Override
							public void run() {
								if (!TextUtils.isEmpty(LiveUtils.postFile(uploadPath, path, liveId))) {
									new File(path).delete();
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, liveId);
	}

	public static void getLivingUid(AsyncHttpResponseHandler finish, String uid) {
		LiveUtils.getUserinfo(finish, uid);
	}

	static void dispatchStatus(final int millSecond, final int status) {
		// There is no null check, so the view must exist. Status is delivered on the view thread
		// through the same filter as broadcast status.
		cameraView.post(new Runnable() {
			@Override
			public void run() {
				recorderListener.onRecordStatus(appContext, millSecond, status);
			}
		});
	}

	/**
	 * 开启低分辨率
	 *
	 * @param enable
	 */
	public static boolean enableDeviceLowBeautify(boolean enable) {
		// Acts only when beautify is supported and enabled. The flag is stored before the
		// recording check, so a refused switch during recording still changes the stored setting.
		// The preview restarts only on an idle CameraPreview.
		if (supportsBeautify() && getSharedConfig().isEnableBeautify()) {
			getSharedConfig().setEnableLowBeautify(enable);
			if (cameraView == null) {
				return true;
			} else {
				if (cameraView instanceof CameraPreview) {
					if (!cameraView.isRecording()) {
						((CameraPreview) cameraView).restartPreview();
						return true;
					} else {
						LogUtil.e("setDeviceLevel", "直播中,无法切换分辨率");
					}
				}
			}
		}
		return false;
	}

	static boolean setLowPreview(boolean lowResolution) {
		// The flag is stored unconditionally. With no view it returns true, and the preview
		// reopens only on an idle CameraPreview.
		getSharedConfig().setEnableLowPreview(lowResolution);
		if (cameraView == null) {
			return true;
		} else {
			if (cameraView instanceof CameraPreview) {
				if (!cameraView.isRecording()) {
					((CameraPreview) cameraView).reopenPreview();
					return true;
				} else {
					LogUtil.e("enableDeviceLowPreview", "录制中,无法切换分辨率");
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * 美化是否开启低分辨率
	 *
	 * @return 是否开启
	 */
	public static boolean isDeviceLowBeautifyEnabled() {
		return getSharedConfig().isEnableLowBeautify();
	}

	private static int beautifyLevel = 3;

	/**
	 * 设置美化级别 1-5之间
	 *
	 * @param level
	 */
	public static void setBeautifyLevel(int level) {
		if (isSupportBeautify()) {
			// Clamped to 1..5, so 0 becomes 1 and 9 becomes 5. The value is ignored when beautify
			// is unsupported.
			beautifyLevel = Math.min(5, Math.max(1, level));
		}
	}

	public static int getBeautifyLevel() {
		return beautifyLevel;
	}

	public static boolean enableCustomData() {
		return supportsBeautify();
	}

	private static boolean supportsBeautify() {
		// With a view this depends on its type. Without one it uses the same check that
		// createCameraView uses to choose CameraPreview.
		if (cameraView != null) {
			return cameraView instanceof CameraPreview;
		} else {
			return CoreUtils.hasJELLY_BEAN_MR2();
		}
	}

	public static void setCustomData(ICustomData data) {
		if (enableCustomData()) {
			if (cameraView != null) {
				cameraView.setCustomData(data);
			}
		} else {
			LogUtil.e("设置自定义推流", "当前版本不支持该功能,请在android4.3以上的设备中使用该功能");
		}
	}

	/**
	 * 是否支持人脸检测
	 *
	 * @return 是否人脸
	 */
	public static boolean enableFaceShow() {
		// True only for a CameraPreview whose face detection is active.
		if (cameraView != null) {
			if (cameraView instanceof CameraPreview) {
				return cameraView.isFaceDetectionActive();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static void reloadFlash(String flash) {
		// Face detection is started if it is not already on, and then the resource path is set.
		// Both steps are skipped unless enableFaceShow is true.
		if (RecorderManager.enableFaceShow()) {
			if (cameraView != null && !cameraView.isFaceDetectionOn()) {
				cameraView.startFaceDetection();
			}
			FlashResource.setPath(flash);
		}
	}

	public static boolean isSupportFaceUnity() {
		if (cameraView != null && cameraView instanceof CameraPreview) {
			return true;
		}
		return CoreUtils.hasJELLY_BEAN_MR2();
	}

	public static boolean isFacing() {
		if (enableFaceShow()) {
			return cameraView.isFaceDetectionOn();
		}
		return false;
	}

	/**
	 * 开启人脸检测
	 *
	 * @param enable 是否开启
	 * @return 是否开启成功
	 */
	public static boolean enableFacing(boolean enable) {
		if (enableFaceShow()) {
			if (enable) {
				return cameraView.startFaceDetection();
			} else {
				return cameraView.stopFaceDetection();
			}
		}
		return false;
	}

	public static int getOutOrientation() {
		// Returns -1 without a view.
		if (cameraView != null) {
			return cameraView.getOutputRotation();
		} else {
			return -1;
		}
	}

	public static int getDisplayRotation(Context context) {
		if (cameraView != null) {
			return cameraView.getLastDisplayRotation();
		} else {
			// Without a view, the rotation is read from the display through the static helper.
			return CameraCoderBaseView.getDisplayRotation(context);
		}
	}

	/**
	 * 获取直播宽和高
	 *
	 * @return 宽和高
	 */
	public static int[] getOutSize() {
		if (cameraView != null) {
			return cameraView.getDefaultSize();
		}
		return null;
	}

	public static String getAudioPathDeflaut() {
		// Together with getSpeedDeflaut, these are the defaults passed by the two-argument
		// startLive.
		return "";
	}

	public static double getSpeedDeflaut() {
		return 1;
	}

	private static AudioPlayer audioPlayer;

	static void bindAudioPlayer(AudioPlayer audioPlayer) {
		// The player is always stored, but the view is told only when both the player and the view
		// exist.
		RecorderManager.audioPlayer = audioPlayer;
		if (RecorderManager.audioPlayer != null) {
			if (cameraView != null) {
				cameraView.bindAudioPlayer();
			}
		}
	}

	static AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	private static boolean mixAudio = false;

    public static void enableMixAudio(boolean enable) {
        mixAudio = enable;
        if (cameraView != null) {
            cameraView.setMixAudio(mixAudio);
        }
    }

	public static boolean isEnableMixAudio() {
		return mixAudio;
	}

	private static int mixFactor = 50;

    public static void setMixFactor(int factor) {
        // Ignored unless mixing is on. The factor is clamped to 0..100, so 150 becomes 100.
        if (mixAudio) {
            mixFactor = Math.min(100, Math.max(0, factor));
            if (cameraView != null) {
                cameraView.setVolume(mixFactor);
            }
        }
    }

	public static int getMixFactor() {
		return mixFactor;
	}

	private static IRecorderPreivewCallBack previewCallBack;
	private static IRecorderTextureCallBack textureCallBack;

	static IRecorderTextureCallBack getTextureCallBack() {
		return textureCallBack;
	}

	static IRecorderPreivewCallBack getPreviewCallBack() {
		return previewCallBack;
	}

	/**
	 * 设置视频回调处理器
	 *
	 * @param callback
	 */
	public static void setPreviewCallBack(IRecorderPreivewCallBack callback) {
		RecorderManager.previewCallBack = callback;
	}

	public static void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
		RecorderManager.textureCallBack = textureCallBack;
	}

	public static void enableFaceUnity(boolean enable) {
		faceUnity = enable;
	}

	public static int apiRDVideoEncypt(String szFile) {
		return Recorder.apiRDVideoEncypt(szFile);
	}

	public static int apiIsRDEncyptVideo(String szFile) {
		return Recorder.apiIsRDEncyptVideo(szFile);
	}

	/**
	 * recordType 2 is a local recording result and recordType 1 a push result. Both are handled on
	 * the view's thread with the application context.
	 */
	static void dispatchEvent(final int recordType, final int result, final String info) {
		// Events are dropped when no callback or view is set, and recordType values other than 1
		// and 2 are ignored.
		if (callBack != null && cameraView != null) {
			cameraView.post(new Runnable() {
				@Override
				public void run() {
					// 2:本地录制 1:直播推流
					if (recordType == 2) {
						recorderListener.onRecordStarted(appContext, result, info);
					} else if (recordType == 1) {
						recorderListener.onLiveStarted(appContext, result, info);
					}
				}
			});
		}
	}

    static boolean orientationEnabled = true;

    public static void enableOrientation(boolean enabled) {
        orientationEnabled = enabled;
    }
}
