/*
 * Maps a notification intent action string to a recording action: stop, safe stop and close, or
 * nothing. Safe stop falls back to a plain stop when it is not available, and any other or null
 * string yields NONE.
 */
package cyvovel.aiocam;

abstract class NotificationActions {
    enum Action {
        NONE,
        STOP_RECORDING,
        SAFE_STOP_AND_CLOSE
    }

    static Action actionFor(String intentAction, boolean safeStopAvailable) {
        if ("cyvovel.aiocam.action.STOP_RECORDING_FROM_NOTIFICATION".equals(intentAction)) {
            return Action.STOP_RECORDING;
        }
        if ("cyvovel.aiocam.action.SAFE_STOP_AND_CLOSE_FROM_NOTIFICATION".equals(intentAction)) {
            return safeStopAvailable ? Action.SAFE_STOP_AND_CLOSE : Action.STOP_RECORDING;
        }
        return Action.NONE;
    }
}
