/*
 * Shared base for the UID3 decoders: it runs a state machine (IDLE, BUSY, STARTING, RUNNING,
 * HALTING, ERROR) and turns state changes and received UIDs into messages on the Handler it was
 * given. start() and stop() pick an action from the current state and pass the real work to the
 * subclass's startDecoding() and stopDecoding(). setState() is protected so subclasses can move
 * the machine forward; it checks each transition against the current state and rejects illegal
 * ones by returning false. Errors go through reportError(), and UID changes through
 * retNativeNewUid(), which reports each UID as three bytes.
 */
package com.alnorix.vlc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Template for UID3 VLC decoder.
 */
abstract class TxUid3Decoder implements VlcDecoder {
	/**
	 * ERROR is terminal: once entered, setState() refuses every further transition.
	 */
	protected enum DecoderState { IDLE, BUSY, STARTING, RUNNING, HALTING, ERROR }

	/**
	 * UID3 value that is not allowed.
	 * Used to mark that no UID is currently received.
	 */
	protected static final int UNSET_VALUE = -1;
	
	
	private static final String LOG_TAG = "VLC_DECODER";	

    /**
     * Both locks are static, so control calls and state access are serialised across all decoder
     * instances, not per object.
     */
    private static final Object CONTROL_LOCK = new Object();
    private static final Object STATE_LOCK = new Object();

    protected final Context context;
    private final Handler messageHandler;
    /**
     * Read and written only under STATE_LOCK, through getState() and setState().
     */
    private DecoderState state;
    /**
     * Starts at 0 rather than UNSET_VALUE; entering STARTING or HALTING resets it to UNSET_VALUE.
     */
    private int currentUid;
    /**
     * Last UID actually sent in a UID message; unlike currentUid it is not reset on STARTING or
     * HALTING, so it decides whether a LOST message is still owed.
     */
    private int reportedUid;
    /**
     * Set by stop() and cleared when a transition into IDLE succeeds or stop() finds the decoder
     * already IDLE; while it is set, start() returns at once.
     */
    private boolean stopRequested;
    /**
     * When true, RUNNING may go back to STARTING and the next RUNNING sends no STARTED message;
     * that RUNNING transition clears it again.
     */
    protected boolean skipStartNotice;

    
    /**
     * Sets up a new decoder
     * @param appContext			Application's context
     * @param appHandler			Handler for message handling
     * @param oauth_token			OAuth token (unused)
     * @param initialGroupLocation	Initial group location (unused)
     */
    @SuppressLint("UseSparseArrays")
	public TxUid3Decoder(final Context appContext, final Handler appHandler, final String
			oauth_token, final int initialGroupLocation) {
        this.messageHandler = appHandler;
        this.context = appContext;
        this.state = DecoderState.IDLE;
        this.reportedUid = UNSET_VALUE;
        // Loads the native library on every construction; if it cannot be found the constructor
        // throws UnsatisfiedLinkError. The token and group location parameters are not kept.
        System.loadLibrary("vlc_decoder");
    }
    
    
    /**
     * Only IDLE and BUSY lead to work: IDLE is first moved to BUSY and falls through to
     * startDecoding(), and BUSY calls startDecoding() directly. All other states are left alone.
     */
    @Override
    public synchronized void start() {
    	if (stopRequested) {	// A previous stop() request is still ongoing
    		return;
    	}

	    synchronized (CONTROL_LOCK) {
            switch (getState()) {
                case IDLE:
                    setState(DecoderState.BUSY);
                    // Do not break here
                case BUSY:
                    startDecoding();
                case STARTING:
                case RUNNING:
                case HALTING:
                case ERROR:
                default:
            }
        }

    }

    
    /**
     * Marks a stop as pending, then halts active decoding in STARTING, RUNNING or ERROR, or
     * cancels a start still in BUSY by returning to IDLE, which also clears the pending flag. In
     * IDLE nothing is left to stop, so the flag is cleared again; HALTING needs nothing here.
     */
    @Override
    public synchronized void stop() {
        stopRequested = true;
	    
        synchronized (CONTROL_LOCK) {
            switch (getState()) {
                case STARTING:
                case RUNNING:
                case ERROR:
                    stopDecoding();
                    break;
                case BUSY:
                    setState(DecoderState.IDLE);
                    break;
                case IDLE:
                    stopRequested = false;
                    break;
                case HALTING:
                default:
            }
        }

    }

