/*
 * STAND-IN camera device faults, a Robolectric shadow listed in robolectric.properties: while
 * StandInPhone has session failures left, creating a capture session fails as a camera in error
 * would; otherwise Robolectric's own camera device goes on. While StandInPhone holds sessions,
 * creating one waits until they are released.
 */
package com.alnorix.vlc.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        StandInPhone.awaitSessionRelease();
        if (StandInPhone.takeSessionFailure()) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "stand-in session failure");
        }
        super.createCaptureSession(outputs, callback, handler);
    }
}
