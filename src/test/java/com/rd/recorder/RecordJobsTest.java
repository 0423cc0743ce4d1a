/*
 * Runs the recorder SDK through RecorderCore as an app would, under Robolectric, covering a video
 * recording, a refused start, music mixing and muting, and a screenshot. Each test starts a
 * RecorderHost, which prepares the preview and collects every callback as a "name result info"
 * string. Each test then checks three sources: those strings, the SDK log under the temporary
 * folder, and what ShadowRecorderKernel recorded. Recording and GL work run on real threads, so
 * the tests poll with waitFor and until rather than idling the looper once. tearDown restores the
 * default locale and exits the host after every test.
 */
package com.rd.recorder;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.media.AudioRecord;

import com.rd.recorder.api.RecorderCore;
import com.rd.shadows.ShadowAudioPlayer;
import com.rd.shadows.ShadowPacedAudioRecord;
import com.rd.shadows.ShadowRecorderKernel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Record, music and audio, screenshot, run from RecorderCore as an app runs them. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RecorderHost h;
	/**
	 * Captured when the test object is made, so tearDown can undo the Locale.GERMANY that the
	 * video test sets.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		// h stays null when RecorderHost.start throws before returning, and then there is nothing
		// to exit.
		if (h != null) {
			h.exit();
		}
	}

	private int count(List<String> list, String prefix) {
		int n = 0;
		// The host appends callbacks to events under this same lock from other threads.
		synchronized (list) {
			for (String e : list) {
				n += e.startsWith(prefix) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void recordsVideoWithPauseContinueAndStop() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		File out = new File(tmp.getRoot(), "a.mp4");
		Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the kernel's start string
		RecorderCore.startRecord(out.getPath());
		assertTrue(h.events.toString(), h.waitFor("onRecordBegin 1", 3000));
		assertTrue(RecorderCore.isRecording() && RecorderCore.isPreparing() && !RecorderCore.isPausing());
		ShadowRecorderKernel k = ShadowRecorderKernel.getLatest();
		// Two status callbacks are needed so that two durations can be compared. The audio records
		// make sure the written file later holds audio lines.
		h.until("status twice and audio",
				() -> count(h.events, "onGetRecordStatus") >= 2 && count(k.getRecords(), "audio ") > 0);
		List<Integer> durations = new ArrayList<>();
		// The list is copied first because callbacks may still append to it while it is being
		// read.
		for (String e : new ArrayList<>(h.events)) {
			if (e.startsWith("onGetRecordStatus")) {
				// A status event reads "onGetRecordStatus duration fps delay", so element 1 is the
				// duration. For example, "onGetRecordStatus 480 25 0" gives 480.
				durations.add(Integer.parseInt(e.split(" ")[1]));
			}
		}
		assertTrue(h.events.toString(), durations.get(1) > durations.get(0));

		// A second start while recording is refused by the view's own check, and the recording goes on.
		RecorderCore.startRecord(out.getPath());
		// This gives the refused start time to reach the SDK log before the log is read.
		h.idle(100);
		assertTrue(h.log(), h.log().contains("RecorderStateException: 录制进行中.."));
		assertTrue(RecorderCore.isRecording());
		assertEquals(1, count(h.events, "onRecordBegin"));

		int paused = RecorderCore.onPauseRecord();
		assertTrue(RecorderCore.isPausing() && k.isPaused());
		h.idle(500);
		int continued = RecorderCore.onContinueRecord();
		assertTrue(paused > 0 && !RecorderCore.isPausing() && !k.isPaused());
		// Equal values after the 500 ms idle show that no kernel time passed during the pause.
		assertEquals("the kernel's clock stood still while paused", paused, continued);
		RecorderCore.stopRecord();
		assertTrue(h.events.toString(), h.waitFor("onRecordEnd 1", 3000));
		assertFalse(RecorderCore.isRecording() || RecorderCore.isPreparing() || RecorderCore.isPausing());

		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// The output file holds exactly the kernel's record lines, in the same order.
		assertEquals(k.getRecords(), lines);
		// With Locale.GERMANY set, a locale-formatted speed would read "1,000000", so this line
		// checks that the default speed reaches the kernel as "1.000000".
		assertEquals(1, count(lines, "start 0||" + out.getPath() + "|0||1.000000"));
		assertTrue(lines.contains("pause t=" + paused) && lines.contains("continue t=" + continued));
		assertTrue(count(lines, "video ") > 0 && count(lines, "audio ") > 0);
		assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1).startsWith("stop "));
	}

	@Test
	public void badSourceOrSpeedIsRejectedBeforeAnythingStarts() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		String path = new File(tmp.getRoot(), "a.mp4").getPath();
		// Each case gives an audio path, a speed, and the exception message the start must throw.
		String[][] cases = {{"", "2", "不支持空的音频路径"}, {"a.mp3", "1", "不支持的音频格式"}};
		for (String[] c : cases) {
			try {
				RecorderCore.startRecord(path, c[0], Double.parseDouble(c[1]));
				// fail throws an AssertionError, which is an Error and not an Exception, so the
				// catch below does not swallow it.
				fail(c[2]);
			} catch (Exception e) {
				assertEquals(c[2], e.getMessage());
			}
		}
		// A microphone that refuses the audio format: the start is reported failed and nothing starts.
		RecorderManager.getSharedConfig().getAudioConfig().setBitPerSample(8);
		RecorderCore.startRecord(path);
		h.idle(300);
		RecorderManager.getSharedConfig().getAudioConfig().setBitPerSample(16);
		assertTrue(h.log(), h.log().contains("RecorderStateException: Audio recorder start failed"));
		// A null start string shows that the kernel was never asked to start.
		assertNull(ShadowRecorderKernel.getLatest().getStartString());
		assertFalse(new File(path).exists() || RecorderCore.isRecording() || RecorderCore.isPreparing());
		assertEquals(0, count(h.events, "onRecordBegin"));

		// The kernel throws while starting: the start is reported, but not as a success.
		ShadowRecorderKernel.failStart = true;
		RecorderCore.startRecord(path);
		h.until("onRecordBegin", () -> h.last("onRecordBegin") != null);
		// The begin callback still arrives, but with a result other than 1.
		assertFalse(h.events.toString(), h.last("onRecordBegin").startsWith("onRecordBegin 1"));
		assertFalse(RecorderCore.isRecording());
		// This clears whatever the failed start left before the next case runs.
		RecorderCore.stopRecord();
		ShadowRecorderKernel.failStart = false;

		// The microphone's first read fails: the start is reported failed and the microphone freed.
		ShadowPacedAudioRecord.failRead = true;
		try {
			RecorderCore.startRecord(path);
			h.idle(300);
			assertTrue(h.log(), h.log().contains("RecorderStateException: Audio recorder start failed!\n"));
			// An uninitialised state shows that the microphone was released after the failed read.
			assertEquals(AudioRecord.STATE_UNINITIALIZED, ShadowPacedAudioRecord.latest.getState());
		} finally {
			ShadowPacedAudioRecord.failRead = false;
		}
	}

	@Test
	public void musicPlayerMixAndMuteReachTheKernel() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		File out = new File(tmp.getRoot(), "m.mp4");
		RecorderCore.startRecord(out.getPath(), "music.m4a", 25);
		assertTrue(h.events.toString(), h.waitFor("onRecordBegin 1", 3000));
		ShadowRecorderKernel k = ShadowRecorderKernel.getLatest();
		// The asserted string pins how the speed of 25 reaches the kernel, as 10.000000 after the
		// music path.
		assertEquals("0||" + out.getPath() + "|0|music.m4a|10.000000", k.getStartString());

		File song = new File(tmp.getRoot(), "song.m4a");
		try (FileOutputStream o = new FileOutputStream(song)) {
			o.write(new byte[16 * 1000]); // 1000 ms for the player stand-in
		}
		final List<String> played = new ArrayList<>();
		AudioPlayer player = new AudioPlayer();
		// Playback starts from the prepared callback, so the completion event can follow without
		// any further call.
		player.setOnPreparedListener(mp -> {
			played.add("prepared");
			mp.start();
		});
		player.setProgressListener(pos -> played.add("progress " + pos));
		player.setOnCompletionListener(mp -> played.add("complete"));
		player.setDataSource(song.getPath());
		player.prepareAsync();
		h.idle(300);
		// The player is bound to the recording kernel without the test calling bindAudioPlayer.
		assertSame(player, k.getBoundPlayer());
		assertTrue(k.getRecords().contains("bind true") && ShadowAudioPlayer.getLatest().isPlaying());
		// 1000 ms of idling covers the whole 1000 ms of audio, so the completion has arrived
		// before the list is read.
		h.idle(1000);
		assertEquals("prepared", played.get(0));
		assertEquals("complete", played.get(played.size() - 1));
		assertTrue(played.toString(), count(played, "progress ") >= 2);
		try {
			new AudioPlayer().setDataSource(new File(tmp.getRoot(), "none.m4a").getPath());
			fail("missing file opened");
		} catch (IOException expected) {
		}

		int before = RecorderCore.getMixFactor();
		RecorderCore.setMixFactor(30);
		// With mixing off, setMixFactor leaves the factor unchanged and sends nothing to the
		// kernel.
		assertEquals("ignored while mixing is off", before, RecorderCore.getMixFactor());
		assertEquals(0, count(k.getRecords(), "mixfactor"));
		RecorderCore.enableMixAudio(true);
		RecorderCore.setMixFactor(150);
		// A factor of 150 is held at 100 and reaches the kernel as 1.0, that is, the factor
		// divided by 100.
		assertEquals(100, RecorderCore.getMixFactor());
		assertTrue(k.isMixAudio() && k.getRecords().contains("mixfactor 1.0"));
		RecorderCore.setMixFactor(before);
		RecorderCore.enableMixAudio(false);

		RecorderCore.setMute(true);
		assertTrue(k.isMuted() && RecorderCore.isMute());
		RecorderCore.stopRecord();
		assertTrue(h.events.toString(), h.waitFor("onRecordEnd 1", 3000));
		// The player is unbound before it is released.
		RecorderManager.bindAudioPlayer(null);
		player.release();
	}

	@Test
	public void screenshotWritesJpegAndRefusesASecondWhileBusy() throws Exception {
		h = RecorderHost.start(tmp.getRoot(), true);
		File shot = new File(tmp.getRoot(), "s.jpg");
		File other = new File(tmp.getRoot(), "t.jpg");
		RecorderCore.screenshot(true, shot.getPath(), 360, 640, 80);
		// The second request comes before the first has finished, and only one result may come
		// back.
		RecorderCore.screenshot(true, other.getPath(), 360, 640, 80);
		h.until("onScreenShot", () -> count(h.events, "onScreenShot") > 0);
		h.idle(500);
		// subList skips the first event, the onPrepared from start. Exactly one onScreenShot must
		// follow, and it must name the first path.
		assertEquals("[onScreenShot 1 " + shot.getPath() + "]", h.events.subList(1, h.events.size()).toString());
		byte[] jpeg = Files.readAllBytes(shot.toPath());
		// FF D8 is the start-of-image marker that every JPEG file begins with.
		assertTrue((jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With this flag set, decodeFile fills in only the image's size and decodes no pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot.getPath(), o);
		assertEquals("360x640", o.outWidth + "x" + o.outHeight);
		assertFalse(other.exists());
	}
}
