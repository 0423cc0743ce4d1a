/*
 * Holds four audio encoder values in one int array addressed by index constants. The array
 * constructor fits any input to four slots, getConfiguration hands out a copy, and equals and
 * hashCode compare the array contents, so two configs with the same four numbers are equal.
 */
package com.rd.recorder;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 音频编码参数
 */
public class AudioConfig implements Serializable {
    // 数组下标: 0 采样率(Hz); 1 采样位数; 2 声道数; 3 码率(bps)
    private static final int IN_SAMPLERATE = 0;
    private static final int BIT_PER_SAMPLE = 1;
    private static final int NUM_CHANNELS = 2;
    private static final int BITRATE = 3;
    private static final int COUNT = 4;

    /**
     * A new config starts with all four values at 0 until set.
     */
    private int[] configuration = new int[COUNT];

    public AudioConfig() {
    }

    public AudioConfig(int[] values) {
        // Shorter input is padded with zeros and longer input is cut: {44100, 16} gives {44100,
        // 16, 0, 0}.
        configuration = Arrays.copyOf(values, COUNT);
    }

    /**
     * AAC默认参数: 44100Hz, 16位, 单声道, 64kbps
     */
    public void setDefaultAACConfiguration() {
        setInSamplerate(44100);
        setBitPerSample(16);
        setNumChannels(1);
        setBitrate(64000);
    }

    public void setInSamplerate(int samplerate) {
        configuration[IN_SAMPLERATE] = samplerate;
    }

    public int getInSamplerate() {
        return configuration[IN_SAMPLERATE];
    }

    public void setBitPerSample(int bitPerSample) {
        configuration[BIT_PER_SAMPLE] = bitPerSample;
    }

    public int getBitPerSample() {
        return configuration[BIT_PER_SAMPLE];
    }

    public void setNumChannels(int numChannels) {
        configuration[NUM_CHANNELS] = numChannels;
    }

    public int getNumChannels() {
        return configuration[NUM_CHANNELS];
    }

    public void setBitrate(int bitrate) {
        configuration[BITRATE] = bitrate;
    }

    public int[] getConfiguration() {
        // A clone, so changes to the returned array do not reach this config.
        return configuration.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioConfig
                && Arrays.equals(configuration, ((AudioConfig) o).configuration);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(configuration);
    }
}
