/*
 * Static, non-final fields that copy the generated R.id values when the class loads, so code in
 * the common package reads view ids from here.
 */
package common;

import cyvovel.aiocam.R;

/**
 * Resource ids (id) read by the code under this name; each points at its R field.
 */
public abstract class Ids {
    public static int adView = R.id.adView;
    public static int backButton = R.id.backButton;
    public static int dateText = R.id.dateText;
    public static int deleteItem = R.id.deleteItem;
    public static int menuButton = R.id.menuButton;
    public static int rootLayout = R.id.rootLayout;
    public static int viewPager = R.id.viewPager;
}
