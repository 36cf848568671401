/*
 * Gives other classes in this package the layouts for the in-app shop, the floating camera view
 * and the product and purchase dialogs.
 */
package cyvovel.aiocam;

/**
 * Resource ids (layout) read by the code under this name; each points at its R field.
 */
public abstract class LayoutRes {
    public static int activityInAppShop = R.layout.activity_in_app_shop;
    public static int floating_camera_view = R.layout.floating_camera_view;
    public static int productDialog = R.layout.product_dialog;
    public static int purchase_dialog = R.layout.purchase_dialog;
}
