/*
 * Subclasses RecorderConfig and overrides setVideoConfig, getVideoConfig, getAudioConfig and
 * copyFrom, each only delegating to the superclass, so it behaves exactly like RecorderConfig.
 */
package com.rd.recorder;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.AudioConfig;
import com.rd.recorder.PreviewParams;

class RecorderConfigWrapper extends RecorderConfig {

	@Override
	public RecorderConfig setVideoConfig(PreviewParams videoConfig) {
		return super.setVideoConfig(videoConfig);
	}

	@Override
	public PreviewParams getVideoConfig() {
		return super.getVideoConfig();
	}

	@Override
	public AudioConfig getAudioConfig() {
		return super.getAudioConfig();
	}

	@Override
	public void copyFrom(RecorderConfig src) {
		super.copyFrom(src);
	}

}
