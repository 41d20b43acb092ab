/*
 * Checks that AudioHelper builds a low-latency 16-bit stereo AudioTrack at 44100 Hz with a
 * 64-frame buffer. Repeated starts must play once, writes must reach the track only while started,
 * stop must pause and flush, and release must free the track so the next start builds a fresh one.
 * A Robolectric shadow records play, flush and each 16-bit write per track, and the tests reach
 * the track through the helper's private field.
 */
package com.pridadex.midi_preset_saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioHelperTest.RecordingAudioTrack.class)
public class AudioHelperTest {

    /** Robolectric's AudioTrack drops 16-bit samples; this one records them, and play and flush. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Each AudioTrack gets its own shadow, so this log belongs to one track, and a rebuilt
         * track starts with an empty one.
         */
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected void play() {
            calls.add("play");
            super.play();
        }

        @Implementation
        protected void flush() {
            calls.add("flush");
            super.flush();
        }

        @Implementation
        protected int native_write_short(short[] samples, int offset, int count, int format,
                boolean blocking) {
            // Logs the sample count and reports all of it written, so the caller sees a full
            // write.
            calls.add("write " + count);
            return count;
        }
    }

    private AudioHelper mAudio;

    @Before
    public void freshHelper() {
        // The singleton outlives a test in this host; each test starts from a new one.
        ReflectionHelpers.setStaticField(AudioHelper.class, "sInstance", null);
        // getInstance runs after the reset, so it builds a new track for this test.
        mAudio = AudioHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void playsWrittenSamplesUntilStopped() {
        AudioTrack track = track();
        assertEquals(44100, track.getSampleRate());
        assertEquals(2, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertTrue((track.getAudioAttributes().getAllFlags() & AudioAttributes.FLAG_LOW_LATENCY) != 0);
        assertEquals(44100, mAudio.getSampleRate());
        assertEquals(2, mAudio.getChannels());
        assertEquals(64, mAudio.getBufferSizeInFrames());

        mAudio.start();
        // The second start adds no second play, since the expected log holds only one.
        mAudio.start();
        mAudio.write(new short[128], 128);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        mAudio.stop();
        // Written after stop, these 128 samples must not reach the track, so the log ends with
        // flush and has no second write.
        mAudio.write(new short[128], 128);

        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        assertEquals(List.of("play", "write 128", "flush"), calls(track));
    }

    @Test
    public void releaseFreesTheTrackAndStartBuildsANewOne() {
        AudioTrack first = track();
        mAudio.start();
        mAudio.release();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        assertNull(track());
        // With the track released, this write has nowhere to go and must leave no trace on either
        // track.
        mAudio.write(new short[4], 4);

        mAudio.start();
        mAudio.write(new short[4], 4);

        assertNotSame(first, track());
        // The first track saw no flush, so release frees it without the flush that stop does.
        assertEquals(List.of("play"), calls(first));
        assertEquals(List.of("play", "write 4"), calls(track()));
    }

    private AudioTrack track() {
        // Reads the private field by its name, so renaming it in AudioHelper breaks these tests;
        // it is null after release.
        return ReflectionHelpers.getField(mAudio, "mAudioTrack");
    }

    private static List<String> calls(AudioTrack track) {
        return ((RecordingAudioTrack) Shadow.extract(track)).calls;
    }
}
