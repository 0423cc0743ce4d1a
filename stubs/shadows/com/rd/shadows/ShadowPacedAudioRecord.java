// Robolectric stand-in (not the real thing) for the microphone behind android.media.AudioRecord; see the class comment.
package com.rd.shadows;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the microphone behind android.media.AudioRecord, in place of Robolectric's
 * ShadowAudioRecord (whose reads return at once, so a read loop spins). A blocking read of shorts
 * fills the buffer with silence and returns after the time those samples take at the record's
 * sample rate and channel count, as a real microphone would; a non-blocking read returns at once.
 * Minimum buffer size and start are answered as ShadowAudioRecord answers them.
 */
@Implements(AudioRecord.class)
public class ShadowPacedAudioRecord {

    /** Set by a test: reads fail, as on a microphone that gives no data. */
    public static boolean failRead;
    /** The record started last. */
    public static AudioRecord latest;

    @RealObject
    private AudioRecord audioRecord;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        int bytesPerSample;
        if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            bytesPerSample = 2;
        } else if (audioFormat == AudioFormat.ENCODING_PCM_FLOAT) {
            bytesPerSample = 2 * channelCount;
        } else {
            return AudioRecord.ERROR_BAD_VALUE;
        }
        return bytesPerSample * (sampleRateInHz / 4);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        latest = audioRecord;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts,
                                             boolean isBlocking) {
        if (failRead) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        if (sizeInShorts <= 0) {
            return 0;
        }
        java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
        // The stub fills the whole request at once for a non-blocking read, unlike a device, which
        // returns only the samples already captured, often fewer.
        if (isBlocking) {
            long frames = sizeInShorts / Math.max(1, audioRecord.getChannelCount());
            long nanos = frames * 1000000000L / Math.max(1, audioRecord.getSampleRate());
            try {
                Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        }
        return sizeInShorts;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }
}
