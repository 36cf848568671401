package cyvovel.aiocam;

/**
 * Tracks the in-process recorder session lifecycle.
 */
abstract class RecordingSessionTracker {
    private enum SessionState {
        IDLE,
        STARTING,
        SERVICE_CREATED,
        ACTIVE
    }

    /**
     * Ids are pre-incremented from 0, so a real session id is never 0; 0 means no session.
     */
    private static long sessionCounter = 0L;
    private static SessionState state = SessionState.IDLE;
    private static long activeSessionId = 0L;

    /** Moves to SERVICE_CREATED, reserving a new session id when idle. */
    static synchronized long markServiceCreated() {
        // When a session is already SERVICE_CREATED or ACTIVE, the current id is returned
        // unchanged. When STARTING, the id reserved by startSession is kept.
        if (state == SessionState.IDLE) {
            activeSessionId = ++sessionCounter;
            state = SessionState.SERVICE_CREATED;
        } else if (state == SessionState.STARTING) {
            state = SessionState.SERVICE_CREATED;
        }
        return activeSessionId;
    }

    /** Starts a new session before the recorder service is created. */
    static synchronized long startSession() {
        // Replaces any current session unconditionally, so endSession from an earlier id no longer
        // matches.
        activeSessionId = ++sessionCounter;
        state = SessionState.STARTING;
        return activeSessionId;
    }

    /** Ends only the named session so stale callbacks cannot stop new work. */
    static synchronized void endSession(long sessionId) {
        if (sessionId != 0L && sessionId == activeSessionId) {
            activeSessionId = 0L;
            state = SessionState.IDLE;
        }
    }

    static synchronized boolean isBusy() {
        return state != SessionState.IDLE;
    }

    static synchronized void markActive(long sessionId) {
        if (sessionId != 0L && sessionId == activeSessionId) state = SessionState.ACTIVE;
    }

    static synchronized boolean canStartSession(boolean recordingRequestPersisted) {
        return recordingRequestPersisted && !isBusy();
    }
}
