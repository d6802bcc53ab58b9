/*
 * The object of an ERROR message: which error it is, whether the decoder stopped for good, and a
 * text for the developer.
 */
package com.alnorix.vlc;

/**
 * Error reported by a VLC decoder or by VlcDecoderFactory.
 */
public class VlcDecoderError {
    private final int id;
    private final boolean fatal;
    private final String message;

    /**
     * @param id		Identifier of the error (1: a permission is missing, 4: the source failed)
     * @param fatal		True when the decoder can no longer be used
     * @param message	A text describing the error
     */
    public VlcDecoderError(final int id, final boolean fatal, final String message) {
        this.id = id;
        this.fatal = fatal;
        this.message = message;
    }

    public int getId() { return id; }

    public boolean isFatal() { return fatal; }

    public String getMessage() { return message; }
}
