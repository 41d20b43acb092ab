/*
 * Streams 16-bit stereo PCM at 44100 Hz through one low-latency AudioTrack shared by the whole
 * process. The constructor builds the track. start must run before write, because write drops
 * samples while nothing is playing. stop pauses the track and discards queued audio, and release
 * frees it so that a later start builds a new one. After construction, mAudioTrack and mIsPlaying
 * change only under mLock; the blocking write itself runs on a local copy of the reference.
 */
package com.pridadex.midi_preset_saver;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Manages Android AudioTrack for audio output.
 * Uses low-latency mode for native synthesis with minimal lag.
 */
public class AudioHelper {
    private static final String TAG = "AudioHelper";
    
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * A frame is two channels of two bytes, so 64 frames are the 256 bytes asked for in
     * initialize, about 1.45 ms at 44100 Hz.
     */
    private static final int BUFFER_SIZE_IN_FRAMES = 64; // ~1.5ms at 44100Hz
    
    private static AudioHelper sInstance;
    
    private final Context mContext;
    private AudioTrack mAudioTrack;
    private final Object mLock = new Object();
    private int mBufferSize;
    private boolean mIsPlaying = false;
    
    private AudioHelper(Context context) {
        mContext = context.getApplicationContext();
        initialize();
    }
    
    /**
     * Synchronized so that two threads racing on first use cannot build two AudioTracks; later
     * calls ignore their context argument.
     */
    public static synchronized AudioHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioHelper(context);
        }
        return sInstance;
    }
    
    private void initialize() {
        // Calculate minimum buffer size
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        
        // Use a small fixed buffer, or the minimum buffer size if that is larger.
        // 64 samples * 2 channels * 2 bytes = 256 bytes
        int desiredBufferSize = 256;
        // The platform minimum wins when it is larger than 256 bytes, since a buffer below
        // getMinBufferSize can fail to build. For example, a 3528-byte minimum gives 882 frames,
        // about 20 ms.
        mBufferSize = Math.max(minBufferSize, desiredBufferSize);
        
        // Bytes are divided by 4, the bytes in one stereo 16-bit frame, then by the sample rate:
        // 256 bytes gives 64 / 44100 × 1000 ≈ 1.45 ms.
        Log.i(TAG, "Min buffer size: " + minBufferSize + ", using: " + mBufferSize + " (" + 
              (mBufferSize / 4.0 / SAMPLE_RATE * 1000.0) + "ms)");
        
        createAudioTrack();
    }
    
    /**
     * Leaves mAudioTrack null on any failure, whether the builder throws or the built track is not
     * initialized, so callers test for null.
     */
    private void createAudioTrack() {
        try {
            // Use AudioAttributes for low-latency mode
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            
            // Use AudioFormat with ENCODING constant directly
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_CONFIG)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build();
            
            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(mBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();
            
            Log.i(TAG, "Using LOW_LATENCY performance mode");
            
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack failed to initialize");
                mAudioTrack = null;
            } else {
                Log.i(TAG, "AudioTrack initialized successfully");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create AudioTrack", e);
            mAudioTrack = null;
        }
    }
    
    /**
     * Start audio playback.
     */
    public void start() {
        synchronized (mLock) {
            // Rebuilds the track after release or after a failed build, so start also serves as a
            // retry.
            if (mAudioTrack == null) {
                createAudioTrack();
            }
            
            // The mIsPlaying check turns a second start into a no-op instead of a second play
            // call.
            if (mAudioTrack != null && !mIsPlaying) {
                try {
                    mAudioTrack.play();
                    mIsPlaying = true;
                    Log.i(TAG, "AudioTrack started");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start AudioTrack", e);
                }
            }
        }
    }
    
    /**
     * Stop audio playback.
     */
    public void stop() {
        synchronized (mLock) {
            if (mAudioTrack != null && mIsPlaying) {
                try {
                    mAudioTrack.pause();
                    // pause alone keeps the samples already queued; flush discards them so that
                    // the next start does not play stale audio.
                    mAudioTrack.flush();
                    mIsPlaying = false;
                    Log.i(TAG, "AudioTrack stopped");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to stop AudioTrack", e);
                }
            }
        }
    }
    
    /**
     * Write audio samples to output.
     * 
     * @param samples Interleaved stereo 16-bit PCM samples
     * @param sampleCount Number of 16-bit samples to write
     */
    public void write(short[] samples, int sampleCount) {
        AudioTrack track;
        synchronized (mLock) {
            if (mAudioTrack == null || !mIsPlaying) {
                return;
            }
            // Only the reference is taken under the lock. The write below may block until the
            // buffer drains, and holding mLock through it would stall start, stop and isPlaying.
            track = mAudioTrack;
        }
        
        // Write samples (this may block if buffer is full)
        try {
            // sampleCount counts shorts, not frames, so 64 stereo frames are 128 shorts. A
            // negative result is an AudioTrack error code and is only logged.
            int samplesWritten = track.write(samples, 0, sampleCount);
            if (samplesWritten < 0) {
                Log.e(TAG, "AudioTrack write error: " + samplesWritten);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to write to AudioTrack", e);
        }
    }
    
    public boolean isPlaying() {
        synchronized (mLock) {
            return mIsPlaying;
        }
    }
    
    public void release() {
        synchronized (mLock) {
            if (mAudioTrack != null) {
                try {
                    if (mIsPlaying) {
                        // stop runs only on a track that is playing. Clearing mIsPlaying and the
                        // reference makes the next start build and play a fresh track.
                        mAudioTrack.stop();
                    }
                    mAudioTrack.release();
                    mAudioTrack = null;
                    mIsPlaying = false;
                    Log.i(TAG, "AudioTrack released");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to release AudioTrack", e);
                }
            }
        }
    }
    
    public int getSampleRate() {
        return SAMPLE_RATE;
    }
    
    public int getChannels() {
        return 2; // Stereo
    }
    
    public int getBufferSizeInFrames() {
        return BUFFER_SIZE_IN_FRAMES;
    }
}
