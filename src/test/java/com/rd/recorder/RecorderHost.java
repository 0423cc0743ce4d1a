package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;
import com.rd.shadows.ShadowAudioPlayer;
import com.rd.shadows.ShadowGL2Renderer;
import com.rd.shadows.ShadowRecorderKernel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test host: does what an app does around the SDK (an Activity holding a RelativeLayout, the
 * permissions a user grants, RecorderCore.initilize / setEncoderConfig / onPrepare), runs the
 * main looper, and records every callback as "name result info" (live reconnection notices too).
 */
public class RecorderHost implements IRecorderCallBackShot, IRecorderListener {
	/**
	 * Guarded by its own monitor; callbacks may append from SDK threads, so every reader locks it.
	 */
	public final List<String> events = new ArrayList<>();
	public Activity activity;
	public RelativeLayout container;
	public File dir;

	public static void grantAll() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Initialises the SDK under dir; with prepare, opens the preview and waits for onPrepared. */
	public static RecorderHost start(File dir, boolean prepare) throws Exception {
		// Shadow static state survives between tests, so it is cleared before each host starts.
		ShadowRecorderKernel.reset();
		ShadowGL2Renderer.reset();
		ShadowAudioPlayer.reset();
		RecorderHost host = new RecorderHost();
		host.dir = dir;
		// setup() takes the activity through create, start and resume, as an app would be when it
		// calls the SDK.
		host.activity = Robolectric.buildActivity(Activity.class).setup().get();
		host.container = new RelativeLayout(host.activity);
		host.activity.setContentView(host.container);
		RecorderCore.initilize(host.activity, dir.getAbsolutePath());
		RecorderCore.setEncoderConfig(new RecorderConfig().setVideoSize(720, 1280).setVideoFrameRate(25));
		if (prepare) {
			grantAll();
			RecorderCore.onPrepare(host.container, host);
			// Fails the test at once, listing the callbacks seen so far.
			if (!host.waitFor("onPrepared", 3000)) {
				throw new AssertionError("no onPrepared: " + host.events);
			}
		}
		return host;
	}

	public void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs the main looper in small steps until an event starting with prefix arrives; each 20 ms
	 * step also sleeps 10 ms, as the recorder and GL threads need real time.
	 */
	public boolean waitFor(String prefix, long maxMs) {
		// With maxMs 3000 this makes up to 151 checks, which is 3020 ms of looper time and about
		// 1.5 s of real sleep.
		for (long t = 0; t <= maxMs; t += 20) {
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) {
						return true;
					}
				}
			}
			// An interrupted sleep ends the wait as a failure.
			if (!step()) {
				return false;
			}
		}
		return false;
	}

	/** Runs the main looper the same way until cond holds, at most 400 steps; else fails naming what. */
	public void until(String what, BooleanSupplier cond) {
		// 400 steps are 8 s of looper time and at least 4 s of real sleep.
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			if (!step()) {
				break;
			}
		}
		// Checked again after the loop, so a condition met on the last step still passes.
		if (!cond.getAsBoolean()) {
			throw new AssertionError(what + " " + events);
		}
	}

	private boolean step() {
		idle(20);
		try {
			Thread.sleep(10);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Returns the newest matching event, or null when there is none.
	 */
	public String last(String prefix) {
		synchronized (events) {
			for (int i = events.size() - 1; i >= 0; i--) {
				if (events.get(i).startsWith(prefix)) {
					return events.get(i);
				}
			}
		}
		return null;
	}

	/** Everything the SDK has written to its log under dir/log. */
	public String log() throws java.io.IOException {
		StringBuilder all = new StringBuilder();
		// listFiles gives null before dir/log exists, and then the result is empty.
		File[] files = new File(dir, "log").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// listFiles order is unspecified, so only contains checks on the result are reliable.
			all.append(new String(java.nio.file.Files.readAllBytes(files[i].toPath()), "UTF-8"));
		}
		return all.toString();
	}

	/** What an app does when it leaves. */
	public void exit() {
		RecorderCore.onExit(activity);
		// Lets the shutdown work posted to the main looper run.
		idle(100);
	}

	private void add(String name, int result, String info) {
		synchronized (events) {
			events.add(name + " " + result + " " + info);
		}
	}

	@Override
	public void onPrepared(int result, String info) {
		add("onPrepared", result, info);
	}

	@Override
	public void onPermissionFailed(int result, String info) {
		add("onPermissionFailed", result, info);
	}

	@Override
	public void onRecordBegin(int result, String info) {
		add("onRecordBegin", result, info);
	}

	@Override
	public void onRecordEnd(int result, String info) {
		add("onRecordEnd", result, info);
	}

	@Override
	public void onRecordFailed(int result, String info) {
		add("onRecordFailed", result, info);
	}

	@Override
	public void onGetRecordStatus(int duration, int fps, int delayMs) {
		// The duration goes in the result slot and "fps delayMs" in info, which the tests split on
		// spaces.
		add("onGetRecordStatus", duration, fps + " " + delayMs);
	}

	@Override
	public void onCamera(int result, String info) {
		add("onCamera", result, info);
	}

	@Override
	public void onScreenShot(int result, String info) {
		add("onScreenShot", result, info);
	}

	@Override
	public void onReconnection(int result, String info) {
		add("onReconnection", result, info);
	}
}
