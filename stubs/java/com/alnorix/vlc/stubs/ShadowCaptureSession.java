/*
 * STAND-IN camera device output, a Robolectric shadow listed in robolectric.properties: while a
 * capture session's repeating request runs, about every 50 ms a frame reaches each target
 * ImageReader through its surface (its luminance is what StandInPhone says that camera sees, see
 * ShadowFrameImage), and a given CaptureCallback gets a completed capture with the exposure time
 * and sensitivity that the camera used. Delivery stops when the session or the camera closes.
 */
package com.alnorix.vlc.stubs;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 50;

    @RealObject private CameraCaptureSessionImpl session;
    private ScheduledExecutorService frames;

    @Implementation
    @Override
    protected synchronized int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
        stopFrames();
        String cameraId = session.getDevice().getId();
        long exposureTime = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        int sensitivity = request.get(CaptureRequest.SENSOR_SENSITIVITY);
        for (Surface surface : request.getTargets()) {
            StandInPhone.sessionStarted(cameraId, readerOf(surface), exposureTime, sensitivity);
        }
        frames = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "StandInCamera-" + cameraId);
            thread.setDaemon(true);
            return thread;
        });
        frames.scheduleAtFixedRate(() -> {
            if (cameraClosed()) {
                stopFrames();
                return;
            }
            for (Surface surface : request.getTargets()) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
            if (callback != null) {
                TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_EXPOSURE_TIME, StandInPhone.usedExposureTime(exposureTime))
                        .set(CaptureResult.SENSOR_SENSITIVITY, StandInPhone.usedSensitivity(sensitivity))
                        .build();
                handler.post(() -> callback.onCaptureCompleted(session, request, result));
            }
        }, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        return 1;
    }

    @Implementation
    @Override
    protected void close() {
        stopFrames();
        super.close();
    }

    private synchronized void stopFrames() {
        if (frames != null) {
            frames.shutdown();
            frames = null;
        }
    }

    private boolean cameraClosed() {
        return ReflectionHelpers.getField(Shadow.extract(session.getDevice()), "closed");
    }

    /** Robolectric's ImageReader surface is an inner class of its ImageReader shadow. */
    static ImageReader readerOf(Surface surface) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
    }
}
