/*
 * Tests the state handling and message posting of TxUid3Decoder through ImmediateDecoder, a
 * subclass whose startDecoding and stopDecoding change state at once on the calling thread and
 * count their calls. The tests cover which start and stop calls take effect, fatal and non-fatal
 * errors sent through reportError, and a fatal error from another thread during start. They also
 * cover UID reporting through the private retNativeNewUid, reached by reflection, and the group
 * location and cache calls. assertMessages idles the main looper once, then compares the whole
 * list of posted what values.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alnorix.vlc.TxUid3Decoder.DecoderState;
import com.alnorix.vlc.VlcDecoder.MsgWhat;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TxUid3DecoderTest {
    private final MessageLog log = new MessageLog();

    /** A decoder whose source starts and stops at once; it stays BUSY when told to. */
    private static final class ImmediateDecoder extends TxUid3Decoder {
        /**
         * When true, startDecoding sets no state, so start() leaves the decoder in BUSY, as the
         * first test checks.
         */
        boolean stayBusy;
        int starts, stops;
        /**
         * Runs between STARTING and RUNNING, so a test can act while the decoder is still
         * starting.
         */
        Runnable whileStarting = () -> { };

        ImmediateDecoder(Context context, MessageLog log) {
            super(context, log.handler, "", 0);
        }

        @Override protected void startDecoding() {
            starts++;
            if (!stayBusy) {
                setState(DecoderState.STARTING);
                whileStarting.run();
                setState(DecoderState.RUNNING);
            }
        }

        @Override protected void stopDecoding() {
            stops++;
            setState(DecoderState.HALTING);
            setState(DecoderState.IDLE);
        }

        @Override protected VlcDecoderSource getSource() { return VlcDecoderSource.AUDIO; }
        @Override protected String getDecoderId() { return "Immediate"; }
        @Override protected String getDecoderName() { return "Immediate"; }
        @Override protected String getDecoderVersion() { return "0"; }

        void receive(int uid) throws ReflectiveOperationException {
            Method callback = TxUid3Decoder.class.getDeclaredMethod("retNativeNewUid", int.class);
            callback.setAccessible(true);
            callback.invoke(this, uid);
        }
    }

    private final ImmediateDecoder decoder = new ImmediateDecoder(RuntimeEnvironment.getApplication(), log);

    private void assertMessages(MsgWhat... expected) throws InterruptedException {
        // A zero timeout still idles the looper once, because await checks the deadline only after
        // its first pass; the false condition just makes it return.
        log.await(() -> false, 0);
        int[] values = Arrays.stream(expected).mapToInt(what -> what.value).toArray();
        assertArrayEquals(values, log.whats.stream().mapToInt(Integer::intValue).toArray());
    }

    @Test
    public void startAndStopActOnlyWhereTheStateAllows() throws Exception {
        // stop() on an IDLE decoder does nothing: no stopDecoding call and no STOPPED message.
        decoder.stop();
        assertEquals(DecoderState.IDLE, decoder.getState());
        decoder.start();
        decoder.start();
        assertEquals(DecoderState.RUNNING, decoder.getState());
        assertEquals(1, decoder.starts);
        decoder.stop();
        decoder.stop();
        assertEquals(DecoderState.IDLE, decoder.getState());
        // The second start and the second stop each had no effect, so each hook ran once.
        assertEquals(1, decoder.stops);

        decoder.stayBusy = true;
        decoder.start();
        assertEquals(DecoderState.BUSY, decoder.getState());
        // Stopping from BUSY goes straight to IDLE without calling stopDecoding, yet still posts
        // the second STOPPED below.
        decoder.stop();
        assertEquals(DecoderState.IDLE, decoder.getState());
        assertEquals(1, decoder.stops);
        assertMessages(MsgWhat.STARTED, MsgWhat.STOPPED, MsgWhat.STOPPED);
    }

    @Test
    public void fatalErrorLeavesTheDecoderInErrorForGood() throws Exception {
        decoder.start();
        // A fatal error while RUNNING calls stopDecoding once and leaves ERROR, which a later
        // start or setState(IDLE) cannot change.
        decoder.reportError(7, true, "broken");
        assertEquals(DecoderState.ERROR, decoder.getState());
        assertEquals(1, decoder.stops);
        decoder.start();
        assertFalse(decoder.setState(DecoderState.IDLE));
        assertEquals(DecoderState.ERROR, decoder.getState());
        assertEquals(1, decoder.starts);

        // No STOPPED appears, even though stopDecoding ran inside the fatal error.
        assertMessages(MsgWhat.STARTED, MsgWhat.ERROR);
        VlcDecoderError error = (VlcDecoderError) log.first(MsgWhat.ERROR);
        assertEquals(7, error.getId());
        assertTrue(error.isFatal());
        assertEquals("broken", error.getMessage());
    }

    @Test
    public void fatalErrorFromTheDecodingThreadDuringStartDoesNotDeadlock() throws Exception {
        // The decoding thread reports a fatal error while start() is midway; whileStarting spins
        // until that thread blocks or ends, then lets start() finish. Both threads are daemons, so
        // a deadlock fails the join checks without keeping the JVM alive.
        Thread decoding = new Thread(() -> decoder.reportError(4, true, "camera failed"));
        decoding.setDaemon(true);
        decoder.whileStarting = () -> {
            decoding.start();
            while (decoding.isAlive() && decoding.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
        };
        Thread caller = new Thread(decoder::start);
        caller.setDaemon(true);
        caller.start();
        caller.join(2000);
        decoding.join(2000);
        assertFalse(caller.isAlive() || decoding.isAlive());
        assertEquals(DecoderState.ERROR, decoder.getState());
        assertEquals(1, decoder.stops);
    }

    @Test
    public void nonFatalErrorStopsTheDecoderWhichCanStartAgain() throws Exception {
        decoder.start();
        // A non-fatal error posts STOPPED and then ERROR, and leaves IDLE, from which stop() posts
        // nothing and start() works again.
        decoder.reportError(4, false, "read failed");
        assertEquals(DecoderState.IDLE, decoder.getState());
        decoder.stop();
        decoder.start();
        assertEquals(DecoderState.RUNNING, decoder.getState());
        assertMessages(MsgWhat.STARTED, MsgWhat.STOPPED, MsgWhat.ERROR, MsgWhat.STARTED);
        assertFalse(((VlcDecoderError) log.first(MsgWhat.ERROR)).isFatal());
    }

    @Test
    public void uidChangesAreReportedOnceAndRestartsAreNotAnnounced() throws Exception {
        // A UID received before start is not reported.
        decoder.receive(5);
        decoder.start();
        // UNSET while no UID is held gives no LOST; the repeated 0x011170 gives one UID, and the
        // two UNSETs give one LOST.
        decoder.receive(TxUid3Decoder.UNSET_VALUE);
        decoder.receive(0x011170);
        decoder.receive(0x011170);
        decoder.receive(TxUid3Decoder.UNSET_VALUE);
        decoder.receive(TxUid3Decoder.UNSET_VALUE);
        // STARTING is refused from RUNNING unless skipStartNotice is set; with it set, a restart
        // passes STARTING and RUNNING without a second STARTED.
        assertFalse(decoder.setState(DecoderState.STARTING));
        decoder.skipStartNotice = true;
        assertTrue(decoder.setState(DecoderState.STARTING));
        assertTrue(decoder.setState(DecoderState.RUNNING));
        decoder.stop();
        // After stop, a received UID is not reported.
        decoder.receive(6);

        assertMessages(MsgWhat.STARTED, MsgWhat.UID, MsgWhat.LOST, MsgWhat.STOPPED);
        // 0x011170 is expected as bytes 01, 11, 70.
        assertArrayEquals(new byte[] {0x01, 0x11, 0x70}, (byte[]) log.first(MsgWhat.UID));
    }

    @Test
    public void groupLocationAndCacheCallsAreNoOps() {
        // Neither call changes state or posts a message, and clearDecoderCache reports success.
        decoder.addGroupLocation(12);
        assertTrue(decoder.clearDecoderCache());
        assertEquals(DecoderState.IDLE, decoder.getState());
    }
}
