package com.rd.recorder;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each broadcast the SDK sends, built with the factory its sender uses, reaches the callback the
 * routing table of RecorderMessageReceiver / RecorderManager's recorderListener gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRoutingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Adds the result and result_info extras that the start and failed factories take no arguments
	 * for.
	 */
	private static Intent with(Intent intent, int result, String info) {
		intent.putExtra("result", result);
		intent.putExtra("result_info", info);
		return intent;
	}

	@Test
	public void eachBroadcastReachesItsCallback() throws Exception {
		RecorderHost h = RecorderHost.start(tmp.getRoot(), true);
		try {
			// Only the preview's own event exists before the cases run.
			assertEquals("[onPrepared 1 打开预览成功]", h.events.toString());
			// Each row holds an intent, or the "first push" marker, and the single event it must
			// produce. A live start reads as onRecordBegin only on the first push, and as
			// reconnection 3 otherwise.
			Object[][] cases = {
					// local begin, end and failure (recordType 2)
					{with(RecorderMessageReceiver.createStartIntent(0, 2), 1, ""), "onRecordBegin 1 "},
					{RecorderMessageReceiver.createRecordResultIntent(0, 2, 1, ""), "onRecordEnd 1 "},
					{with(RecorderMessageReceiver.createFailedIntent(0, 2), -15, "视频编码失败！"),
							"onRecordFailed -15 视频编码失败！"},
					// live begin (first push, then a later one) and failure (recordType 1)
					{"first push", "onRecordBegin 1 "},
					{with(RecorderMessageReceiver.createStartIntent(0, 1), 1, ""), "onReconnection 3 重连成功!"},
					{with(RecorderMessageReceiver.createFailedIntent(0, 1), -15, "视频编码失败！"),
							"onRecordFailed -15 视频编码失败！"},
					{RecorderMessageReceiver.createResultIntent(1, "/x/s.jpg"), "onScreenShot 1 /x/s.jpg"},
					{RecorderMessageReceiver.createResultIntent(-20, "截图失败"), "onScreenShot -20 截图失败"},
					{RecorderMessageReceiver.createErrorIntent("打开相机失败"), "onCamera -2 打开相机失败"},
					{RecorderMessageReceiver.createInfoIntent("准备重连!"), "onReconnection 2 准备重连!"},
					{RecorderMessageReceiver.createWarningIntent("重连超时"), "onReconnection -23 重连超时"},
			};
			for (Object[] c : cases) {
				// A String in place of an Intent marks the first-push case.
				Intent intent = (Intent) (c[0] instanceof Intent ? c[0] : null);
				if (intent == null) {
					// startLive marks the first push of a url as pending before it starts
					RecorderManager.firstPushPending = true;
					intent = with(RecorderMessageReceiver.createStartIntent(0, 1), 1, "");
				}
				// Cleared per case, so each broadcast must yield exactly one event.
				h.events.clear();
				RuntimeEnvironment.getApplication().sendBroadcast(intent);
				h.idle(50);
				// The expected text is also the failure message, so a failing row names itself.
				assertEquals(c[1].toString(), "[" + c[1] + "]", h.events.toString());
			}
		} finally {
			h.exit();
		}
	}
}
