/*
 * Gives code in the common package the gallery viewer screen layout and its video page layout.
 */
package common;

import cyvovel.aiocam.R;

/**
 * Resource ids (layout) read by the code under this name; each points at its R field.
 */
public abstract class Layouts {
    public static int galleryViewer = R.layout.gallery_viewer;
    public static int galleryVideoPage = R.layout.gallery_video_page;
}
