/*
 * Exercises the overlay, preview and texture frame callbacks, face detection and stickers through
 * RecorderCore and RecorderManager. Results are read from ShadowRecorderKernel, ShadowGL2Renderer
 * and ShadowCameraDevice. MyOsd records in static fields the rect for its next instance and the
 * last instance made, so a test can reach a builder the SDK built from its class; tearDown clears
 * both. Overlay checks first call settle(), because the overlay attaches only after the renderer's
 * first frame and a later re-attach.
 */
package com.rd.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.shadows.ShadowCameraDevice;
import com.rd.shadows.ShadowGL2Renderer;
import com.rd.shadows.ShadowRecorderKernel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Overlay, frame callbacks, face detection and stickers, run from RecorderCore / RecorderManager. */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RecorderHost h;

	/** An app's overlay: a TextView, placed by the rect or gravity set in its constructor. */
	public static class MyOsd extends OSDBuilder {
		/**
		 * When set, each new MyOsd is placed by this rect, given as fractions of the preview; when
		 * null it goes to the top right.
		 */
		static RectF rect;
		/**
		 * Set in each constructor, so a test reaches the instance the SDK created from the class.
		 */
		static MyOsd last;
		TextView view;
		/**
		 * Counts onRefreshOSDView calls, used to measure the refresh rate while recording.
		 */
		int refreshes;
		/**
		 * Counts cleanUp calls, showing which builders the SDK cleans up.
		 */
		int cleanUps;

		public MyOsd(Context context) {
			super(context);
			last = this;
			if (rect != null) {
				setOSDRect(rect, rect);
			} else {
				setOSDGravity(Gravity.TOP | Gravity.RIGHT);
			}
		}

		@Override
		protected View getOSDView(Context context) {
			view = new TextView(context);
			view.setText("REC watermark");
			return view;
		}

		@Override
		protected void onRefreshOSDView(View v) {
			refreshes++;
		}

		@Override
		protected void cleanUp() {
			cleanUps++;
		}
	}

	/** No (Context) constructor: cannot be made by the SDK. */
	public static class NoContextOsd extends MyOsd {
		/**
		 * The only constructor takes an extra int, so no (Context) constructor exists for the SDK
		 * to call.
		 */
		public NoContextOsd(Context context, int unused) {
			super(context);
		}
	}

	@After
	public void tearDown() {
		// Static fields outlive the test, so the next test starts with the gravity placement and
		// no last instance.
		MyOsd.rect = null;
		MyOsd.last = null;
		if (h != null) {
			h.exit();
		}
	}

	/** Waits until the renderer draws, past the paused first frame that re-attaches the overlay 300 ms later. */
	private void settle() {
		h.until("first frame", () -> ShadowGL2Renderer.getLatest().getRenderCount() > 0);
		// 400 ms covers the 300 ms delay before the overlay is re-attached.
		h.idle(400);
	}

	private View layoutOf(MyOsd osd) {
		// The builder's view sits in a layout the SDK adds; that layout's own parent is the
		// preview.
		return (View) osd.view.getParent();
	}

	@Test
	public void overlayShownAndHandedToRecorder() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		settle();
		assertFalse(RecorderCore.isOsded() || RecorderCore.isRegistedOsd());
		RecorderCore.registerOSDBuilder(MyOsd.class);
		h.idle(100);
		MyOsd osd = MyOsd.last;
		assertTrue(RecorderCore.isOsded() && RecorderCore.isRegistedOsd());
		View preview = (View) layoutOf(osd).getParent();
		assertSame(preview.getParent(), h.container);
		// gravity TOP|RIGHT: top right corner of the preview
		assertEquals(0, layoutOf(osd).getTop());
		assertEquals(preview.getWidth(), layoutOf(osd).getRight());

		ShadowRecorderKernel k = ShadowRecorderKernel.getLatest();
		h.idle(300);
		// Nothing reaches the kernel before recording starts.
		assertNull(k.getOsd());
		RecorderCore.startRecord(new File(tmp.getRoot(), "a.mp4").getPath());
		assertTrue(h.waitFor("onRecordBegin", 3000));
		int before = osd.refreshes;
		h.idle(1000);
		// About ten refreshes during one second of recording, within one either way.
		assertEquals(10, osd.refreshes - before, 1);
		Bitmap bmp = k.getOsd();
		assertNotNull(bmp);
		// gravity: the 720x1280 frame is drawn at 320 dpi, twice this 160 dpi screen, padded up to a multiple of 4
		assertEquals(2 * osd.view.getWidth() + 4 - 2 * osd.view.getWidth() % 4, bmp.getWidth());
		assertEquals(2 * osd.view.getHeight() + 4 - 2 * osd.view.getHeight() % 4, bmp.getHeight());
		// The kernel's record line carries the overlay size as osd=WxH.
		assertTrue(k.getRecords().toString().contains(" osd=" + bmp.getWidth() + "x"));
		osd.setOSDVisible(View.INVISIBLE);
		// setOSDVisible sets the visibility of the builder's own view.
		assertEquals(View.INVISIBLE, osd.view.getVisibility());
		RecorderCore.stopRecord();
		assertTrue(h.waitFor("onRecordEnd", 3000));

		// a new registration replaces (and cleans up) the SDK-made builder; the rect places it
		MyOsd.rect = new RectF(0.1f, 0.05f, 0.6f, 0.15f);
		RecorderCore.registerOSDBuilder(MyOsd.class);
		h.idle(100);
		// The replaced builder was cleaned up once, and its layout was taken off the preview.
		assertEquals(1, osd.cleanUps);
		assertNull(osd.view.getParent().getParent());
		View box = layoutOf(MyOsd.last);
		// Rect fractions become preview pixels by truncation, e.g. left = (int) (width × 0.1).
		assertEquals((int) (preview.getWidth() * 0.1f), box.getLeft());
		assertEquals((int) (preview.getHeight() * 0.05f), box.getTop());
		assertEquals((int) (preview.getWidth() * 0.6f) - (int) (preview.getWidth() * 0.1f), box.getWidth());
		// recorded on the 720x1280 frame at the same place and size: 360x128 at 72,64
		h.events.clear();
		RecorderCore.startRecord(new File(tmp.getRoot(), "b.mp4").getPath());
		assertTrue(h.waitFor("onRecordBegin", 3000));
		h.idle(300);
		List<String> records = k.getRecords();
		Matcher m = Pattern.compile(" osd=(\\d+)x(\\d+)@(\\d+),(\\d+)").matcher(records.get(records.size() - 1));
		assertTrue(records.toString(), m.find());
		// On the 720x1280 frame: width (0.6 − 0.1) × 720 = 360, height (0.15 − 0.05) × 1280 = 128,
		// left 0.1 × 720 = 72, top 0.05 × 1280 = 64; each may be off by one.
		int[] expected = {360, 128, 72, 64};
		for (int i = 0; i < 4; i++) {
			assertEquals(m.group(), expected[i], Integer.parseInt(m.group(i + 1)), 1);
		}
		RecorderCore.stopRecord();
		assertTrue(h.waitFor("onRecordEnd", 3000));

		// no (Context) constructor: no overlay, no crash
		MyOsd.last = null;
		RecorderCore.registerOSDBuilder(NoContextOsd.class);
		h.idle(300);
		// No instance was made, and the previous box was removed, yet a builder still counts as
		// registered.
		assertNull(MyOsd.last);
		assertNull(box.getParent());
		assertTrue(RecorderCore.isRegistedOsd());
	}

	@Test
	public void registeredInstanceIsNotCleanedUpBySdk() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		settle();
		// Built by the test, not the SDK, so the SDK must never call cleanUp on it, even on exit.
		MyOsd osd = new MyOsd(h.activity);
		RecorderCore.registerOSD(osd);
		h.idle(100);
		assertTrue(RecorderCore.isOsded());
		assertNotNull(layoutOf(osd).getParent());
		// Registering null unregisters; registering the same instance again re-attaches it.
		RecorderCore.registerOSD(null);
		h.idle(100);
		assertFalse(RecorderCore.isRegistedOsd());
		RecorderCore.registerOSD(osd);
		h.idle(100);
		assertNotNull(layoutOf(osd).getParent());
		h.exit();
		h = null;
		assertEquals(0, osd.cleanUps);
	}

	@Test
	public void frameCallbacks() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		h.idle(300);
		final int[] frame = new int[4];
		RecorderCore.setPreviewCallBack(new IRecorderPreivewCallBack() {
			@Override
			public void onPreviewFrame(byte[] data, int width, int height) {
				frame[0]++;
				frame[1] = data.length;
				frame[2] = width;
				frame[3] = height;
			}
		});
		h.idle(500);
		assertTrue(frame[0] >= 10);
		assertEquals(1280, frame[2]);
		assertEquals(720, frame[3]);
		// Frames arrive as 1280x720 with 1280 × 720 × 3 / 2 = 1382400 bytes each.
		assertEquals(1280 * 720 * 3 / 2, frame[1]);

		final int[] tex = new int[2];
		RecorderCore.setTextureCallBack(new IRecorderTextureCallBack() {
			@Override
			public int onDrawFrame(int textureId, float[] matrix, int x) {
				tex[0]++;
				tex[1] = textureId;
				// The returned id is what the renderer then draws, checked against
				// getLastRenderedTexture.
				return 4242;
			}
		});
		RecorderCore.enableFaceU(true);
		ShadowGL2Renderer gl = ShadowGL2Renderer.getLatest();
		h.until("texture callback", () -> tex[0] >= 3);
		// The callback is handed the renderer's output texture.
		assertEquals(gl.getOutputTexture(), tex[1]);
		assertEquals(4242, gl.getLastRenderedTexture());
	}

	private File sticker() throws Exception {
		// A folder with item "cap" holding two blank 40x20 PNG frames, and a params.json
		// describing that two-frame item at 100 ms a frame.
		File dir = tmp.newFolder();
		File item = new File(dir, "cap");
		assertTrue(item.mkdirs());
		for (int i = 0; i < 2; i++) {
			ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", new File(item, "cap_" + i + ".png"));
		}
		Files.write(new File(dir, "params.json").toPath(), ("{\"frameDuration\":100,\"itemList\":[{\"name\":\"cap\","
				+ "\"frames\":2,\"align\":5,\"width\":390,\"height\":195}]}").getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	@Test
	public void faceDetectionAndStickers() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		h.idle(100);
		// Read from the SDK's static field to reach the view's camera.
		CameraCoderBaseView view = ReflectionHelpers.getStaticField(RecorderManager.class, "cameraView");
		ShadowCameraDevice cam = Shadow.extract(view.camera);
		// on already (started with the preview): stays on; false stops, true starts again
		assertTrue(RecorderManager.enableFacing(true));
		assertTrue(RecorderManager.isFacing() && cam.isFaceDetectionRunning());
		RecorderManager.enableFacing(false);
		assertFalse(RecorderManager.isFacing() || cam.isFaceDetectionRunning());
		assertTrue(RecorderManager.enableFacing(true));
		assertTrue(RecorderManager.isFacing() && cam.isFaceDetectionRunning());
		ShadowGL2Renderer gl = ShadowGL2Renderer.getLatest();
		h.idle(300);
		// Face detection alone draws no sticker.
		assertNull(gl.getFaceBitmap());

		File dir = sticker();
		long png = new File(dir, "cap/cap_0.png").length();
		RecorderManager.reloadFlash(dir.getPath());
		h.until("sticker drawn", () -> gl.getFaceBitmap() != null);
		Bitmap face = gl.getFaceBitmap();
		// The sticker is drawn into a bitmap the size of the 720x1280 frame.
		assertEquals(720, face.getWidth());
		assertEquals(1280, face.getHeight());
		// The shadow bitmap's description names the PNG's byte length, showing it came from
		// decoding cap_0.png.
		assertTrue(shadowOf(face).getDescription().contains("Bitmap for " + png + " bytes"));

		// a missing folder, or one without params.json: nothing loaded, no crash
		RecorderManager.reloadFlash(new File(tmp.getRoot(), "missing").getPath());
		h.until("sticker cleared", () -> gl.getFaceBitmap() == null);
		RecorderManager.reloadFlash(sticker().getPath());
		h.until("sticker drawn", () -> gl.getFaceBitmap() != null);
		RecorderManager.reloadFlash(tmp.newFolder("empty").getPath());
		h.until("sticker cleared", () -> gl.getFaceBitmap() == null);
		// a missing frame image leaves only that frame undrawn; an empty itemList loads nothing
		File part = sticker();
		assertTrue(new File(part, "cap/cap_1.png").delete());
		RecorderManager.reloadFlash(part.getPath());
		h.until("sticker drawn", () -> gl.getFaceBitmap() != null);
		Files.write(new File(part, "params.json").toPath(), "{\"frameDuration\":100,\"itemList\":[]}".getBytes(StandardCharsets.UTF_8));
		RecorderManager.reloadFlash(part.getPath());
		h.until("sticker cleared", () -> gl.getFaceBitmap() == null);
		// Loading and clearing stickers leaves face detection on.
		assertTrue(RecorderManager.isFacing());
	}
}
