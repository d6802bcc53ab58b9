/*
 * Checks which camera calibration DeviceCameraProfiles.getProfile picks from the Build
 * manufacturer and model that ShadowBuild sets, and when it picks none. The profile helper sets
 * both Build fields before each lookup and flattens a match to "width height offset", so each case
 * compares one string, or null when nothing matched.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceCameraProfilesTest {

    private static String profile(String manufacturer, String model, VlcDecoderSource source) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        DeviceCameraProfiles.Profile profile = DeviceCameraProfiles.getProfile(source);
        return profile == null ? null : profile.width + " " + profile.height + " " + profile.offset;
    }

    @Test
    public void nexus5XIsMatchedBeforeNexus5() {
        // The Nexus 5X expectations differ from the Nexus 5 row below, so a 5X must not be given
        // the Nexus 5 entry; its back camera has its own values.
        assertEquals("641 390 0.5", profile("LGE", "Nexus 5X", VlcDecoderSource.CAMERA_FRONT));
        assertEquals("731 597 -0.3", profile("LGE", "Nexus 5X", VlcDecoderSource.CAMERA_BACK));
        assertEquals("438 45 -0.4", profile("LGE", "Nexus 5", VlcDecoderSource.CAMERA_FRONT));
    }

    @Test
    public void unknownDeviceOrNonCameraSourceHasNoProfile() {
        assertNull(profile("LGE", "Nexus 4", VlcDecoderSource.CAMERA_BACK));
        // Only the capital letters of the manufacturer differ from the samsung phone the camera
        // tests calibrate, and here no profile comes back; AUDIO gets none even with lower-case
        // samsung.
        assertNull(profile("SAMSUNG", "SM-G930F", VlcDecoderSource.CAMERA_BACK));
        assertNull(profile("samsung", "SM-G930F", VlcDecoderSource.AUDIO));
    }
}
