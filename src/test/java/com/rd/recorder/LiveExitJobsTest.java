/*
 * Tests the live-push and exit paths of RecorderManager and RecorderCore under Robolectric. A
 * RecorderHost records each callback as a string event, and ShadowRecorderKernel and
 * ShadowCameraDevice expose what reached the kernel and the camera. Each test brings the host up
 * with start() and waits for onPrepared before acting. It then asserts on events, shadow state and
 * the "livingConfig" shared preferences, which saved() fills to stand for an earlier run's saved
 * live. tearDown resets the static anchor and reconnection timeout so one test's settings do not
 * carry into the next, and exits the host unless the test already did so and nulled h.
 */
package com.rd.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;

import com.rd.recorder.api.RecorderCore;
import com.rd.shadows.ShadowCameraDevice;
import com.rd.shadows.ShadowRecorderKernel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LiveExitJobsTest {
	/**
	 * Gives each test a fresh root for the host's folders and recorded files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The running host; tests that exit it themselves set it to null so tearDown does not exit it
	 * a second time.
	 */
	private RecorderHost h;

	/**
	 * Minimal overlay builder with a blank View, registered in exitReleasesEverything so onExit
	 * has an overlay to release.
	 */
	public static class Osd extends OSDBuilder {
		public Osd(Context context) {
			super(context);
		}

		@Override
		protected View getOSDView(Context context) {
			return new View(context);
		}

		@Override
		protected void onRefreshOSDView(View view) {
		}

		@Override
		protected void cleanUp() {
		}
	}

	private void start() throws Exception {
		// With true the host comes up already preparing, so the first step is waiting for
		// "onPrepared 1".
		h = RecorderHost.start(tmp.getRoot(), true);
		await("onPrepared 1");
	}

	/**
	 * Waits until some event starts with prefix. Because the prefix can carry the result code,
	 * "onPrepared 1" is not met by a failing onPrepared.
	 */
	private void await(String prefix) {
		h.until(prefix, () -> h.last(prefix) != null);
	}

	/** The state a previous run left with onSaveInstanceState. */
	private static void saved(Context ctx, String liveId, String url) {
		// Writes the live id and push url under the keys onSaveInstanceState uses; commit() writes
		// at once, so the next isLivePausing or onRestoreInstanceState call sees them.
		ctx.getSharedPreferences("livingConfig", 0).edit().putString("liveidstr", liveId)
				.putString("rtmpstr", url).commit();
	}

	@After
	public void tearDown() {
		// These settings are static and outlive a test, so the anchor is cleared and the timeout
		// put back to 30 seconds.
		RecorderManager.registerAnchor(null);
		RecorderManager.setReconnectionTimeOut(30);
		if (h != null) {
			h.exit();
		}
	}

	/** The licence refuses both live forms; a saved push is restored, pushed and stopped. */
	@Test
	public void liveRefusedThenSavedPushRestoredAndStopped() throws Exception {
		start();
		Context ctx = h.activity;
		// Url form, uid form and an empty id: the first two are each refused with onRecordFailed
		// -1, and the empty one adds no event at all.
		RecorderManager.startLive("rtmp://localhost/live/a", "t");
		RecorderManager.startLive("uid42", "t");
		RecorderManager.startLive("", "t");
		h.idle(300);
		assertEquals("[onPrepared 1 打开预览成功, onRecordFailed -1 Url直播功能未开通,请联系我们, "
				+ "onRecordFailed -1 Uid直播功能未开通,请联系我们]", h.events.toString());
		// No start string means neither refused call reached the kernel.
		assertNull(ShadowRecorderKernel.getLatest().getStartString());

		saved(ctx, "L1", "rtmp://localhost/live/a");
		assertTrue(RecorderManager.isLivePausing(ctx));
		// Returns true because a saved push exists, and restarts pushing to the saved url.
		assertTrue(RecorderManager.onRestoreInstanceState(ctx));
		await("onReconnection");
		// A restored push reports success as onReconnection with code 3, not as onRecordBegin.
		assertEquals("onReconnection 3 重连成功!", h.last("onReconnection"));
		ShadowRecorderKernel k = ShadowRecorderKernel.getLatest();
		assertTrue(k.isOpen());
		assertEquals("rtmp://localhost/live/a", k.getOutput());
		// Once restored, the saved state no longer counts as pausing, and the saved id becomes the
		// current live id.
		assertFalse(RecorderManager.isLivePausing(ctx));
		assertEquals("L1", RecorderManager.getLiveId());

		// Saving while pushing writes the url back, which is what a later restore would read.
		RecorderManager.onSaveInstanceState(ctx);
		assertEquals("rtmp://localhost/live/a",
				ctx.getSharedPreferences("livingConfig", 0).getString("rtmpstr", ""));
		// Stopping ends the live: the kernel closes, nothing is left to restore, and the log shows
		// setLiveEnd for L1.
		RecorderManager.stopRecord();
		await("onRecordEnd 1");
		assertFalse(k.isOpen());
		assertFalse(RecorderManager.isLivePausing(ctx));
		assertFalse(RecorderManager.onRestoreInstanceState(ctx));
		assertTrue(h.log().contains("LiveUtils.setLiveEnd:L1"));
	}

	/** Live rules: a failed push repushes while the anchor allows, until the timeout in seconds. */
	@Test
	public void pushFailureFollowsReconnectRules() throws Exception {
		start();
		Context ctx = h.activity;
		AtomicInteger asked = new AtomicInteger();
		AtomicBoolean allow = new AtomicBoolean(true);
		// incrementAndGet() > 0 is always true, so the anchor counts each question and answers
		// with allow.
		RecorderManager.registerAnchor(() -> asked.incrementAndGet() > 0 && allow.get());
		// A one-second timeout keeps the failure case short; the timeout message quotes that same
		// number of seconds.
		RecorderManager.setReconnectionTimeOut(1);
		// A url with no host, which this push does not connect to, so reconnection runs until the
		// 1 s timeout reports -23.
		saved(ctx, "L2", "rtmp:///live/a");
		assertTrue(RecorderManager.onRestoreInstanceState(ctx));
		await("onReconnection -23");
		assertEquals("onReconnection -23 重连超时,1秒依然未连接成功!", h.last("onReconnection"));
		assertFalse(ShadowRecorderKernel.getLatest().isOpen());
		assertTrue(h.log().contains("LiveUtils.setLiveEnd:L2"));
		// The timeout ends the live as a stop does: kernel closed, setLiveEnd logged, live id
		// cleared.
		assertEquals("", RecorderManager.getLiveId());

		// An anchor that refuses stops the repush: asked once, nothing more happens.
		allow.set(false);
		// Event count before the refused attempt, so any added event would show.
		int before = h.events.size();
		asked.set(0);
		saved(ctx, "L3", "rtmp:///live/a");
		RecorderManager.onRestoreInstanceState(ctx);
		h.until("anchor asked", () -> asked.get() > 0);
		// Idles past the 1 s timeout, so a repush or timeout, had one run, would have been
		// recorded.
		h.idle(1500);
		assertEquals(1, asked.get());
		assertEquals(before, h.events.size());

		// Without a network the push is refused before the kernel and reported at once.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		saved(ctx, "L4", "rtmp://localhost/live/a");
		RecorderManager.onRestoreInstanceState(ctx);
		await("onRecordBegin");
		// The offline refusal arrives as onRecordBegin with -6, not as a reconnection event.
		assertEquals("onRecordBegin -6 网络断开,直播已中断!", h.last("onRecordBegin"));
	}

	/** The kernel's codes for a recorded file before and after encryption, and for no file. */
	@Test
	public void encryptRecordedFile() throws Exception {
		start();
		String path = new File(tmp.getRoot(), "a.mp4").getPath();
		// Before the file exists, both the encrypt and the check calls return -1.
		assertEquals(-1, RecorderCore.apiRDVideoEncypt(path));
		assertEquals(-1, RecorderCore.apiIsRDEncyptVideo(path));
		RecorderCore.startRecord(path);
		await("onRecordBegin 1");
		// Lets some frames reach the file before stopping.
		h.idle(300);
		RecorderCore.stopRecord();
		await("onRecordEnd 1");
		// Observed codes: a fresh recording checks as 0; the first encrypt returns 0; it then
		// checks as 1; encrypting again returns 1.
		assertEquals(0, RecorderCore.apiIsRDEncyptVideo(path));
		assertEquals(0, RecorderCore.apiRDVideoEncypt(path));
		assertEquals(1, RecorderCore.apiIsRDEncyptVideo(path));
		assertEquals(1, RecorderCore.apiRDVideoEncypt(path));
	}

	/** Exit releases camera, receiver, overlay, sticker and live; later calls are harmless. */
	@Test
	public void exitReleasesEverything() throws Exception {
		start();
		Context ctx = h.activity;
		// The container's only child is the preview view; its camera is kept to check its release
		// after exit.
		CameraCoderBaseView view = (CameraCoderBaseView) h.container.getChildAt(0);
		Camera camera = view.camera;
		// Overlay, face detection, a sticker folder and a restored push give onExit one of each
		// resource to release.
		RecorderCore.registerOSDBuilder(Osd.class);
		assertTrue(RecorderManager.enableFacing(true));
		RecorderManager.reloadFlash(tmp.newFolder("sticker").getPath());
		saved(ctx, "L5", "rtmp://localhost/live/a");
		RecorderManager.onRestoreInstanceState(ctx);
		await("onReconnection 3");
		ShadowRecorderKernel k = ShadowRecorderKernel.getLatest();
		assertTrue(k.isOpen());
		// The sticker has loaded once FlashResource reports a timer.
		h.until("sticker timer", () -> FlashResource.getTimer(null) != null);
		RecorderCore.unRegisterReceiver();
		// After unRegisterReceiver no receiver is left registered on the application.
		assertTrue(shadowOf(h.activity.getApplication()).getRegisteredReceivers().isEmpty());

		RecorderCore.onExit(ctx);
		h.idle(200);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(k.isOpen());
		assertEquals(0, h.container.getChildCount());
		assertFalse(RecorderCore.isRegistedOsd());
		assertNull(FlashResource.getTimer(null));
		assertEquals("", RecorderManager.getLiveId());
		assertFalse(RecorderManager.isLivePausing(ctx));
		assertTrue(h.log().contains("LiveUtils.setLiveEnd:L5"));
		assertFalse(RecorderCore.isRecording());
		assertFalse(RecorderCore.getFlashMode());
		// Calls after exit must not throw: a stop with nothing recording and a second onExit.
		RecorderCore.stopRecord();
		RecorderCore.onExit(ctx);
		// onExit already tore the host down, so tearDown must skip it.
		h = null;
	}

	/**
	 * Below API 18 onPrepare picks CameraRecordView: SurfaceView preview, NV21 frames, JPEG shot;
	 * shots that race its encode thread, and a camera that fails to start.
	 */
	@Test
	public void oldDeviceViewRecordsNv21AndShoots() throws Exception {
		// Kept so the finally block can restore SDK_INT; otherwise later tests in this runner
		// would see 17.
		int sdk = Build.VERSION.SDK_INT;
		// Below API 18, onPrepare builds a CameraRecordView instead of the GL preview.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		try {
			start();
			CameraRecordView view = (CameraRecordView) h.container.getChildAt(0);
			SurfaceView surface = (SurfaceView) view.getChildAt(0);
			// The camera previews straight into the SurfaceView's holder.
			assertSame(surface.getHolder(), shadowOf(view.camera).getPreviewDisplay());
			String path = new File(tmp.getRoot(), "b.mp4").getPath();
			RecorderCore.startRecord(path);
			await("onRecordBegin 1");
			h.until("NV21 frames", () -> ShadowRecorderKernel.getLatest().getVideoFrames() > 3);
			File shot = new File(tmp.getRoot(), "s.jpg");
			RecorderCore.screenshot(false, shot.getPath(), 240, 320, 90);
			await("onScreenShot");
			assertEquals("onScreenShot 1 " + shot.getPath(), h.last("onScreenShot"));
			byte[] jpeg = Files.readAllBytes(shot.toPath());
			assertEquals((byte) 0xFF, jpeg[0]);
			assertEquals((byte) 0xD8, jpeg[1]);
			RecorderCore.stopRecord();
			await("onRecordEnd 1");
			String file = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
			// 17 is ImageFormat.NV21, and 460800 bytes is one 640x480 NV21 frame: 640 × 480 × 3 /
			// 2.
			assertTrue(file.contains("colorFormat=17"));
			assertTrue(file.contains("bytes=460800"));

			String[] shots = {new File(tmp.getRoot(), "t.jpg").getPath(), new File(tmp.getRoot(), "u.jpg").getPath(),
					new File(tmp.getRoot(), "v.jpg").getPath()};
			// Holding the shot settings keeps a started encode thread from marking the view busy.
			synchronized (view.settings) {
				// While view.settings is held, an encode thread started by this shot cannot go on,
				// so the second shot arrives while encodeThread is set.
				RecorderCore.screenshot(false, shots[0], 240, 320, 90);
				h.until("encode thread", () -> ReflectionHelpers.getField(view, "encodeThread") != null);
				RecorderCore.screenshot(false, shots[0], 240, 320, 90); // must not start it again
			}
			// Releasing the lock lets the single encode finish and report code 1 for shots[0].
			await("onScreenShot 1 " + shots[0]);
			// The surface goes (and the camera with it) before the encode thread reads the camera.
			synchronized (view.settings) {
				RecorderCore.screenshot(false, shots[1], 240, 320, 90);
				h.until("encode thread", () -> ReflectionHelpers.getField(view, "encodeThread") != null);
				// Hiding the surface while the encode thread waits closes the camera before that
				// thread reads it.
				surface.setVisibility(View.GONE);
			}
			// Coming back, the camera opens but its preview fails: it is released, not dropped.
			ShadowCameraDevice.failNextStartPreview();
			surface.setVisibility(View.VISIBLE);
			h.idle(300);
			// After the failed startPreview the view holds no camera, and the shadow's latest
			// camera has been released.
			assertNull(view.camera);
			assertTrue(shadowOf(ShadowCameraDevice.getLatest()).isReleased());
			// Hiding and showing again reopens the camera, this time with a working preview.
			surface.setVisibility(View.GONE);
			surface.setVisibility(View.VISIBLE);
			h.until("camera", () -> view.camera != null);
			// The view was not left busy, so a new shot is taken.
			RecorderCore.screenshot(false, shots[2], 240, 320, 90);
			await("onScreenShot 1 " + shots[2]);
			h.exit();
			h = null;
		} finally {
			// Restores the real SDK level even when an assertion fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
