/*
 * Records when a live reconnection window began; each check either asks RecorderManager to
 * reconnect or reports a timeout, and all state is static and shared.
 */
package com.rd.recorder;

/**录制时间检查*/
class SessionTimer {
	
	private static long startTime = 0;
	/**
	 * Milliseconds; setTimeout replaces it for every caller.
	 */
	private static int timeout = 30 * 1000;
	
	/**记录开始时间*/
	static void markStart(){
		startTime = System.currentTimeMillis();
	}
	
	static int getTimeout(){
		return timeout;
	}
	
	/**比较录制时间*/
	static int checkTimeout(){
		long elapsed = System.currentTimeMillis() - startTime;
		// Returns 1 while still under the timeout (default 30000 ms), otherwise -1.
		if (elapsed < timeout) {
			RecorderManager.reconnectLive();
			return 1;
		}else{
			RecorderManager.onReconnectTimeout();
			return -1;
		}
	}

	static void setTimeout(int newTimeout) {
		timeout = newTimeout;
	}
}
