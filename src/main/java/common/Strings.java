/*
 * Gives code in the common package the labels and messages used when a file is deleted.
 */
package common;

import cyvovel.aiocam.R;

/**
 * Resource ids (string) read by the code under this name; each points at its R field.
 */
public abstract class Strings {
    public static int cancelLabel = R.string.cancelLabel;
    public static int confirmLabel = R.string.confirmLabel;
    public static int deleteConfirmation = R.string.deleteConfirmation;
    public static int fileDeleted = R.string.fileDeleted;
}
