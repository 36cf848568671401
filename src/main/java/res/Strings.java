package res;

import cyvovel.aiocam.R;

/**
 * Resource ids (string) read by the code under this name; each points at its R field.
 */
public abstract class Strings {
    public static int packageProbe = R.string.packageProbe;
}
