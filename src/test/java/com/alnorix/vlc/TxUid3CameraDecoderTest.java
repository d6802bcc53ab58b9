/*
 * Runs the camera decoder from VlcDecoderFactory against cameras that StandInPhone registers. It
 * checks the messages in MessageLog and the sessions StandInPhone records as "id WxH exposure ISO"
 * strings. Private state is read by reflection through field, above all the cameraLock semaphore,
 * whose single free permit the tests expect once the camera has been let go. The scenarios cover
 * decoding from each camera and switching cameras for CAMERA_ANY. They also cover reopening after
 * exposure drift, failed sessions, device errors, cameras the probe rejects, clamping of capture
 * settings, and a stop that comes while the decoder is still starting.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;
import com.alnorix.vlc.stubs.StandInPhone;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TxUid3CameraDecoderTest {
    private static final int UID = 0x123456;
    /**
     * 0x123456 is expected as bytes 12, 34, 56, most significant first.
     */
    private static final byte[] UID_BYTES = {0x12, 0x34, 0x56};
    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    private static final int FRONT = CameraCharacteristics.LENS_FACING_FRONT;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Not final, because several tests replace the log for each case or restart.
     */
    private MessageLog log = new MessageLog();

    @Before
    public void setUp() {
        StandInPhone.setUp("samsung", "SM-G930F");
        StandInPhone.grant(Manifest.permission.CAMERA);
    }

    private void addFrontAndBackCameras() {
        StandInPhone.addCamera("0", BACK);
        StandInPhone.addCamera("1", FRONT);
    }

    /**
     * Reads a private field of TxUid3CameraDecoder by name; a missing or unreadable field fails
     * the test as an AssertionError instead of a checked exception.
     */
    private static Object field(Object decoder, String name) {
        try {
            Field field = TxUid3CameraDecoder.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(decoder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int freePermits(Object decoder) {
        return ((Semaphore) field(decoder, "cameraLock")).availablePermits();
    }

    @Test
    public void decodesTheUidFromTheBackAndTheFrontCamera() throws Exception {
        addFrontAndBackCameras();
        // A second back camera "2" exists, yet the expected session below opens only "0", so
        // CAMERA_BACK must take camera "0" here.
        StandInPhone.addCamera("2", BACK);
        // Each case holds the source, the camera id expected in the session, the calibration
        // width, height and offset read back from the decoder, and the value given to padRows.
        Object[][] cases = {
                {VlcDecoderSource.CAMERA_BACK, "0", Arrays.asList(657, 427, 0.0f), 0},
                {VlcDecoderSource.CAMERA_FRONT, "1", Arrays.asList(663, 440, 0.4f), 64}};
        for (Object[] c : cases) {
            log = new MessageLog();
            // setUp runs again per case, because the session assert below expects only this case's
            // session in the list.
            StandInPhone.setUp("samsung", "SM-G930F");
            StandInPhone.padRows((int) c[3]);
            StandInPhone.pointLight((String) c[1], UID);
            VlcDecoder decoder = VlcDecoderFactory.getDecoder((VlcDecoderSource) c[0], context, log.handler);

            decoder.start();
            assertTrue(log.await(MsgWhat.UID, 5000));
            assertEquals(c[0], log.first(MsgWhat.STARTED));
            assertArrayEquals(UID_BYTES, (byte[]) log.first(MsgWhat.UID));
            // Both cameras get the same request: 640x480 at 1,000,000 ns exposure and ISO 400.
            assertEquals(Arrays.asList(c[1] + " 640x480 1000000ns ISO400"), StandInPhone.sessions());
            // The calibration differs per camera on this phone: the back gets 657 by 427 with
            // offset 0, the front 663 by 440 with offset 0.4.
            assertEquals(c[2], Arrays.asList(field(decoder, "calibrationWidth"), field(decoder, "calibrationHeight"),
                    field(decoder, "calibrationOffset")));

            StandInPhone.lightOff();
            assertTrue(log.await(MsgWhat.LOST, 5000));
            decoder.stop();
            assertTrue(log.await(MsgWhat.STOPPED, 5000));
        }
    }

    @Test
    public void anyCameraMovesToTheOtherCameraWhileNoUidIsSeen() throws Exception {
        addFrontAndBackCameras();
        StandInPhone.pointLight("0", UID);
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_ANY, context, log.handler);

        // The light points at the back camera, but the sessions below show the front camera "1"
        // opened first; with no UID for 3.5 seconds the decoder moves to "0", and the UID arrives
        // within the next 5 seconds.
        decoder.start();
        assertTrue(log.await(MsgWhat.STARTED, 5000));
        assertFalse(log.await(MsgWhat.UID, 3500));
        assertTrue(log.await(MsgWhat.UID, 5000));
        assertArrayEquals(UID_BYTES, (byte[]) log.first(MsgWhat.UID));
        assertEquals(VlcDecoderSource.CAMERA_ANY, log.first(MsgWhat.STARTED));
        // Two cameras were opened, yet only one STARTED is posted, so the switch is not announced.
        assertEquals(1, log.count(MsgWhat.STARTED));
        assertEquals(Arrays.asList("1 640x480 1000000ns ISO400", "0 640x480 1000000ns ISO400"),
                StandInPhone.sessions());
        decoder.stop();
        assertTrue(log.await(MsgWhat.STOPPED, 5000));
    }

    @Test
    public void exposureDriftOnANexus5ReopensTheSameCamera() throws Exception {
        StandInPhone.setUp("LGE", "Nexus 5");
        addFrontAndBackCameras();
        // The camera reports 2,000,000 ns of exposure used against the 1,000,000 ns requested; on
        // this Nexus 5 that mismatch leads to a second session on the same camera "0".
        StandInPhone.setUsedCaptureValues(2_000_000L, null);
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, context, log.handler);

        decoder.start();
        assertTrue(log.await(() -> StandInPhone.sessions().size() == 2, 5000));
        assertEquals("0 640x480 1000000ns ISO400", StandInPhone.sessions().get(1));

        StandInPhone.pointLight("0", UID);
        assertTrue(log.await(MsgWhat.UID, 5000));
        // The reopen is not announced as another STARTED.
        assertEquals(1, log.count(MsgWhat.STARTED));
        decoder.stop();
        assertTrue(log.await(MsgWhat.STOPPED, 5000));

        // Started again with no UID in sight, the camera is gone when the drift reopens it.
        StandInPhone.lightOff();
        int sessions = StandInPhone.sessions().size();
        decoder.start();
        assertTrue(log.await(() -> StandInPhone.sessions().size() > sessions, 5000));
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Removing camera "0" while the drift reopens it must end in error 4, with the permit back
        // so that the semaphore shows one free.
        shadowOf(manager).removeCamera("0");
        assertTrue(log.await(MsgWhat.ERROR, 5000));
        assertEquals(4, ((VlcDecoderError) log.first(MsgWhat.ERROR)).getId());
        assertEquals(1, freePermits(decoder));
    }

    @Test
    public void failedSessionCreationReopensTheCameraUpToThreeTimes() throws Exception {
        addFrontAndBackCameras();
        StandInPhone.pointLight("0", UID);
        // Three failed session creations still end in a UID with one STARTED; four failures,
        // below, end in error 4 and no STARTED.
        StandInPhone.failSessions(3);
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, context, log.handler);

        decoder.start();
        assertTrue(log.await(MsgWhat.UID, 5000));
        assertEquals(1, log.count(MsgWhat.STARTED));
        decoder.stop();
        assertTrue(log.await(MsgWhat.STOPPED, 5000));

        log = new MessageLog();
        StandInPhone.failSessions(4);
        decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, context, log.handler);
        decoder.start();
        assertTrue(log.await(MsgWhat.ERROR, 5000));
        assertEquals(4, ((VlcDecoderError) log.first(MsgWhat.ERROR)).getId());
        assertEquals(0, log.count(MsgWhat.STARTED));
    }

    @Test
    public void deviceErrorOrDisconnectWhileRunningKeepsOnePermit() throws Exception {
        addFrontAndBackCameras();
        StandInPhone.pointLight("0", UID);
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, context, log.handler);
        decoder.start();
        assertTrue(log.await(MsgWhat.UID, 5000));

        CameraDevice.StateCallback callback = (CameraDevice.StateCallback) field(decoder, "cameraStateCallback");
        CameraDevice device = (CameraDevice) field(decoder, "cameraDevice");
        ((Handler) field(decoder, "cameraHandler")).post(() -> callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE));
        // A second session shows the decoder reopened the camera after the device error, and the
        // permit count settles back at one.
        assertTrue(log.await(() -> StandInPhone.sessions().size() == 2, 5000));
        assertTrue(log.await(() -> freePermits(decoder) == 1, 2000));

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // After a disconnect the decoder drops its device reference and keeps exactly one free
        // permit.
        shadowOf(manager).triggerDisconnect();
        assertTrue(log.await(() -> field(decoder, "cameraDevice") == null, 2000));
        assertEquals(1, freePermits(decoder));
        decoder.stop();
        assertTrue(log.await(MsgWhat.STOPPED, 5000));
        int uids = log.count(MsgWhat.UID);
        // A restart after the disconnect must decode again and post a second STARTED with no
        // ERROR.
        decoder.start();
        assertTrue(log.await(() -> log.count(MsgWhat.UID) > uids, 5000));
        assertEquals(2, log.count(MsgWhat.STARTED));
        assertEquals(0, log.count(MsgWhat.ERROR));
        decoder.stop();
    }

    @Test
    public void cameraThatTheProbeRejectsGivesError4() throws Exception {
        int[] aeOff = {CameraCharacteristics.CONTROL_AE_MODE_OFF};
        Range<Integer> sensitivities = new Range<>(100, 1600);
        Range<Long> exposures = new Range<>(10_000L, 1_000_000_000L);
        Size vga = new Size(640, 480);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Each pass adds one camera the probe must reject: a LEGACY hardware level, no AE OFF
        // mode, or no output size. Each must give a fatal error 4, no STARTED, a free permit and
        // no camera thread left.
        for (int i = 0; i < 3; i++) {
            log = new MessageLog();
            if (i == 0) {
                StandInPhone.addCamera("legacy", BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        aeOff, sensitivities, exposures, vga);
            } else if (i == 1) {
                StandInPhone.addCamera("no AE OFF", BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                        new int[] {CameraCharacteristics.CONTROL_AE_MODE_ON}, sensitivities, exposures, vga);
            } else {
                StandInPhone.addCamera("no YUV", BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                        aeOff, sensitivities, exposures);
            }
            VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, context, log.handler);

            decoder.start();
            assertTrue(log.await(MsgWhat.ERROR, 2000));
            VlcDecoderError error = (VlcDecoderError) log.first(MsgWhat.ERROR);
            assertEquals(4, error.getId());
            assertTrue(error.isFatal());
            assertEquals(0, log.count(MsgWhat.STARTED));
            assertEquals(1, freePermits(decoder));
            assertEquals(null, field(decoder, "cameraThread"));
            // Only one camera exists at this point, so index 0 removes it before the next pass
            // adds its own.
            shadowOf(manager).removeCamera(manager.getCameraIdList()[0]);
        }
    }

    @Test
    public void sensitivityAndExposureAreClampedToTheSensorRanges() throws Exception {
        int[] aeOff = {CameraCharacteristics.CONTROL_AE_MODE_OFF};
        int level = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
        // The back camera's floors lie above the usual request of 1,000,000 ns at ISO 400, so both
        // values are raised to 2,000,000 ns and ISO 800.
        StandInPhone.addCamera("0", BACK, level, aeOff, new Range<>(800, 1600),
                new Range<>(2_000_000L, 1_000_000_000L), new Size(640, 480));
        // The front camera's ceilings lie below that request, so both values are lowered to
        // 500,000 ns and ISO 200.
        StandInPhone.addCamera("1", FRONT, level, aeOff, new Range<>(100, 200),
                new Range<>(10_000L, 500_000L), new Size(640, 480));

        for (VlcDecoderSource source : new VlcDecoderSource[] {VlcDecoderSource.CAMERA_BACK, VlcDecoderSource.CAMERA_FRONT}) {
            log = new MessageLog();
            VlcDecoder decoder = VlcDecoderFactory.getDecoder(source, context, log.handler);
            decoder.start();
            assertTrue(log.await(MsgWhat.STARTED, 5000));
            decoder.stop();
            assertTrue(log.await(MsgWhat.STOPPED, 5000));
        }
        assertEquals(Arrays.asList("0 640x480 2000000ns ISO800", "1 640x480 500000ns ISO200"),
                StandInPhone.sessions());
    }

    @Test
    public void stopWhileStartingStopsWithoutStarting() throws Exception {
        addFrontAndBackCameras();
        StandInPhone.holdSessions();
        TxUid3Decoder decoder = (TxUid3Decoder) VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK,
                context, log.handler);

        // The held session keeps the decoder STARTING; stop() waits for the permit that its
        // configuration returns, so the session is let go only once stop() has begun.
        decoder.start();
        // stop() runs on its own thread because it waits for a permit that returns only after the
        // held session is released.
        Thread stopping = new Thread(decoder::stop);
        stopping.start();
        // The return value is ignored; the wait just lets stop() reach HALTING before the sessions
        // are released.
        log.await(() -> decoder.getState() == TxUid3Decoder.DecoderState.HALTING, 5000);
        StandInPhone.releaseSessions();
        stopping.join(5000);
        assertTrue(log.await(MsgWhat.STOPPED, 5000));
        // The released session must not start the decoder, and it must not be counted as an opened
        // session.
        assertEquals(0, log.count(MsgWhat.STARTED));
        assertEquals(0, StandInPhone.sessions().size());
    }
}
