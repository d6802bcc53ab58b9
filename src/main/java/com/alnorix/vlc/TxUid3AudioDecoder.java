/*
 * Captures microphone audio on a background thread and passes 16-bit sample buffers to native
 * decoding code, as the audio-input form of TxUid3Decoder. startDecoding moves the shared decoder
 * state to STARTING and starts the capture thread. That thread opens an AudioRecord, switches to
 * RUNNING, sets up the native side, then reads buffers until the state leaves RUNNING, the thread
 * is interrupted or a read fails. stopDecoding goes through HALTING to IDLE, releases the recorder
 * and finishes the native side. All state changes and recorder access happen under LOCK, which is
 * static and so shared by every instance.
 */
package com.alnorix.vlc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

final class TxUid3AudioDecoder extends TxUid3Decoder {
    private static final String DECODER_NAME = "VlcAudioDecoder";
    private static final String DECODER_VERSION = "4.0";
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final String DONGLE_NAME = "AudioDongle";
    /**
     * Static, so every decoder of this class serialises on one monitor.
     */
    private static final Object LOCK = new Object();
    private static final int SAMPLE_RATE = 44100;
    private static final int WARMUP_SAMPLES = 1500;
    private AudioRecord audioRecord;
    private volatile Thread captureThread = null;
    private boolean nativeReady = false;
    private boolean started = false;
    private int lastReadCount;
    private int warmupCount;
    /**
     * Body of the capture thread; it checks STARTING again because stopDecoding may have run
     * between thread creation and this point.
     */
    private Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (LOCK) {
                // A thread left over from a stop and a quick restart leaves the work to the new
                // one.
                if (getState() != TxUid3Decoder.DecoderState.STARTING || captureThread != Thread.currentThread()) {
                    return;
                }
            }
            boolean running = false;
            try {
                synchronized (LOCK) {
                    // The same rate, channel and format that bufferSize was computed with.
                    audioRecord = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
                    audioRecord.startRecording();
                    // running is true only if the base class accepts the move to RUNNING;
                    // otherwise control falls through to the stopDecoding call at the end.
                    running = setState(TxUid3Decoder.DecoderState.RUNNING);
                    // Done inside LOCK, so stopDecoding cannot reach nativeFinishAudio while
                    // initialisation is under way.
                    nativeReady = nativeInitAudio(bufferSize);
                }
            } catch (IllegalArgumentException e) {
                reportError(4, true, "AudioRecord: IllegalArgumentException");
            } catch (IllegalStateException e) {
                // The recorder was created but did not start; once the error has moved the state
                // to ERROR, stopDecoding no longer releases it, so it is released here.
                synchronized (LOCK) {
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                }
                reportError(4, true, "Unable to start Geo-VLC recording");
                return;
            }
            if (running) {
                lastReadCount = 0;
                warmupCount = 0;
                short[] buffer = new short[bufferSize];
                while (true) {
                    if (Thread.interrupted()) {
                        reportError(4, false, "Audio thread has been interrupted");
                        break;
                    }
                    synchronized (LOCK) {
                        // After a stop and a quick restart the recorder and RUNNING belong to the
                        // new thread, which this one leaves alone.
                        if (captureThread != Thread.currentThread()) {
                            return;
                        }
                        if (audioRecord == null
                                || getState() != TxUid3Decoder.DecoderState.RUNNING) {
                            break;
                        }
                        // Reading under LOCK keeps stopDecoding from releasing the recorder
                        // mid-read, but a blocking read holds the lock meanwhile.
                        lastReadCount = audioRecord.read(buffer, 0, bufferSize);
                    }
                    // AudioRecord reports its errors as negative counts, for example
                    // ERROR_INVALID_OPERATION as -3, ERROR_BAD_VALUE as -2 and ERROR_DEAD_OBJECT as -6.
                    if (lastReadCount < 0) {
                        reportError(4, false, "Unable to read audio buffer");
                        break;
                    }
                    // Discard the first samples while the input settles
                    if (warmupCount < WARMUP_SAMPLES) {
                        // Example: if each read returns 1024 samples, the count goes 0 to 1024 to
                        // 2048, so the first two buffers are dropped and processing starts with
                        // the third.
                        warmupCount = warmupCount + lastReadCount;
                        continue;
                    }
                    if (nativeReady) {
                        nativeProcessAudioBuffer(buffer, lastReadCount);
                    }
                }
                // An interrupt or read error leaves the state RUNNING, so cleanup happens here; if
                // stopDecoding already changed the state, it is not repeated.
                if (getState() == TxUid3Decoder.DecoderState.RUNNING) {
                    stopDecoding();
                }
                return;
            }
            // Reached when the move to RUNNING was refused or AudioRecord threw
            // IllegalArgumentException, so any recorder already created is released.
            stopDecoding();
        }
    };
    /**
     * getMinBufferSize returns a byte count, and the capture loop uses the same number as a count
     * of shorts.
     */
    private final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

    private native void nativeFinishAudio();

    private native boolean nativeInitAudio(int bufferSize);

    /**
     * sampleCount is the last read's return value, which can be smaller than the buffer length.
     */
    private native void nativeProcessAudioBuffer(short[] buffer, int sampleCount);

    public TxUid3AudioDecoder(Context appContext, Handler appHandler, String oauth_token, int locationGroup) {
        super(appContext, appHandler, oauth_token, locationGroup);
    }

    public TxUid3AudioDecoder(Context appContext, Handler.Callback appCallback, String oauth_token, int locationGroup) {
        this(appContext, new Handler(appCallback), oauth_token, locationGroup);
    }

    @Override
    protected void startDecoding() {
        synchronized (LOCK) {
            if (!setState(TxUid3Decoder.DecoderState.STARTING)) {
                return;
            }
        }
        // Each start makes a new thread and overwrites the previous reference.
        this.captureThread = new Thread(this.captureRunnable);
        this.captureThread.start();
    }

    @Override
    protected void stopDecoding() {
        synchronized (LOCK) {
            TxUid3Decoder.DecoderState state = getState();
            // Acts only from RUNNING or STARTING, so a second call, from the capture thread or a
            // caller, does nothing.
            if (state == TxUid3Decoder.DecoderState.RUNNING || state == TxUid3Decoder.DecoderState.STARTING) {
                setState(TxUid3Decoder.DecoderState.HALTING);
                if (this.audioRecord != null) {
                    try {
                        this.audioRecord.stop();
                        this.audioRecord.release();
                    } catch (IllegalStateException e) {
                        // stop() throws on a recorder that never initialised; it is still released.
                        this.audioRecord.release();
                    } finally {
                        // Cleared even when stop or release throws, so the capture loop sees null
                        // and exits.
                        this.audioRecord = null;
                    }
                }
                setState(TxUid3Decoder.DecoderState.IDLE);
                // Called even if nativeInitAudio never ran or returned false.
                nativeFinishAudio();
                this.nativeReady = false;
            }
        }
    }

    @Override
    protected final VlcDecoder.VlcDecoderSource getSource() {
        return VlcDecoder.VlcDecoderSource.AUDIO;
    }

    @Override
    protected String getDecoderId() {
        return DONGLE_NAME;
    }

    @Override
    protected String getDecoderName() {
        return DECODER_NAME;
    }

    @Override
    protected String getDecoderVersion() {
        return DECODER_VERSION;
    }
}
