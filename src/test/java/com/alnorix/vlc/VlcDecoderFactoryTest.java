package com.alnorix.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;
import com.alnorix.vlc.stubs.StandInPhone;

import java.util.Collections;
import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VlcDecoderFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Not final, because assertErrorAndNoDecoder swaps in a fresh log after each error check.
     */
    private MessageLog log = new MessageLog();

    @Before
    public void setUp() {
        StandInPhone.setUp("samsung", "SM-G930F");
        StandInPhone.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        StandInPhone.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
    }

    /**
     * Checks that the factory returned null, that an ERROR message arrives within the wait given
     * to await, and that the error has the expected id and is fatal.
     */
    private void assertErrorAndNoDecoder(int id, VlcDecoder decoder) throws InterruptedException {
        assertNull(decoder);
        assertTrue(log.await(MsgWhat.ERROR, 1000));
        VlcDecoderError error = (VlcDecoderError) log.first(MsgWhat.ERROR);
        assertEquals(id, error.getId());
        assertTrue(error.isFatal());
        // A new log keeps this ERROR from satisfying the next call's await and first.
        log = new MessageLog();
    }

    @Test
    public void compatibleSourcesFollowThePermissionsAndTheDeviceProfile() {
        StandInPhone.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertEquals(EnumSet.of(VlcDecoderSource.CAMERA_ANY, VlcDecoderSource.CAMERA_BACK,
                VlcDecoderSource.CAMERA_FRONT, VlcDecoderSource.AUDIO), VlcDecoderFactory.getCompatibleDecoders(context));

        // StandInPhone.setUp changes only the model here; cameras and permissions stay, yet only
        // AUDIO is expected for this model.
        StandInPhone.setUp("samsung", "SM-X000");
        assertEquals(EnumSet.of(VlcDecoderSource.AUDIO), VlcDecoderFactory.getCompatibleDecoders(context));

        // No arguments denies both CAMERA and RECORD_AUDIO, so no source is compatible.
        StandInPhone.grant();
        assertEquals(Collections.emptySet(), VlcDecoderFactory.getCompatibleDecoders(context));
    }

    @Test
    public void autoTakesTheFirstOfAnyCameraBackFrontAndAudio() {
        StandInPhone.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TxUid3Decoder decoder = (TxUid3Decoder) VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO, context, log);
        assertEquals(VlcDecoderSource.CAMERA_ANY, decoder.getSource());

        StandInPhone.setUp("samsung", "SM-X000");
        // With cameras ruled out by the model, AUTO falls through to AUDIO and builds the audio
        // subclass.
        decoder = (TxUid3Decoder) VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO, context, log.handler, "", 0);
        assertEquals(VlcDecoderSource.AUDIO, decoder.getSource());
        assertTrue(decoder instanceof TxUid3AudioDecoder);
    }

    @Test
    public void missingPermissionsGiveError1AndNoDecoder() throws Exception {
        StandInPhone.grant();
        assertErrorAndNoDecoder(1, VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO, context, log.handler));

        StandInPhone.grant(Manifest.permission.CAMERA);
        // CAMERA alone does not cover the AUDIO source, which still gives error 1.
        assertErrorAndNoDecoder(1, VlcDecoderFactory.getDecoder(VlcDecoderSource.AUDIO, context, log.handler));

        StandInPhone.grant(Manifest.permission.RECORD_AUDIO);
        assertErrorAndNoDecoder(1, VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, context, log.handler));
    }

    @Test
    public void cameraSourceThatTheDeviceDoesNotOfferGivesError4AndNoDecoder() throws Exception {
        StandInPhone.setUp("samsung", "SM-X000");
        StandInPhone.grant(Manifest.permission.CAMERA);
        // The permission is granted, so error 4 comes from the model, not from missing
        // permissions.
        assertErrorAndNoDecoder(4, VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_FRONT, context, log.handler));
    }
}
