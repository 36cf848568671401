/*
 * Gives code in the common package the gallery viewer's menu resource.
 */
package common;

import cyvovel.aiocam.R;

/**
 * Resource ids (menu) read by the code under this name; each points at its R field.
 */
public abstract class Menus {
    public static int galleryViewerMenu = R.menu.gallery_viewer_menu;
}