    /**
     * Group locations are ignored and there is no cache to clear, so both calls do nothing;
     * clearDecoderCache() always reports success.
     */
    @Override
    public final synchronized void addGroupLocation(int groupLocation) { }
    @Override
    public final synchronized boolean clearDecoderCache() { return true; }

    
    /**
     * Starts the decoding operation.
     */
    protected abstract void startDecoding();
    
    
    /**
     * Stops the decoding operation.
     */
    protected abstract void stopDecoding();

    
    /**
     * @return The decoder source
     */
    protected abstract VlcDecoderSource getSource();
    
    
    /**
     * @return An identifier of the decoder
     */
    protected abstract String getDecoderId();
    
    
    /**
     * @return A human-readable name of the decoder
     */
    protected abstract String getDecoderName();
    
    
    /**
     * @return A human-readable version of the decoder
     */
    protected abstract String getDecoderVersion();
    
    
    /**
     * Set the new UID currently received.
     * @param uid	Current received UID. <code>UNSET_VALUE</code> if no UID is currently received.
     */
    protected void setCurrentUid(final int uid) { currentUid = uid; }
    
    
    /**
     * Reports an error.
     * @param errID
     * Identifier of the error.
     * @param fatal
     * Boolean flag to indicate if the error is fatal. In case it is, the decoder enters the ERROR state.
     * @param message
     * A text describing the error or more details on how to fix it.
     * @see com.alnorix.vlc.VlcDecoderError
     */
    protected final void reportError(final int errID, final boolean fatal, final String message) {
    	// A fatal error moves any non-ERROR state to ERROR; from STARTING or RUNNING, setState()
    	// also calls stop() so the subclass halts decoding.
    	if (fatal) {
    		setState(DecoderState.ERROR);
    	}
    	else {
    		// A non-fatal error stops an active decoder; otherwise it tries to return to IDLE,
    		// which only succeeds from HALTING or BUSY.
    		DecoderState state = getState();
    		
    		if (state == DecoderState.RUNNING || state == DecoderState.STARTING) {
    			stop();
    		}
    		else {
    			setState(DecoderState.IDLE);
    		}
    	}

    	// The error message is sent after the state change in every case, carrying a
    	// VlcDecoderError with the id, the fatal flag and the text.
    	messageHandler.sendMessage(messageHandler.obtainMessage(MsgWhat.ERROR.value, new VlcDecoderError(errID, fatal, message)));
    }
    
    
    /*
     * STATE MACHINE
     **************** */
    protected final DecoderState getState() {
        synchronized (STATE_LOCK) {
            return state;
        }
    }
    
    
    /**
     * A legal transition assigns the new state and returns true; an illegal one returns false and
     * leaves the state unchanged.
     */
    protected final boolean setState(DecoderState newState) {
        boolean result = false;
        boolean stopNeeded = false;

        synchronized (STATE_LOCK) {
            if (state == DecoderState.ERROR) { return false; }

            switch (newState) {
                case IDLE:
                    if (state != DecoderState.HALTING && state != DecoderState.BUSY) {
                        return false;
                    }
                   
                    // The check above means the state is HALTING or BUSY here, so STOPPED is
                    // always sent and logged on this path; getState() re-enters STATE_LOCK, which
                    // Java allows for the same thread.
                    if (getState() != DecoderState.IDLE) {
                    	Log.i(LOG_TAG, "VLC decoder stopped [" + getDecoderName() + "]");
                        messageHandler.sendEmptyMessage(MsgWhat.STOPPED.value);
                    }
                    
                    // Do cleanup
                    if (stopRequested) { stopRequested = false; }
                    break;
                case BUSY:
                    if (state != DecoderState.IDLE) {
                        return false;
                    }
                    break;
                case STARTING:
                    // Normally only BUSY may start; RUNNING may restart only while skipStartNotice
                    // is set. Clearing the UID makes the first UID after a start or restart count
                    // as a change.
                    if (state != DecoderState.BUSY && (state != DecoderState.RUNNING || !skipStartNotice)) {
                        return false;
                    }

                    setCurrentUid(UNSET_VALUE);
                    break;
                case RUNNING:
                    if (state != DecoderState.STARTING) {
                        return false;
                    }

                    if (skipStartNotice) {
                    	// A restart is not signaled again
                    	skipStartNotice = false;
                        break;
                    }

                    // The STARTED message carries the decoder's source as its object.
                    messageHandler.sendMessage(messageHandler.obtainMessage(MsgWhat.STARTED.value, getSource()));
                    Log.i(LOG_TAG, "VLC decoder started [" + getDecoderName() + " v" + getDecoderVersion() + "]");
                    break;
                case HALTING:
                    if (state != DecoderState.STARTING && state != DecoderState.RUNNING) {
                        return false;
                    }

                    if (currentUid != UNSET_VALUE) {
                        setCurrentUid(UNSET_VALUE);
                    }

                    break;
                case ERROR:
                    // From any other non-ERROR state this breaks to the common assignment below,
                    // so ERROR is still entered, only without calling stop().
                    if (state != DecoderState.RUNNING && state != DecoderState.STARTING) {
                        break;
                    }

                    // The common assignment below sets ERROR, so that stop(), called once
                    // STATE_LOCK is released, sees ERROR and calls stopDecoding().
                    stopNeeded = true;
                    break;
                default:
                    break;
            }

            state = newState;
            result = true;
        }

        // Called outside STATE_LOCK: stop() takes the decoder's monitor and CONTROL_LOCK, which
        // a thread in start() or stop() holds while it waits for STATE_LOCK.
        if (stopNeeded) {
            stop();
        }

        return result;
    }
    // END STATE MACHINE ***************************************************************************

    
    /*
     * INNER CALLBACKS
     ************ */
    private final synchronized void retNativeNewUid(final int uid) {
    	// Callback from the native layer; only acts while running
    	if (getState() != DecoderState.RUNNING) { return; }
    
        // Repeated reports of the same value are dropped, so each change produces at most one
        // message.
        if (uid == currentUid) {
            // No status change
            return;
        }
        
        // A loss is only announced if a UID was reported: after UID 5 was sent, UNSET_VALUE sends
        // LOST once and clears reportedUid, and a later UNSET_VALUE is filtered by the check
        // above.
        if (uid == UNSET_VALUE) {
	        if (reportedUid != UNSET_VALUE) {
	        	messageHandler.sendEmptyMessage(MsgWhat.LOST.value);
	        	reportedUid = UNSET_VALUE;
	        }
        }
        else {
	        messageHandler.sendMessage(messageHandler.obtainMessage(MsgWhat.UID.value, uidToBytes(uid)));
	        reportedUid = uid;
        }

        setCurrentUid(uid);
    }
    // END INNER CALLBACKS *************************************************************************
    
    
    /*
     * TX / RX UTILITY METHODS
     ******************** */
    private static final byte[] uidToBytes(int uid) {
        // Keeps the low 24 bits in big-endian order and drops the top byte; for example 70000
        // (0x011170) becomes {0x01, 0x11, 0x70}.
        return new byte[] {(byte) (uid >>> 16), (byte) (uid >>> 8), (byte) (uid >>> 0)};
    }    
    // END TX / RX UTILITY METHODS *****************************************************************

}
