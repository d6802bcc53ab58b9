/*
 * STAND-IN for the native decoder library "vlc_decoder", which can't be had here. It implements
 * the native methods that TxUid3Decoder's subclasses declare, with fixed camera settings and a
 * plain made-up UID scheme (the one LightSource in stubs/java sends), not the real decoder's:
 * - camera: the frame's rows in 26 equal bands, top first; band 0 bright and band 1 dark are the
 *   sync, bands 2 to 25 the 24 bits, most significant first, a band whose mean luminance lies
 *   above the midpoint of bands 0 and 1 being 1. Band 0 must be at least 64 above band 1.
 * - audio: the first 26 blocks of 64 samples; block 0 with a mean above +1000 and block 1 with a
 *   mean below -1000 are the sync, blocks 2 to 25 the bits, a positive mean being 1.
 * Each processed buffer calls back the decoder's retNativeNewUid(int) with the UID, or -1.
 */
#include <jni.h>

#define BANDS 26
#define AUDIO_BLOCK 64
#define NO_UID (-1)

/* Settings by the PARAM_ indices of TxUid3CameraDecoder: processing resolution, front and back
 * exposure (1e9 / value ns), front and back sensitivity, AWB off, colour correction fast, AF off,
 * focus distance 0, AE off, TEMPLATE_PREVIEW. */
static const jlong camera_params[] = { 307200, 1000, 1000, 400, 400, 0, 1, 0, 0, 0, 1 };

static jint frame_width, frame_height;

static void report_uid(JNIEnv *env, jobject decoder, jint uid) {
    jclass cls = (*env)->GetObjectClass(env, decoder);
    jmethodID callback = (*env)->GetMethodID(env, cls, "retNativeNewUid", "(I)V");
    if (callback != NULL) {
        (*env)->CallVoidMethod(env, decoder, callback, uid);
    }
}

JNIEXPORT jlong JNICALL Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeGetParam(JNIEnv *env, jobject self,
        jint name) {
    if (name < 0 || name >= (jint) (sizeof camera_params / sizeof camera_params[0])) {
        return 0;
    }
    return camera_params[name];
}

JNIEXPORT jboolean JNICALL Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeInitCamera(JNIEnv *env, jobject self,
        jint layout, jint w, jint h, jint orientation, jint calibration_width, jint calibration_height, jfloat calibration_offset) {
    frame_width = w;
    frame_height = h;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeProcessCameraBuffer(JNIEnv *env,
        jobject self, jbyteArray buffer) {
    jsize length = (*env)->GetArrayLength(env, buffer);
    jint uid = NO_UID;
    double means[BANDS];

    if (frame_width > 0 && frame_height >= BANDS && (jlong) frame_width * frame_height <= length) {
        jbyte *luma = (*env)->GetByteArrayElements(env, buffer, NULL);
        for (int band = 0; band < BANDS; band++) {
            int first = band * frame_height / BANDS, end = (band + 1) * frame_height / BANDS;
            double sum = 0;
            for (int row = first; row < end; row++) {
                for (int col = 0; col < frame_width; col++) {
                    sum += (unsigned char) luma[row * frame_width + col];
                }
            }
            means[band] = sum / ((double) (end - first) * frame_width);
        }
        (*env)->ReleaseByteArrayElements(env, buffer, luma, JNI_ABORT);

        if (means[0] - means[1] >= 64) {
            double midpoint = (means[0] + means[1]) / 2;
            uid = 0;
            for (int band = 2; band < BANDS; band++) {
                uid = (uid << 1) | (means[band] > midpoint ? 1 : 0);
            }
        }
    }
    report_uid(env, self, uid);
}

JNIEXPORT void JNICALL Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeFinishCamera(JNIEnv *env, jobject self) {
    frame_width = 0;
    frame_height = 0;
}

JNIEXPORT jboolean JNICALL Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeInitAudio(JNIEnv *env, jobject self,
        jint buffer_size) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeProcessAudioBuffer(JNIEnv *env,
        jobject self, jshortArray buffer, jint count) {
    jint uid = NO_UID;

    if (count >= BANDS * AUDIO_BLOCK && (*env)->GetArrayLength(env, buffer) >= BANDS * AUDIO_BLOCK) {
        jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
        double means[BANDS];
        for (int block = 0; block < BANDS; block++) {
            double sum = 0;
            for (int i = 0; i < AUDIO_BLOCK; i++) {
                sum += samples[block * AUDIO_BLOCK + i];
            }
            means[block] = sum / AUDIO_BLOCK;
        }
        (*env)->ReleaseShortArrayElements(env, buffer, samples, JNI_ABORT);

        if (means[0] > 1000 && means[1] < -1000) {
            uid = 0;
            for (int block = 2; block < BANDS; block++) {
                uid = (uid << 1) | (means[block] > 0 ? 1 : 0);
            }
        }
    }
    report_uid(env, self, uid);
}

JNIEXPORT void JNICALL Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeFinishAudio(JNIEnv *env, jobject self) {
}
