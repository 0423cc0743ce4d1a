/*
 * Runs ExampleActivity outside a device: main runs the Host test class through JUnitCore with
 * preinstrumented jars turned off, prints each failure trace and exits with 0 on success or 1
 * otherwise. Host grants camera, audio and storage permissions, starts the activity with a "dir"
 * extra of buildDir (default "target") plus "example", then drives the main looper until the
 * activity sets done.
 */
package com.rd.recorder.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 在 Robolectric 下启动 ExampleActivity: mvn -B -o -q test-compile exec:java [-DbuildDir=...]
 * 视频写入 ${buildDir}/example/example.mp4.
 */
public class ExampleLauncher {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = new JUnitCore().run(Host.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** 宿主: 授予权限, 启动 Activity, 运行主线程 looper 直到结束或超时. */
	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void run() throws Exception {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
					Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			File dir = new File(System.getProperty("buildDir", "target"), "example");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra("dir",
					dir.getAbsolutePath());
			ExampleActivity a = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
			// The budget counts looper time, not wall time: 500 steps of 20 ms make 10000 ms; the
			// 2 ms sleep gives the recorder's own threads real time to run.
			for (int t = 0; t < 10000 && !a.done; t += 20) {
				shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
				Thread.sleep(2);
			}
			// Reaching the budget without done fails the test, so main exits with 1.
			if (!a.done) {
				throw new AssertionError("timed out");
			}
		}
	}
}
