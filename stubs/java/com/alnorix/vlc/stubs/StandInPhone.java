/*
 * STAND-IN phone for the tests and the example, on Robolectric: its make and model, its Camera2
 * cameras, the app's granted permissions, and where the stand-in light source points (a camera
 * or the microphone). ShadowCaptureSession and ShadowFrameImage (listed in robolectric.properties)
 * turn a running capture session into frames and capture results from what is set here, and
 * ShadowCameraDevice fails or holds capture sessions when told to.
 */
package com.alnorix.vlc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StandInPhone {
    public static final String MICROPHONE = "microphone";
    /** Time the microphone takes to fill one read. */
    private static final long AUDIO_READ_MS = 20;

    private static volatile String lightTarget;
    private static volatile int lightUid;
    private static volatile Long usedExposureTime;
    private static volatile Integer usedSensitivity;
    private static volatile int rowPadding;
    private static final AtomicInteger sessionFailures = new AtomicInteger();
    private static volatile CountDownLatch sessionHold = new CountDownLatch(0);
    private static final Map<ImageReader, String> readerCameras = new ConcurrentHashMap<>();
    private static final List<String> sessions = Collections.synchronizedList(new ArrayList<>());

    private StandInPhone() { }

    /** A new phone of that make and model, no light, the microphone connected. */
    public static void setUp(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        lightOff();
        setUsedCaptureValues(null, null);
        failSessions(0);
        releaseSessions();
        padRows(0);
        readerCameras.clear();
        sessions.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(AUDIO_READ_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                short[] signal = MICROPHONE.equals(lightTarget) ? LightSource.audioSamples(lightUid) : new short[1];
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = signal[i % signal.length];
                }
                return sizeInShorts;
            }
        });
    }

    /**
     * Grants exactly these of CAMERA and RECORD_AUDIO, as the app's manifest requests them and
     * the user allows them.
     */
    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = permissions;
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app).grantPermissions(permissions);
    }

    /** A full-level camera with AE OFF, ISO 100-1600, 10 us to 1 s exposure and three YUV sizes. */
    public static void addCamera(String id, int facing) {
        addCamera(id, facing, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                new int[] {CameraCharacteristics.CONTROL_AE_MODE_OFF, CameraCharacteristics.CONTROL_AE_MODE_ON},
                new Range<>(100, 1600), new Range<>(10_000L, 1_000_000_000L),
                new Size(1280, 720), new Size(640, 480), new Size(320, 240));
    }

    public static void addCamera(String id, int facing, int hardwareLevel, int[] aeModes,
            Range<Integer> sensitivityRange, Range<Long> exposureTimeRange, Size... yuvSizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.RAW_SENSOR, new Size(4000, 3000));
        for (Size size : yuvSizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, aeModes);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, sensitivityRange);
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, exposureTimeRange);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION,
                facing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** Points the light source, sending uid, at a camera id or at MICROPHONE. */
    public static void pointLight(String target, int uid) {
        lightUid = uid;
        lightTarget = target;
    }

    public static void lightOff() {
        lightTarget = null;
    }

    /** Exposure time and sensitivity that the cameras really use; null: the request's. */
    public static void setUsedCaptureValues(Long exposureTime, Integer sensitivity) {
        usedExposureTime = exposureTime;
        usedSensitivity = sensitivity;
    }

    /** The next count capture sessions fail to be created. */
    public static void failSessions(int count) {
        sessionFailures.set(count);
    }

    static boolean takeSessionFailure() {
        return sessionFailures.getAndUpdate(left -> Math.max(0, left - 1)) > 0;
    }

    /** Capture sessions created from now on wait to be configured until releaseSessions. */
    public static void holdSessions() {
        sessionHold = new CountDownLatch(1);
    }

    public static void releaseSessions() {
        sessionHold.countDown();
    }

    static void awaitSessionRelease() {
        try {
            sessionHold.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Bytes of padding after each row of the cameras' luminance planes (row stride above width). */
    public static void padRows(int bytes) {
        rowPadding = bytes;
    }

    static int rowStride(ImageReader reader) {
        return reader.getWidth() + rowPadding;
    }

    /** Each repeating request started so far: "camera-id WxH exposure-ns ISO". */
    public static List<String> sessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions);
        }
    }

    static void sessionStarted(String cameraId, ImageReader reader, long exposureTime, int sensitivity) {
        readerCameras.put(reader, cameraId);
        sessions.add(cameraId + " " + reader.getWidth() + "x" + reader.getHeight() + " "
                + exposureTime + "ns ISO" + sensitivity);
    }

    static long usedExposureTime(long requested) {
        Long used = usedExposureTime;
        return used != null ? used : requested;
    }

    static int usedSensitivity(int requested) {
        Integer used = usedSensitivity;
        return used != null ? used : requested;
    }

    /**
     * What the camera reading into reader sees, the light source's frame or darkness, as a
     * luminance plane whose rows are rowStride bytes apart.
     */
    static byte[] luminance(ImageReader reader) {
        int width = reader.getWidth(), height = reader.getHeight(), stride = rowStride(reader);
        String cameraId = readerCameras.get(reader);
        byte[] frame = cameraId != null && cameraId.equals(lightTarget)
                ? LightSource.frame(lightUid, width, height) : new byte[width * height];
        byte[] plane = new byte[stride * (height - 1) + width];
        for (int row = 0; row < height; row++) {
            System.arraycopy(frame, row * width, plane, row * stride, width);
        }
        return plane;
    }
}
