/*
 * Records a two-second clip: onCreate initializes RecorderCore on a storage directory, sets a
 * 720x1280, 25 fps encoder config and starts the preview in a new layout. The onPrepared callback
 * starts recording to example.mp4 in that directory, onGetRecordStatus stops it once the reported
 * duration reaches 2000, and onRecordEnd prints the file size and calls onExit. The end path and
 * each failure path (failed initialize, failed startRecord, permission or record failure) set the
 * volatile done flag, which a host polling from another thread reads to stop waiting.
 */
package com.rd.recorder.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import java.io.File;

/**
 * 示例: 打开预览, 录制两秒到存储目录下的文件, 打印每个回调, 结束后退出.
 * 存储目录取自 Intent 的 "dir", 否则为 getExternalFilesDir(null).
 */
public class ExampleActivity extends Activity implements IRecorderCallBack {
	/**
	 * Written on the callback thread and read by the host's polling loop, hence volatile; once
	 * true it is never reset.
	 */
	public volatile boolean done;
	private File dir;
	private File video;
	/**
	 * Status callbacks keep arriving after stopRecord is called, so this flag keeps stopRecord to
	 * a single call.
	 */
	private boolean stopping;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		String path = getIntent().getStringExtra("dir");
		dir = path != null ? new File(path) : getExternalFilesDir(null);
		// The result is ignored, so an existing directory is fine.
		dir.mkdirs();
		try {
			RecorderCore.initilize(this, dir.getAbsolutePath());
		} catch (Exception e) {
			System.out.println("initilize " + e);
			done = true;
			// Returning here skips setEncoderConfig and onPrepare, so no prepare or record
			// callbacks follow a failed initialize.
			return;
		}
		RecorderCore.setEncoderConfig(new RecorderConfig().setVideoSize(720, 1280).setVideoFrameRate(25));
		RecorderCore.onPrepare(layout, this);
	}

	@Override
	public void onPrepared(int result, String info) {
		System.out.println("onPrepared " + result + " " + info);
		video = new File(dir, "example.mp4");
		try {
			RecorderCore.startRecord(video.getAbsolutePath());
		} catch (Exception e) {
			System.out.println("startRecord " + e);
			done = true;
		}
	}

	@Override
	public void onPermissionFailed(int result, String info) {
		System.out.println("onPermissionFailed " + result + " " + info);
		done = true;
	}

	@Override
	public void onRecordBegin(int result, String info) {
		System.out.println("onRecordBegin " + result + " " + info);
	}

	@Override
	public void onRecordEnd(int result, String info) {
		System.out.println("onRecordEnd " + result + " " + info);
		System.out.println(video + " " + video.length() + " bytes");
		RecorderCore.onExit(this);
		done = true;
	}

	@Override
	public void onRecordFailed(int result, String info) {
		System.out.println("onRecordFailed " + result + " " + info);
		done = true;
	}

	@Override
	public void onGetRecordStatus(int duration, int fps, int delayMs) {
		System.out.println("onGetRecordStatus " + duration + " " + fps + " " + delayMs);
		// With the class comment's two seconds, the first status report at or past 2000 ends the
		// recording.
		if (duration >= 2000 && !stopping) {
			stopping = true;
			RecorderCore.stopRecord();
		}
	}

	@Override
	public void onCamera(int result, String info) {
		System.out.println("onCamera " + result + " " + info);
	}
}
