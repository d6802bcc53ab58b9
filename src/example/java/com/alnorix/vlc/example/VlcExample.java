/*
 * The library's start: one short example that does an app's part, hosted by Robolectric on the
 * stand-in phone of stubs/ (a front camera "1" and a back camera "0"). It grants the permissions,
 * prints the compatible sources, gets a decoder with a Handler.Callback, starts it, prints each
 * message, and stops it once a UID has come or after a few seconds. Settings (system properties):
 * vlc.source (AUTO, AUDIO, CAMERA_FRONT, CAMERA_BACK, CAMERA_ANY), vlc.uid (hex), vlc.light
 * (back, front, microphone or none), vlc.phone (manufacturer,model) and vlc.grant (a comma list
 * of CAMERA and RECORD_AUDIO, or none).
 */
package com.alnorix.vlc.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnorix.vlc.VlcDecoder;
import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;
import com.alnorix.vlc.VlcDecoderError;
import com.alnorix.vlc.VlcDecoderFactory;
import com.alnorix.vlc.stubs.StandInPhone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VlcExample {
    private static final long RUN_MS = 8000, AFTER_STOP_MS = 500;

    private boolean uidOrErrorSeen;

    private boolean print(Message msg) {
        MsgWhat what = null;
        for (MsgWhat candidate : MsgWhat.values()) {
            what = candidate.value == msg.what ? candidate : what;
        }
        String text = String.valueOf(what);
        if (what == MsgWhat.STARTED) {
            text += " " + msg.obj;
        } else if (what == MsgWhat.UID) {
            for (byte b : (byte[]) msg.obj) {
                text += String.format(" %02X", b);
            }
        } else if (what == MsgWhat.ERROR) {
            VlcDecoderError error = (VlcDecoderError) msg.obj;
            text += " " + error.getId() + (error.isFatal() ? " fatal: " : " not fatal: ") + error.getMessage();
        }
        System.out.println(text);
        uidOrErrorSeen |= what == MsgWhat.UID || what == MsgWhat.ERROR;
        return true;
    }

    private void runMainLooper(long ms, boolean untilUidOrError) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !(untilUidOrError && uidOrErrorSeen)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws InterruptedException {
        String source = System.getProperty("vlc.source", "AUTO");
        int uid = Integer.parseInt(System.getProperty("vlc.uid", "A1B2C3"), 16);
        String light = System.getProperty("vlc.light", "back");
        String[] phone = System.getProperty("vlc.phone", "samsung,SM-G930F").split(",", 2);
        List<String> permissions = new ArrayList<>();
        for (String permission : System.getProperty("vlc.grant", "CAMERA,RECORD_AUDIO").split(",")) {
            if (permission.equals("CAMERA") || permission.equals("RECORD_AUDIO")) {
                permissions.add("android.permission." + permission);
            }
        }

        StandInPhone.setUp(phone[0], phone[1]);
        StandInPhone.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        StandInPhone.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        StandInPhone.grant(permissions.toArray(new String[0]));
        String target = light.equals("back") ? "0" : light.equals("front") ? "1"
                : light.equals("microphone") ? StandInPhone.MICROPHONE : null;
        StandInPhone.pointLight(target, uid);
        System.out.printf("Phone %s %s, granted %s, light %s sending %06X%n", phone[0], phone[1], permissions,
                light, uid);

        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Compatible sources: " + VlcDecoderFactory.getCompatibleDecoders(context));
        Handler.Callback callback = this::print;
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.valueOf(source), context, callback);
        if (decoder == null) {
            System.out.println("No decoder for " + source);
            runMainLooper(AFTER_STOP_MS, false);
            return;
        }
        System.out.println("Starting a decoder for " + source);
        decoder.start();
        runMainLooper(RUN_MS, true);
        System.out.println("Stopping");
        decoder.stop();
        runMainLooper(AFTER_STOP_MS, false);
    }
}
