/*
 * Chooses a VLC decoder source from the app's granted permissions and the device's cameras, and
 * builds the matching audio or camera decoder. getCompatibleDecoders() collects camera sources,
 * when CAMERA is granted and the API level is at least 21, plus AUDIO when RECORD_AUDIO is
 * granted. getDecoder() resolves AUTO against that set, rechecks permission and compatibility for
 * the chosen source, and constructs the decoder. Every failure is posted to the caller's Handler
 * as a fatal ERROR message and getDecoder() returns null; since messages are queued, the caller
 * sees the null before the error is handled.
 */
package com.alnorix.vlc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for code-free VLC decoder management.
 */
public final class VlcDecoderFactory {

  	private static final String LOG_TAG = "VLC_DECODER_FACTORY";
	
	
	
	/**
	 * Private constructor; the class is used only through its static methods.
	 */
	private VlcDecoderFactory() { }

    /**
     * Retrieves the available compatible sources for VLC decoding
     *
     * @param appContext Application's context
     * @return The set of compatible VLC decoders on this device
     * @see com.alnorix.vlc.VlcDecoder.VlcDecoderSource
     */
    public static Set<VlcDecoderSource> getCompatibleDecoders(final Context appContext) {
        // A fresh set is built on each call; it is empty when neither permission is granted or no
        // camera qualifies.
        HashSet<VlcDecoderSource> sources = new HashSet<>();
        sources.addAll(getCameraDecoders(appContext));

        if (hasRecordAudioPermission(appContext)) {
            sources.add(VlcDecoderSource.AUDIO);
        }

        return sources;
    }

