/*
 * Covers initialisation, preview start, permission checks, camera controls, filters, beauty and
 * orientation through RecorderCore and RecorderManager. Effects are observed through RecorderHost
 * events and the ShadowCameraDevice and ShadowGL2Renderer shadows. view() and cam() reread the
 * container's current child on each call, so after a switch or restart they return the new
 * camera's shadow. frames() waits on the renderer's draw count, and focusRequested() steps the
 * main looper one task at a time. tearDown puts the static orientation flag and beauty level back.
 */
package com.rd.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.util.CpuInfo;
import com.rd.shadows.ShadowCameraDevice;
import com.rd.shadows.ShadowGL2Renderer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Initialise, preview, camera controls, filters and beauty, run from RecorderCore. */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RecorderHost h;

	@After
	public void tearDown() {
		// Static settings outlive the test: orientation on again and beauty level back to 3.
		RecorderManager.enableOrientation(true);
		RecorderManager.setBeautifyLevel(3);
		if (h != null) {
			h.exit();
		}
	}

	private CameraCoderBaseView view() {
		return (CameraCoderBaseView) h.container.getChildAt(0);
	}

	private ShadowCameraDevice cam() {
		return (ShadowCameraDevice) Shadow.extract(view().camera);
	}

	/** Runs the looper until the renderer has drawn a few more frames. */
	private void frames() {
		ShadowGL2Renderer r = ShadowGL2Renderer.getLatest();
		// Three frames beyond the count at the time of the call.
		int n = r.getRenderCount() + 3;
		h.until("no frames rendered", () -> r.getRenderCount() >= n);
	}

	/** Runs main-looper tasks one by one until the camera is asked to autofocus (its answer clears the request). */
	private boolean focusRequested() {
		// Checks before each task because the camera's answer clears the request; gives up after
		// 200 tasks and returns false.
		for (int i = 0; i < 200; i++) {
			if (cam().hasRequestedAutoFocus()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return false;
	}

	@Test
	public void initialiseMakesFoldersAndNormalisesConfig() throws Exception {
		File dir = tmp.getRoot();
		// Creates the log and images folders under dir, each with a .nomedia file.
		RecorderCore.initilize(RuntimeEnvironment.getApplication(), dir.getAbsolutePath());
		RecorderCore.setEncoderConfig(new RecorderConfig().setVideoSize(720, 1280).setVideoFrameRate(60));
		assertTrue(new File(dir, "log/.nomedia").isFile());
		assertTrue(new File(dir, "images/.nomedia").isFile());
		assertTrue(CpuInfo.getCoreCount() > 0);
		PreviewParams v = RecorderManager.getSharedConfig().getVideoConfig();
		// The requested 60 fps is capped at 30; the 720x1280 portrait output uses a 1280x720
		// camera size.
		assertEquals(30, v.getFps());
		assertEquals(Arrays.asList(720, 1280, 1280, 720),
				Arrays.asList(v.getOutputWidth(), v.getOutputHeight(), v.getWidth(), v.getHeight()));

		// square output: 640x480 preview; fps under 30 kept; the app's flags kept
		RecorderCore.setEncoderConfig(new RecorderConfig().setVideoSize(480, 480).setVideoFrameRate(20)
				.setEnableFront(false).setEnableBeautify(false).setEnableFrontMirror(true));
		v = RecorderManager.getSharedConfig().getVideoConfig();
		// A 480x480 output takes a 640x480 camera size, and 20 fps stays 20.
		assertEquals(Arrays.asList(20, 480, 480, 640, 480),
				Arrays.asList(v.getFps(), v.getOutputWidth(), v.getOutputHeight(), v.getWidth(), v.getHeight()));
		RecorderConfig c = RecorderManager.getSharedConfig();
		assertFalse(c.isEnableFront());
		assertFalse(c.isEnableBeautify());
		assertTrue(c.isEnableFrontMirror());
		// Hardware encoding stays on though this config never set it.
		assertTrue(c.isEnableHW());

		// a copied config takes the beauty level along with the other settings
		RecorderConfigWrapper copy = new RecorderConfigWrapper();
		copy.copyFrom(new RecorderConfig().setBeauitifyLevel(5).setEnableLowBeautify(true));
		assertEquals(5, copy.getBeautifyLevel());
		assertTrue(copy.isEnableLowBeautify());
		// custom data given before any preview exists: nothing to hand it to, no crash
		RecorderManager.setCustomData(() -> null);
	}

	@Test
	public void previewOpensCameraAndReportsPrepared() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		assertEquals("onPrepared 1 打开预览成功", h.last("onPrepared"));
		// At this SDK level the container holds a CameraPreview.
		assertTrue(view() instanceof CameraPreview);
		Camera camera = view().camera;
		assertTrue(cam().isPreviewing());
		frames();
		assertTrue(cam().getFrameCount() > 0);
		// the SDK's log is written under <root>/log
		String[] logs = new File(tmp.getRoot(), "log").list();
		assertTrue(Arrays.toString(logs), logs != null && Arrays.toString(logs).contains(".log"));

		// a null container changes nothing
		RecorderCore.onPrepare(null, h);
		h.idle(200);
		assertEquals(1, h.container.getChildCount());
		assertSame(camera, view().camera);

		// Recycling removes the view and releases its camera.
		RecorderCore.recycleCameraView();
		assertEquals(0, h.container.getChildCount());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void missingPermissionsAreNamedInOrder() throws Exception {
		// false leaves the app without permissions, so every onPrepare here fails the permission
		// check.
		h = RecorderHost.start(tmp.getRoot(), false);
		RecorderCore.onPrepare(h.container, h);
		assertTrue(h.waitFor("onPermissionFailed", 1000));
		// Code -101; the message names storage, camera and audio in that order.
		assertEquals("onPermissionFailed -101 未获得存储、相机、录音权限，前往系统设置打开权限", h.last("onPermissionFailed"));
		// No view is added when permissions are missing.
		assertEquals(0, h.container.getChildCount());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		RecorderCore.onPrepare(h.container, h);
		// With the camera granted, only storage and audio remain, still in that order.
		assertEquals("onPermissionFailed -101 未获得存储、录音权限，前往系统设置打开权限", h.last("onPermissionFailed"));
	}

	@Test
	public void cameraControls() throws Exception {
		// Records each camera handed to the zoom handler.
		List<Camera> zoomCameras = new ArrayList<>();
		h = RecorderHost.start(tmp.getRoot(), true);
		assertTrue(RecorderCore.isFaceFront());
		RecorderCore.setCameraZoomHandler(new ICameraZoomHandler() {
			public void setMainCamera(Camera camera) {
				zoomCameras.add(camera);
			}

			public void initializeZoom() {
			}

			public void setZoomState(int state) {
			}

			public int getZoomValue() {
				return 7;
			}
		});

		frames();
		// The renderer's count is read after a short pause and then polled with sleeps rather than
		// looper steps.
		Thread.sleep(100);
		int drawn = ShadowGL2Renderer.getLatest().getRenderCount();
		RecorderCore.switchCamera();
		assertFalse(RecorderCore.isFaceFront());
		// The switch hands the new camera to the handler exactly once, and its zoom is set to the
		// handler's value, 7.
		assertEquals(Arrays.asList(view().camera), zoomCameras);
		assertEquals(7, view().camera.getParameters().getZoom());
		// the first frame of the new camera configures the renderer, the second is drawn
		while (cam().getFrameCount() < 2) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		for (int i = 0; i < 100 && ShadowGL2Renderer.getLatest().getRenderCount() == drawn; i++) {
			Thread.sleep(10);
		}
		assertTrue(ShadowGL2Renderer.getLatest().getRenderCount() > drawn);
		int before = cam().getFrameCount();
		frames();
		assertTrue(cam().isPreviewing() && cam().getFrameCount() > before);

		// autofocus on the back camera, also for a point outside the view (the centre is used)
		RecorderCore.cameraAutoFocus();
		assertTrue(focusRequested());
		// A point far outside the view still triggers a focus request.
		RecorderManager.cameraFocus(-5, 100000);
		assertTrue(focusRequested());

		assertTrue(RecorderCore.setFlashMode(true));
		assertTrue(RecorderCore.getFlashMode());
		// Flash on sets the camera's flash mode to "torch".
		assertEquals("torch", view().camera.getParameters().getFlashMode());

		int out = RecorderManager.getOutOrientation();
		RecorderCore.setOrientation(90);
		// The output orientation turns by 90 modulo 360: 0 becomes 90, 270 becomes 0.
		assertEquals((out + 90) % 360, RecorderManager.getOutOrientation());
	}

	@Test
	public void failedSwitchOrRestartCanBeTriedAgain() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		// The next startPreview fails, so the switch returns false and leaves no camera; a second
		// switch succeeds.
		ShadowCameraDevice.failNextStartPreview();
		assertFalse(RecorderCore.switchCamera());
		assertNull(view().camera);
		assertTrue(RecorderCore.switchCamera());
		assertTrue(cam().isPreviewing());
		frames();

		ShadowCameraDevice.failNextStartPreview();
		// The restart this call causes fails and is reported as onCamera -2; repeating the same
		// call restarts the preview.
		RecorderManager.enableDeviceLowBeautify(true);
		assertFalse(cam().isPreviewing());
		assertTrue(h.waitFor("onCamera -2 startPreview failed", 1000));
		RecorderManager.enableDeviceLowBeautify(true);
		assertTrue(cam().isPreviewing());
		frames();

		ShadowCameraDevice.failNextStartPreview();
		// The same retry rule holds for the preview restart setLowPreview causes.
		RecorderManager.setLowPreview(false);
		assertFalse(cam().isPreviewing());
		RecorderManager.setLowPreview(false);
		assertTrue(cam().isPreviewing());
	}

	@Test
	public void filtersAndBeauty() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		ShadowGL2Renderer r = ShadowGL2Renderer.getLatest();
		// Five effects, named "0" to "4".
		assertEquals(Arrays.asList("0", "1", "2", "3", "4"), RecorderCore.getSupportedColorEffects());
		assertTrue(RecorderCore.isSupportBeautify());
		assertTrue(RecorderCore.isBeautifyEnabled());

		RecorderCore.setColorEffect("2");
		frames();
		// With beauty on, a second id follows the effect's id; with beauty off, only the effect's
		// id remains.
		assertArrayEquals(new int[]{2, 65538}, r.getLastFilterIds());
		RecorderCore.enableBeautify(false);
		assertFalse(RecorderCore.isBeautifyEnabled());
		frames();
		assertArrayEquals(new int[]{2}, r.getLastFilterIds());
		RecorderCore.setColorEffect("warm");
		frames();
		// A name not in the supported list falls back to id 0.
		assertArrayEquals(new int[]{0}, r.getLastFilterIds());
		// the three-argument form: both ids reach the renderer with the ratio
		RecorderCore.setColorEffect("1", "3", 0.5);
		frames();
		assertArrayEquals(new int[]{1}, r.getLastFilterIds());
		assertArrayEquals(new int[]{3}, r.getLastExtraTextures());
		assertEquals(0.5, r.getLastCustomRatio(), 0);

		RecorderManager.setBeautifyLevel(9);
		frames();
		// Levels are held to 1..5: 9 becomes 5 and 0 becomes 1.
		assertEquals(5, r.getLastBeautifyLevel());
		RecorderManager.setBeautifyLevel(0);
		assertEquals(1, RecorderManager.getBeautifyLevel());

		RecorderCore.enableBeautify(true);
		assertTrue(RecorderManager.enableDeviceLowBeautify(true));
		frames();
		Camera.Size s = view().camera.getParameters().getPreviewSize();
		// Device low beauty drops the preview to 640x480.
		assertEquals(Arrays.asList(640, 480), Arrays.asList(s.width, s.height));
	}

	@Test
	public void recordingKeepsOrientationAndPreviewSize() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		RecorderCore.startRecord(new File(tmp.getRoot(), "a.mp4").getPath());
		assertTrue(h.waitFor("onRecordBegin", 3000));
		int out = RecorderManager.getOutOrientation();
		RecorderCore.setOrientation(90);
		// While recording, setOrientation leaves the output orientation unchanged.
		assertEquals(out, RecorderManager.getOutOrientation());
		// Low beauty is refused while recording, so the preview stays 1280x720.
		assertFalse(RecorderManager.enableDeviceLowBeautify(true));
		Camera.Size s = view().camera.getParameters().getPreviewSize();
		assertEquals(Arrays.asList(1280, 720), Arrays.asList(s.width, s.height));
		RecorderCore.stopRecord();
		assertTrue(h.waitFor("onRecordEnd", 3000));
	}

	@Test
	public void unnableOrientationLeavesTheSensorAlone() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), false);
		// Permissions are granted before the explicit onPrepare.
		RecorderHost.grantAll();
		SensorManager sm = (SensorManager) h.activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Called before onPrepare, so this preview registers no accelerometer listener even once
		// its window is visible.
		RecorderCore.UnnableOrientation();
		RecorderCore.onPrepare(h.container, h);
		assertTrue(h.waitFor("onPrepared", 3000));
		// The check follows a visible dispatch, so the missing listener is not due to the window
		// never being shown.
		h.container.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertTrue(shadowOf(sm).getListeners().isEmpty());

		RecorderCore.recycleCameraView();
		// After a recycle, re-enabling orientation and preparing again registers a listener.
		RecorderManager.enableOrientation(true);
		RecorderCore.onPrepare(h.container, h);
		h.idle(500);
		h.container.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertFalse(shadowOf(sm).getListeners().isEmpty());
	}
}
