package playerui;

import cyvovel.aiocam.R;

/**
 * Resource ids (id) read by the code under this name; each points at its R field.
 */
public abstract class PlayerResIds {
    public static int exo_controller = R.id.exo_controller;
}