    /**
     * Checks the permission through PackageManager for this package and logs an error when it is
     * not granted.
     */
    private static boolean hasRecordAudioPermission(final Context appContext) {
        if (appContext.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, appContext
                .getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        Log.e(LOG_TAG, "The RECORD_AUDIO permission is missing");
        return false;
    }
    
    private static Set<VlcDecoderSource> getCameraDecoders(final Context appContext) {
        Set<VlcDecoderSource> sources = new HashSet<>();

        // Camera decoding requires API level 21
        if (appContext.getPackageManager().checkPermission(Manifest.permission.CAMERA,
                appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            // Below API level 21 the empty set is returned even with CAMERA granted, so any camera
            // source later fails the compatibility check with error code 4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sources = TxUid3CameraDecoder.getAvailableSources(appContext);
            }
        } else {
            Log.e(LOG_TAG, "The CAMERA permission is missing");
        }

        return sources;
    }

    /**
     * Factory method for <code>TxUid3Decoder</code> objects
     *
     * @param source     Source to use on the current device
     * @param appContext Application's context
     * @param callback Callback or Handler for the decoder actions
     * @return The newly created decoder
     * @see com.alnorix.vlc.TxUid3Decoder
     * @see com.alnorix.vlc.VlcDecoder
     * @see com.alnorix.vlc.VlcDecoder.MsgWhat
     * @see com.alnorix.vlc.VlcDecoderError
     */
    public static VlcDecoder getDecoder(VlcDecoderSource source, final Context appContext, final Handler.Callback
            callback) {
        // Wraps the callback in a Handler created on the calling thread, which therefore needs a
        // Looper; an empty token and group location 0 are passed on.
        return getDecoder(source, appContext, new Handler(callback), "", 0);
    }


    @Deprecated
    public static VlcDecoder getDecoder(VlcDecoderSource source, final Context appContext, final Handler.Callback
            callback, final String oauth_token, final int groupLocation) {
        return getDecoder(source, appContext, new Handler(callback), oauth_token, groupLocation);
    }

    /**
     * Factory method for <code>TxUid3Decoder</code> objects
     *
     * @param source     Source to use on the current device
     * @param appContext Application's context
     * @param outHandler Handler for the decoder actions
     * @return The newly created decoder
     * @see com.alnorix.vlc.TxUid3Decoder
     * @see com.alnorix.vlc.VlcDecoder
     * @see com.alnorix.vlc.VlcDecoder.MsgWhat
     * @see com.alnorix.vlc.VlcDecoderError
     */
    public static VlcDecoder getDecoder(VlcDecoderSource source, final Context appContext, Handler outHandler) {
        // Delegates with an empty token and group location 0.
        return getDecoder(source, appContext, outHandler, "", 0);
    }

    @Deprecated
    public static VlcDecoder getDecoder(VlcDecoderSource source, final Context appContext, Handler outHandler, final
                                        String oauth_token, final int groupLocation) {
        TxUid3Decoder decoder = null;
        PackageManager pckManager = appContext.getPackageManager();

        // AUTO takes the first available source in the order CAMERA_ANY, CAMERA_BACK,
        // CAMERA_FRONT, AUDIO; for example, with both permissions and only a back camera it
        // resolves to CAMERA_BACK.
        if (source == VlcDecoderSource.AUTO) {
            Set<VlcDecoderSource> sources = getCompatibleDecoders(appContext);

            if (sources.contains(VlcDecoderSource.CAMERA_ANY)) {
                source = VlcDecoderSource.CAMERA_ANY;
            } else if (sources.contains(VlcDecoderSource.CAMERA_BACK)) {
                source = VlcDecoderSource.CAMERA_BACK;
            } else if (sources.contains(VlcDecoderSource.CAMERA_FRONT)) {
                source = VlcDecoderSource.CAMERA_FRONT;
            } else if (sources.contains(VlcDecoderSource.AUDIO)) {
                source = VlcDecoderSource.AUDIO;
            } else {
                // The RECORD_AUDIO permission is missing and no compatible camera is available
                String errMsg = "The RECORD_AUDIO permission is missing and device has no compatible camera.";

                // The message names both permissions only when CAMERA is denied; otherwise CAMERA
                // was granted but no compatible camera was found.
                if (pckManager.checkPermission(Manifest.permission.CAMERA, appContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                    errMsg = "The RECORD_AUDIO and CAMERA permission are missing.";
                }

                outHandler.sendMessage(outHandler.obtainMessage(VlcDecoder.MsgWhat.ERROR.value,
                        new VlcDecoderError(1, true, errMsg)));

                // decoder is still null here.
                return decoder;
            }

        }

        // The permission is checked again because the caller may pass AUDIO directly instead of
        // AUTO.
        if (source == VlcDecoderSource.AUDIO) {
            if (hasRecordAudioPermission(appContext)) {
                decoder = new TxUid3AudioDecoder(appContext, outHandler, oauth_token, groupLocation);
            } else {
                outHandler.sendMessage(outHandler.obtainMessage(VlcDecoder.MsgWhat.ERROR.value,
                        new VlcDecoderError(1, true,
                                "The RECORD_AUDIO permission is missing.")));
            }
        } else {
            // Any non-AUDIO source, including one resolved from AUTO, is treated as a camera
            // source, checked for permission first and then against the current compatible camera
            // set.
            if (pckManager.checkPermission(Manifest.permission.CAMERA, appContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                outHandler.sendMessage(outHandler.obtainMessage(VlcDecoder.MsgWhat.ERROR.value,
                        new VlcDecoderError(1, true,
                                "The CAMERA permission is missing.")));
            } else {
                if (getCameraDecoders(appContext).contains(source)) {
                    decoder = new TxUid3CameraDecoder(appContext, outHandler, oauth_token, groupLocation, source);
                } else {
                    // Error code 4 marks a camera source the device does not offer, as opposed to
                    // code 1 for missing permissions.
                    outHandler.sendMessage(outHandler.obtainMessage(VlcDecoder.MsgWhat.ERROR.value,
                            new VlcDecoderError(4, true,
                            "The requested camera is not compatible with Geo-VLC.")));
                }
            }
        }

        // Null whenever an error message was posted above.
        return decoder;
    }
}
