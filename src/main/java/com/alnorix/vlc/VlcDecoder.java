/*
 * The public face of a VLC decoder, as VlcDecoderFactory hands it to the app: the sources a
 * decoder can read, the messages it posts to the app's Handler, and the calls that drive it.
 */
package com.alnorix.vlc;

/**
 * VLC decoder of 24-bit light-source IDs (UID3).
 */
public interface VlcDecoder {

    /**
     * Where a decoder takes its signal from; AUTO lets the factory choose.
     */
    enum VlcDecoderSource { AUTO, CAMERA_ANY, CAMERA_BACK, CAMERA_FRONT, AUDIO }

    /**
     * The <code>what</code> of each message posted to the app's Handler. STARTED carries the
     * source, UID the UID as three bytes, ERROR a <code>VlcDecoderError</code>.
     */
    enum MsgWhat {
        STARTED(0), STOPPED(1), UID(2), LOST(3), ERROR(4);

        public final int value;

        MsgWhat(int value) {
            this.value = value;
        }
    }

    /**
     * Starts decoding; STARTED is posted once the source runs.
     */
    void start();

    /**
     * Stops decoding; STOPPED is posted once the source is released.
     */
    void stop();

    /**
     * Adds a group location to decode for.
     * @param groupLocation	Group location
     */
    void addGroupLocation(int groupLocation);

    /**
     * Clears the decoder's cache.
     * @return True on success
     */
    boolean clearDecoderCache();
}
