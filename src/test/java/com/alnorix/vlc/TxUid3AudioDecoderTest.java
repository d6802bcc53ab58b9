/*
 * Drives the audio decoder from VlcDecoderFactory on a phone that StandInPhone sets up with only
 * RECORD_AUDIO granted, and reads the posted messages through MessageLog, whose await runs the
 * main looper. The tests check a UID heard by the microphone and the LOST that follows when the
 * light goes out. They also check the exact STARTED, STOPPED, ERROR sequence when every
 * AudioRecord read fails, and that a quick stop and start leaves the earlier capture thread ended.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.media.AudioRecord;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;
import com.alnorix.vlc.stubs.StandInPhone;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TxUid3AudioDecoderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty log; the
     * failure loop makes its own log per case instead.
     */
    private final MessageLog log = new MessageLog();

    @Before
    public void setUp() {
        StandInPhone.setUp("samsung", "SM-G930F");
        StandInPhone.grant(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void decodesTheUidFromTheMicrophone() throws Exception {
        StandInPhone.pointLight(StandInPhone.MICROPHONE, 0xA1B2C3);
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, context, log.handler);

        decoder.start();
        assertTrue(log.await(MsgWhat.UID, 5000));
        assertEquals(VlcDecoderSource.AUDIO, log.first(MsgWhat.STARTED));
        // UID bytes come most significant first: 0xA1B2C3 arrives as A1, B2, C3.
        assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, (byte[]) log.first(MsgWhat.UID));

        StandInPhone.lightOff();
        assertTrue(log.await(MsgWhat.LOST, 5000));
        decoder.stop();
        assertTrue(log.await(MsgWhat.STOPPED, 5000));
        // Exactly one UID message for the whole run: the same value is reported once, not once per
        // read.
        assertEquals(1, log.count(MsgWhat.UID));
    }

    @Test
    public void failingReadGivesError4AndStops() throws Exception {
        // Both error codes must end the same way; the source returns the code on every read, so no
        // sample is ever delivered.
        for (int failure : new int[] {AudioRecord.ERROR_INVALID_OPERATION, AudioRecord.ERROR_DEAD_OBJECT}) {
            MessageLog log = new MessageLog();
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                    return failure;
                }
            });
            VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, context, log.handler);

            decoder.start();
            assertTrue(log.await(MsgWhat.ERROR, 5000));
            // This list is the whole log, so STOPPED must come before ERROR, with no UID or LOST
            // in between.
            assertEquals(Arrays.asList(MsgWhat.STARTED.value, MsgWhat.STOPPED.value, MsgWhat.ERROR.value), log.whats);
            assertEquals(4, ((VlcDecoderError) log.first(MsgWhat.ERROR)).getId());
        }
    }

    @Test
    public void quickRestartLeavesOnlyTheNewCaptureThreadReading() throws Exception {
        StandInPhone.pointLight(StandInPhone.MICROPHONE, 0xA1B2C3);
        // The cast gives access to getState and to the object whose monitor the test holds below.
        TxUid3Decoder decoder = (TxUid3Decoder) VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, context, log.handler);
        decoder.start();
        assertTrue(log.await(MsgWhat.UID, 5000));
        Field field = TxUid3AudioDecoder.class.getDeclaredField("captureThread");
        field.setAccessible(true);
        Thread oldThread = (Thread) field.get(decoder);

        // Holding the decoder's monitor keeps the old thread in its UID callback, between two
        // reads, while the decoder stops and starts again.
        synchronized (decoder) {
            decoder.stop();
            decoder.start();
            // getState runs on the thread that holds the monitor, which Java monitors allow
            // because they are reentrant.
            assertTrue(log.await(() -> decoder.getState() == TxUid3Decoder.DecoderState.RUNNING, 5000));
        }
        // Once the monitor is released, the old thread must finish within two seconds rather than
        // keep reading beside the new one.
        oldThread.join(2000);
        assertFalse(oldThread.isAlive());
        decoder.stop();
    }
}
