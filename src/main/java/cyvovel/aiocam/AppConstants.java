package cyvovel.aiocam;

/**
 * clipLengthLabels is public, static and not final, so any code can reassign it.
 */
public abstract class AppConstants {

    /** The clip-length labels, one for each recording length. */
    public static int clipLengthLabels = R.array.clip_length_labels;
}
