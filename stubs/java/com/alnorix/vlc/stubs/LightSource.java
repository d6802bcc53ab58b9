/*
 * STAND-IN light source for the tests and the example: what a lamp sending a UID looks like to
 * the microphone dongle and to a camera, in the plain scheme that the stand-in native decoder
 * (stubs/native/vlc_decoder.c) reads. It is not the real modulation.
 */
package com.alnorix.vlc.stubs;

import java.util.Arrays;

public final class LightSource {
    /** Sync and 24 bits, most significant first: bands of a frame, blocks of audio samples. */
    private static final int SYMBOLS = 26;
    private static final int AUDIO_BLOCK = 64;
    private static final short AUDIO_LEVEL = 8000;
    private static final byte BRIGHT = (byte) 220, DARK = 20;

    private LightSource() { }

    private static boolean symbol(int uid, int index) {
        return index == 0 || (index >= 2 && ((uid >> (SYMBOLS - 1 - index)) & 1) == 1);
    }

    /** The 26 x 64 microphone samples that carry uid. */
    public static short[] audioSamples(int uid) {
        short[] samples = new short[SYMBOLS * AUDIO_BLOCK];
        for (int block = 0; block < SYMBOLS; block++) {
            Arrays.fill(samples, block * AUDIO_BLOCK, (block + 1) * AUDIO_BLOCK,
                    symbol(uid, block) ? AUDIO_LEVEL : (short) -AUDIO_LEVEL);
        }
        return samples;
    }

    /** The luminance plane (width x height bytes) of a camera frame that carries uid. */
    public static byte[] frame(int uid, int width, int height) {
        byte[] luma = new byte[width * height];
        for (int band = 0; band < SYMBOLS; band++) {
            Arrays.fill(luma, band * height / SYMBOLS * width, (band + 1) * height / SYMBOLS * width,
                    symbol(uid, band) ? BRIGHT : DARK);
        }
        return luma;
    }
}
