/*
 * Runs a Camera2 camera and passes the luminance plane of every YUV frame to native processing
 * code, whose parameters also set the capture size, exposure, sensitivity and control modes. The
 * constructor probes the device once per requested facing and stores the results in per-facing
 * configurations. startDecoding copies one of them into the working fields, starts a handler
 * thread and opens the camera. The device, session and capture callbacks then chain through
 * session creation and the repeating request to the RUNNING state and native setup. The cameraLock
 * semaphore is held across each asynchronous open or close and released by whichever callback ends
 * it, while the static LOCK serialises state checks. Cameras are reopened or switched when a timer
 * expires or the reported exposure drifts.
 */
package com.alnorix.vlc;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class TxUid3CameraDecoder extends TxUid3Decoder {

    // Constants
    private static final int FACING_FRONT_VALUE = 1;
    /**
     * Passed to nativeInitCamera as its layout argument to tell it which facing produced the
     * frames.
     */
    private static final int FACING_BACK_VALUE = 2;

    // Indices for nativeGetParam
    private static final int PARAM_PROCESSING_RESOLUTION = 0;
    /**
     * Slot numbers for nativeGetParam; every camera setting comes from the native side and is
     * never hard-coded here.
     */
    private static final int PARAM_FRONT_EXPOSURE_TIME = 1;
    private static final int PARAM_BACK_EXPOSURE_TIME = 2;
    private static final int PARAM_FRONT_SENSITIVITY = 3;
    private static final int PARAM_BACK_SENSITIVITY = 4;
    private static final int PARAM_AWB_MODE = 5;
    private static final int PARAM_COLOR_CORRECTION_MODE = 6;
    private static final int PARAM_AF_MODE = 7;
    private static final int PARAM_FOCUS_DISTANCE = 8;
    private static final int PARAM_AE_MODE = 9;
    private static final int PARAM_TEMPLATE_TYPE = 10;

    // Static variables
    private static final String TAG = "VlcCameraDecoder";
    /**
     * Returned by getDecoderVersion, just as TAG is returned by getDecoderName.
     */
    private static final String VERSION = "4.0";
    /**
     * Caps the reopen attempts made after a session-creation or device error, counted together
     * through openRetryCount.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Static, so one monitor serialises the state checks and transitions of every instance of this
     * decoder, not just this one.
     */
    private static final Object LOCK = new Object();

    // Camera parameters
    private Integer sensitivity;
    /**
     * The working values that applyConfig copies from frontConfig or backConfig;
     * buildCaptureRequest and nativeInitCamera read them from here, so they must describe the
     * camera that is currently open.
     */
    private Long exposureTime;
    private int calibrationWidth, calibrationHeight;
    private float calibrationOffset;

    // Flags
    private boolean nativeInitialized = false;

    // Camera 2 API elements
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice cameraDevice;
    private ImageReader imageReader;
    private CameraCaptureSession captureSession;
    private CaptureRequest captureRequest;
    /**
     * Set by swapCamera so that the onClosed of the device it closes only clears the flag; without
     * it, onClosed would release cameraLock and switch to IDLE in the middle of a swap.
     */
    private boolean swapping;
    private String cameraId;
    private Integer sensorOrientation;

    // Decoder configuration variables
    private long lastOpenTime = 0L;
    /**
     * Milliseconds a camera may stay open with the timer running before a CAMERA_ANY decoder moves
     * to the other camera.
     */
    private long backTimeout = 4000L;
    private long frontTimeout = 4000L;
    private int exposureMismatchCount = 0;
    /**
     * Number of mismatching capture results tolerated before the same camera is reopened.
     */
    private int mismatchLimit = 30;
    private int openRetryCount = 0;
    private String label = "Camera";
    private Integer previewWidth = 0, previewHeight = 0;
    /**
     * One permit. It is taken before a device is opened or closed and given back by the callback
     * that finishes the operation, or directly on a path that has no device left.
     */
    private final Semaphore cameraLock;

    // Variables set by constructor
    private final VlcDecoder.VlcDecoderSource requestedSource;
    /**
     * May differ from requestedSource: CAMERA_ANY is never stored here, only the concrete facing
     * in use.
     */
    private VlcDecoder.VlcDecoderSource currentSource;

    // Helper classes
    private class CameraConfig {
        String cameraId;
        Integer previewWidth = 0;
        Integer previewHeight = 0;
        Integer sensorOrientation;
        Integer sensitivity;
        Long exposureTime;
        int calibrationWidth, calibrationHeight;
        float calibrationOffset;
    }

    /**
     * Null when that facing was not requested or when findCamera rejected it.
     */
    private CameraConfig frontConfig;
    private CameraConfig backConfig;

    // Constructors
    public TxUid3CameraDecoder(Context appContext, Handler appHandler, String oauth_token, int groupLocation, VlcDecoder.VlcDecoderSource vlcSource) {

        // The superclass constructor runs first and is followed by all field initialisers,
        // including cameraManager, so findCamera below can already use both context and
        // cameraManager.
        super(appContext, appHandler, oauth_token, groupLocation);

        requestedSource = vlcSource;

        // Only the facings the requested source can use are probed; the other configuration stays
        // null.
        if(vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_ANY || vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_BACK) {
            backConfig = findCamera(VlcDecoder.VlcDecoderSource.CAMERA_BACK);
        }
        if(vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_ANY || vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) {
            frontConfig = findCamera(VlcDecoder.VlcDecoderSource.CAMERA_FRONT);
        }

        cameraLock = new Semaphore(1);
        currentSource = vlcSource;
        // A CAMERA_ANY decoder always starts on the front camera; swapCamera later alternates
        // between the two.
        if(currentSource == VlcDecoder.VlcDecoderSource.CAMERA_ANY) {
            currentSource = VlcDecoder.VlcDecoderSource.CAMERA_FRONT;
        }
    }

    public TxUid3CameraDecoder(Context appContext, Handler.Callback appCallback, String oauth_token, int groupLocation, VlcDecoder.VlcDecoderSource vlcSource) {

        // Handler(Callback) binds to the looper of the calling thread, so this constructor must be
        // called on a thread that has one.
        this(appContext, new Handler(appCallback), oauth_token, groupLocation, vlcSource);
    }

    // Static methods
    protected static Set<VlcDecoder.VlcDecoderSource> getAvailableSources(Context context) {

        // Availability depends only on DeviceCameraProfiles; the context argument, camera permission and
        // hardware checks play no part here, unlike in findCamera.
        Set<VlcDecoder.VlcDecoderSource> availableSources = new HashSet<>();

        if(DeviceCameraProfiles.getProfile(VlcDecoder.VlcDecoderSource.CAMERA_FRONT) != null) {
            availableSources.add(VlcDecoder.VlcDecoderSource.CAMERA_FRONT);
        }
        if(DeviceCameraProfiles.getProfile(VlcDecoder.VlcDecoderSource.CAMERA_BACK) != null) {
            availableSources.add(VlcDecoder.VlcDecoderSource.CAMERA_BACK);
        }
        // CAMERA_ANY is offered only when both facings have a profile, since it alternates between
        // them.
        if (availableSources.contains(VlcDecoder.VlcDecoderSource.CAMERA_FRONT) && availableSources.contains(VlcDecoder.VlcDecoderSource.CAMERA_BACK)) {
            availableSources.add(VlcDecoder.VlcDecoderSource.CAMERA_ANY);
        }

        return availableSources;
    }

    @Override
    protected void startDecoding() {

        synchronized (LOCK) {
            // Starting goes ahead only from BUSY, and only if the move to STARTING is accepted;
            // otherwise a repeated or late call returns with nothing changed.
            if(getState() != DecoderState.BUSY || !setState(DecoderState.STARTING)) {
                return;
            }
        }

        // Acquire camera
        try {
            // Waits up to 2.5 s for a previous open or close to finish. The permit taken here
            // stays held until onConfigured, onConfigureFailed or createCaptureSession gives it
            // back.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                reportError(4, true, "Camera opening locker timeout.");
                return;
            }
        } catch (Exception e) {
            reportError(4, true, "Camera opening locker error: " + e.toString());
            return;
        }

        // Start camera thread
        startCameraThread();

        // Start camera
        try {
            // Loads the working fields of the chosen facing; the preview size and camera id used
            // just below come from this step. A facing that the probe rejected has no
            // configuration and fails here.
            if(currentSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT) {
                applyConfig(frontConfig);
            } else if(currentSource == VlcDecoder.VlcDecoderSource.CAMERA_BACK) {
                applyConfig(backConfig);
            }

            // Holds up to 20 YUV_420_888 images at the chosen preview size. The listener is set
            // before opening so frames are delivered on the camera thread from the start.
            imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 20);
            imageReader.setOnImageAvailableListener(imageListener, cameraHandler);
            cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
        } catch (Exception e) {
            // No camera callback will follow to return the permit or end the camera thread.
            cameraLock.release();
            stopCameraThread();
            reportError(4, true, "Camera cannot be opened: " + e.toString());
        }
    }

    @Override
    protected void stopDecoding() {

        // Only a running or starting decoder can be halted; HALTING is set while LOCK is held, so
        // the image listener stops feeding frames to native code.
        synchronized (LOCK) {
            if(!(getState() == DecoderState.RUNNING || getState() == DecoderState.STARTING)) {
                return;
            }

            setState(DecoderState.HALTING);
        }

        // Stop camera; the lock is released here only if no device is left to release it in onClosed
        boolean camLock = false;
        try {
            // Blocks without a time limit until any open or swap still in progress returns the
            // permit.
            cameraLock.acquire();

            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            } else {
                camLock = true;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            // Do nothing
        } finally {
            // Reached only when no device was open, because no onClosed callback will follow to
            // return the permit and move to IDLE.
            if(camLock) {
                cameraLock.release();
                setState(DecoderState.IDLE);
            }

            if(cameraThread != null) {
                stopCameraThread();
            }

            // Clean-up
            nativeFinishCamera();
            nativeInitialized = false;
        }
    }

    @Override
    protected final VlcDecoder.VlcDecoderSource getSource() {
        // Reports the source that was asked for, which may be CAMERA_ANY, whereas getDecoderId
        // follows the camera currently in use.
        return requestedSource;
    }

    @Override
    protected String getDecoderId() {

        String name;

        switch (currentSource) {
            case CAMERA_BACK:
                name =  "CameraBack";
                break;
            case CAMERA_FRONT:
                name = "CameraFront";
                break;
            default:
                name = "CameraUnknown";
        }

        return name;
    }

    @Override
    protected String getDecoderName() {
        return TAG;
    }

    @Override
    protected String getDecoderVersion() {
        return VERSION;
    }

    @Override
    protected void setCurrentUid(int uid) {

        super.setCurrentUid(uid);

        // A uid of UNSET_VALUE starts the swap timer and the exposure-mismatch checks from now;
        // any other uid stops both by zeroing lastOpenTime.
        if(uid == UNSET_VALUE) {
            lastOpenTime = System.currentTimeMillis();
        } else {
            lastOpenTime = 0;
        }
    }

    private void startCameraThread() {
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        // All camera, session, capture and image callbacks run on this thread's looper.
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    private void stopCameraThread() {

        // quitSafely lets messages already due run before the looper ends; the join then waits at
        // most 500 ms, and the fields are cleared only if the wait was not interrupted.
        cameraThread.quitSafely();

        try {
            cameraThread.join(500);
            cameraThread = null;
            cameraHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private CameraConfig findCamera(VlcDecoder.VlcDecoderSource vlcSource) {

        // Without camera permission no camera is probed and the configuration stays null.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        int cameraFacing;

        switch (vlcSource) {
            case CAMERA_FRONT:
                cameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
                break;
            case CAMERA_BACK:
                cameraFacing = CameraCharacteristics.LENS_FACING_BACK;
                break;
            default:
                return null;
        }

        try {
            // Only the first camera with the wanted facing is examined: if it fails any check
            // below the method returns null and does not try the next camera with that facing.
            for (String id : cameraManager.getCameraIdList()) {

                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);

                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != cameraFacing) {
                    continue;
                }

                CameraConfig cameraConfig = new CameraConfig();
                cameraConfig.cameraId = id;

                Integer level = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Legacy-level devices are rejected, as are devices that report no level.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return null;
                }

                int[] availableAeModes = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                boolean aeOff = false;
                // Manual exposure needs the AE OFF mode, so a camera without it is rejected.
                for(int mode : availableAeModes) {
                    if(mode == CameraCharacteristics.CONTROL_AE_MODE_OFF) {
                        aeOff = true;
                        break;
                    }
                }
                if(!aeOff) {
                    return null;
                }

                StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null || !map.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                    return null;
                }
                for(Size size : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                    // Chooses the output size whose pixel count is nearest to the native
                    // processing resolution. The start value 0x0 makes the first size win whenever
                    // it is closer than the target itself; for a target of 307200, 640x480
                    // (difference 0) beats 1280x720 (difference 614400). The strict comparison
                    // keeps the earlier size on ties.
                    if(Math.abs(size.getWidth() * size.getHeight() - nativeGetParam(PARAM_PROCESSING_RESOLUTION))
                            < Math.abs(cameraConfig.previewWidth * cameraConfig.previewHeight
                            - nativeGetParam(PARAM_PROCESSING_RESOLUTION))) {
                        cameraConfig.previewWidth = size.getWidth();
                        cameraConfig.previewHeight = size.getHeight();
                    }
                }

                cameraConfig.sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

                // The native sensitivity is clamped into the sensor's range; with a range of 100
                // to 1600, a value of 50 becomes 100 and 3200 becomes 1600.
                cameraConfig.sensitivity = (int)nativeGetParam(vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT ?
                        PARAM_FRONT_SENSITIVITY : PARAM_BACK_SENSITIVITY);
                if(cameraConfig.sensitivity < c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getLower()) {
                    cameraConfig.sensitivity = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getLower();
                } else if(cameraConfig.sensitivity > c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getUpper()) {
                    cameraConfig.sensitivity = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getUpper();
                }

                // The native value is a fraction of a second: one second in nanoseconds divided by
                // it (1000 gives 1,000,000 ns) is clamped against the sensor's exposure time range in
                // the same way as sensitivity.
                cameraConfig.exposureTime = 1000000000L / nativeGetParam(vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT ?
                        PARAM_FRONT_EXPOSURE_TIME : PARAM_BACK_EXPOSURE_TIME);
                if(cameraConfig.exposureTime < c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower()) {
                    cameraConfig.exposureTime = c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower();
                } else if (cameraConfig.exposureTime > c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getUpper()) {
                    cameraConfig.exposureTime = c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getUpper();
                }

                DeviceCameraProfiles.Profile profile = DeviceCameraProfiles.getProfile(vlcSource);
                // A missing profile, or one with zero or negative width or height, rejects the
                // camera, so calibration values are always positive when a configuration is
                // returned.
                if(profile == null || profile.width <= 0 || profile.height <= 0) {
                    return null;
                }

                cameraConfig.calibrationWidth = profile.width;
                cameraConfig.calibrationHeight = profile.height;
                cameraConfig.calibrationOffset = profile.offset;

                return cameraConfig;
            }
        } catch (CameraAccessException e) {
            // Do nothing
        }

        return null;
    }

    private void applyConfig(CameraConfig config) {
        // Overwrites every working field, so no value from the previously used camera is left
        // behind after a swap.
        cameraId = config.cameraId;
        previewWidth = config.previewWidth;
        previewHeight = config.previewHeight;
        sensorOrientation = config.sensorOrientation;
        sensitivity = config.sensitivity;
        exposureTime = config.exposureTime;
        calibrationWidth = config.calibrationWidth;
        calibrationHeight = config.calibrationHeight;
        calibrationOffset = config.calibrationOffset;
    }

    /**
     * Closes the current camera and opens the camera for vlcSource, or the other facing when
     * vlcSource is CAMERA_ANY. Passing currentSource reopens the same camera, which is how the
     * retries and the mismatch recovery work.
     */
    private void swapCamera(VlcDecoder.VlcDecoderSource vlcSource) {

        synchronized (LOCK) {
            // Only a running or starting decoder can swap; the move from RUNNING back to STARTING
            // makes onConfigured complete the setup again for the new camera. A retry while the
            // camera is still opening stays in STARTING.
            if(getState() != DecoderState.RUNNING && getState() != DecoderState.STARTING) {
                return;
            }

            if(getState() == DecoderState.RUNNING) {
                skipStartNotice = true;

                if(!setState(DecoderState.STARTING)) {
                    return;
                }
            }
        }

        // Acquire camera
        try {
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                reportError(4, true, "Camera swapping locker timeout.");
                return;
            }
        } catch (Exception e) {
            reportError(4, true, "Camera swapping locker error: " + e.toString());
            return;
        }

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            // Must be set before the device is closed so that its onClosed callback leaves the
            // permit alone; this method keeps holding it until the new session is configured.
            // After a device error no device is left, and no onClosed would clear it.
            swapping = true;
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        // Native state belongs to the old camera's size and orientation, so it is reset and
        // rebuilt in onConfigured.
        nativeFinishCamera();
        nativeInitialized = false;

        // Example: while running on the front camera, CAMERA_ANY picks the back camera; any other
        // value is used as given.
        currentSource = vlcSource == VlcDecoder.VlcDecoderSource.CAMERA_ANY ?
                ( currentSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT ? VlcDecoder.VlcDecoderSource.CAMERA_BACK : VlcDecoder.VlcDecoderSource.CAMERA_FRONT) :
                vlcSource;

        applyConfig(currentSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT ? frontConfig : backConfig);

        // If the state left STARTING while the old camera was closing, no new camera is opened;
        // the flag is cleared and the permit returned here, since no callback will do it.
        if(getState() == DecoderState.STARTING) {
            try {
                imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 20);
                imageReader.setOnImageAvailableListener(imageListener, cameraHandler);
                cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
            } catch (Exception e) {
                // No camera callback will follow to return the permit.
                cameraLock.release();
                reportError(4, true, "Camera cannot be opened while swapping: " + e.toString());
            }
        } else {
            swapping = false;
            cameraLock.release();
        }
    }

    /**
     * Called from onOpened. Every exit path either hands the permit on to the session callbacks or
     * releases it.
     */
    private void createCaptureSession() {

        if(cameraDevice == null) {
            cameraLock.release();
            return;
        }

        try {
            cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()), sessionStateCallback, cameraHandler);
        } catch (CameraAccessException e) {
            cameraLock.release();
            // Up to MAX_RETRIES failures lead to a reopen of the same camera through swapCamera;
            // after that the error is reported.
            if(openRetryCount < MAX_RETRIES) {
                openRetryCount += 1;
                swapCamera(currentSource);
            } else {
                reportError(4, true, "Camera session creation error: " + e.toString());
            }
        }
    }

    private CaptureRequest buildCaptureRequest() {

        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest((int) nativeGetParam(PARAM_TEMPLATE_TYPE));
            builder.set(CaptureRequest.CONTROL_AWB_MODE, (int) nativeGetParam(PARAM_AWB_MODE));
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, (int) nativeGetParam(PARAM_COLOR_CORRECTION_MODE));
            builder.set(CaptureRequest.CONTROL_AF_MODE, (int) nativeGetParam(PARAM_AF_MODE));
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, (float) nativeGetParam(PARAM_FOCUS_DISTANCE));
            builder.set(CaptureRequest.CONTROL_AE_MODE, (int) nativeGetParam(PARAM_AE_MODE));

            // The stored exposure is in nanoseconds. A failure anywhere in this method is reported
            // and null is returned.
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);

            // The image reader's surface is the only output, matching the single surface the
            // session was created with.
            builder.addTarget(imageReader.getSurface());

            return builder.build();
        } catch (Exception e) {
            reportError(4, true, "Camera capture request creation error: " + e.toString());
        }

        return null;
    }

    // JNI native methods
    private native long nativeGetParam(int name);
    /**
     * Receives the facing value, preview size, sensor orientation and the three calibration
     * values, in that order; the result becomes nativeInitialized.
     */
    private native boolean nativeInitCamera(int layout, int w, int h, int orientation, int calibrationWidth, int calibrationHeight, float calibrationOffset);
    /**
     * Receives only the luminance bytes, width times height of them, copied from the first image
     * plane.
     */
    private native void nativeProcessCameraBuffer(byte[] buffer);
    private native void nativeFinishCamera();

    // Callbacks and helper objects
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // A new device starts with a clean mismatch count so that drift from the previous
            // camera does not carry over.
            exposureMismatchCount = 0;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // While the camera is still opening, the permit taken for the open is returned here,
            // since no session callback will follow; a running decoder holds no permit.
            camera.close();
            if(getState() == DecoderState.STARTING) {
                cameraLock.release();
            }
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // As in onDisconnected, only an open still in progress holds the permit.
            camera.close();
            if(getState() == DecoderState.STARTING) {
                cameraLock.release();
            }
            cameraDevice = null;

            // Device errors share the retry budget with session-creation errors.
            if(openRetryCount < MAX_RETRIES) {
                openRetryCount += 1;
                swapCamera(currentSource);
            } else {
                reportError(4, true, "Camera state callback error: " + error);
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // Inside a swap, the open started by swapCamera still owns the permit. A halting
            // decoder's close comes from stopDecoding, or ends an open that stopDecoding waits
            // for; its permit is returned here along with the move to IDLE. A close after a
            // disconnect or device error while starting or running returns none, since
            // onDisconnected and onError have seen to the permit.
            if(swapping) {
                swapping = false;
            } else if(getState() == DecoderState.HALTING) {
                cameraLock.release();
                setState(DecoderState.IDLE);
            }

            cameraDevice = null;
        }
    };

    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {

            // The device closed before the session was ready, so only the permit is returned.
            if(cameraDevice == null) {
                cameraLock.release();
                return;
            }

            try {
                // If a stop or a failure moved the state away from STARTING, the session is left
                // unused and only the permit is returned.
                if(getState() == DecoderState.STARTING) {
                    captureRequest = buildCaptureRequest();
                    captureSession = session;

                    // The capture callback, and with it the exposure-mismatch check, is attached
                    // only on one specific device model; elsewhere no per-frame result callback is
                    // set.
                    if(Build.MANUFACTURER.equals("LGE") && Build.MODEL.equals("Nexus 5")) {
                        captureSession.setRepeatingRequest(captureRequest, captureCallback, cameraHandler);
                    } else {
                        captureSession.setRepeatingRequest(captureRequest, null, cameraHandler);
                    }

                    // If RUNNING is refused, the decoder is stopped here; the code below still
                    // runs afterwards. stopDecoding takes no monitor of the decoder, which a stop()
                    // in progress holds while it waits for the permit returned below.
                    if (!setState(DecoderState.RUNNING)) {
                        stopDecoding();
                    }

                    // Initialised after RUNNING is set, so the image listener drops frames until
                    // this sets nativeInitialized.
                    nativeInitialized = nativeInitCamera(
                            currentSource == VlcDecoder.VlcDecoderSource.CAMERA_FRONT ? FACING_FRONT_VALUE : FACING_BACK_VALUE,
                            previewWidth,
                            previewHeight,
                            sensorOrientation,
                            calibrationWidth,
                            calibrationHeight,
                            calibrationOffset);

                    // Starts the swap timer and enables the exposure checks for the newly opened
                    // camera.
                    setCurrentUid(UNSET_VALUE);
                }

                cameraLock.release();
            } catch (CameraAccessException e) {
                cameraLock.release();
                reportError(4, true, "Camera capture request setting error: " + e.toString());
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // The permit is returned before reporting so a later start or stop does not have to
            // wait for it.
            cameraLock.release();
            reportError(4, true, "Camera configuration failed");
        }
    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            try {
                // A frame counts as a mismatch when the actual exposure or sensitivity is outside
                // 0.5 to 1.5 times the requested value. With 1,000,000 ns requested, 1,600,000 ns
                // counts and 1,400,000 ns does not.
                if (lastOpenTime != 0
                        && (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) > request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) * 1.5
                        || result.get(CaptureResult.SENSOR_EXPOSURE_TIME) < request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) * 0.5
                        || result.get(CaptureResult.SENSOR_SENSITIVITY) > request.get(CaptureRequest.SENSOR_SENSITIVITY) * 1.5
                        || result.get(CaptureResult.SENSOR_SENSITIVITY) < request.get(CaptureRequest.SENSOR_SENSITIVITY) * 0.5)) {
                    exposureMismatchCount += 1;

                    // After mismatchLimit mismatching frames, 30 by default, the same camera is
                    // reopened and counting starts over.
                    if (exposureMismatchCount >= mismatchLimit) {
                        exposureMismatchCount = 0;
                        swapCamera(currentSource);
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    };

    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {

            // Frames that arrive while the decoder is not running are left in the reader and not
            // acquired.
            if(getState() != DecoderState.RUNNING) {
                return;
            }

            Image image;
            try {
                image = reader.acquireNextImage();
                if(image == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // Frames are dropped until native setup has finished, and also when their size differs
            // from the configured preview size, as can happen for frames left over from before a
            // swap.
            if(!nativeInitialized || image.getWidth() != previewWidth || image.getHeight() != previewHeight) {
                image.close();
                return;
            }

            // Only the first plane, the luminance, is copied, width bytes of each row; rows lie
            // a row stride apart, which may exceed the width. The image is closed before native
            // processing to free its slot in the reader.
            byte[] yBuffer = new byte[previewWidth * previewHeight];
            Image.Plane luminance = image.getPlanes()[0];
            ByteBuffer luminanceBuffer = luminance.getBuffer();
            for(int row = 0; row < previewHeight; row++) {
                luminanceBuffer.position(row * luminance.getRowStride());
                luminanceBuffer.get(yBuffer, row * previewWidth, previewWidth);
            }
            image.close();

            nativeProcessCameraBuffer(yBuffer);

            // Only a CAMERA_ANY decoder with its timer running switches cameras. Example: the
            // front camera opened at time t, a frame at t+4001 ms exceeds frontTimeout, and the
            // decoder moves to the back camera.
            if(requestedSource == VlcDecoder.VlcDecoderSource.CAMERA_ANY && lastOpenTime != 0) {
                if(System.currentTimeMillis() - lastOpenTime > (currentSource == VlcDecoder.VlcDecoderSource.CAMERA_BACK ? backTimeout : frontTimeout)) {
                    swapCamera(requestedSource);
                }
            }
        }
    };

    /**
     * Initialised after the superclass constructor and before the constructor body, so findCamera
     * can use it during construction.
     */
    private final CameraManager cameraManager = (CameraManager)context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

}
