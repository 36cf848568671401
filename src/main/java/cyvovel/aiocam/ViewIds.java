/*
 * Holds resource ids as public static int fields. The first block stores numeric literals, each
 * equal to the digits in its field name. The last block copies drawable ids from R.drawable when
 * the class is initialized. Nothing in the class computes or checks these values.
 */
package cyvovel.aiocam;

public abstract class ViewIds {
    /**
     * These fields are not final, so any code in the app can change a value at runtime, and
     * callers always read the current one.
     */
    public static int resId2131230907 = 2131230907;
    public static int resId2131231030 = 2131231030;
    public static int resId2131231031 = 2131231031;
    public static int resId2131231032 = 2131231032;
    public static int resId2131231033 = 2131231033;
    public static int resId2131231034 = 2131231034;
    public static int resId2131231041 = 2131231041;
    public static int resId2131231042 = 2131231042;
    public static int resId2131231047 = 2131231047;
    public static int resId2131231048 = 2131231048;
    public static int resId2131231066 = 2131231066;
    public static int resId2131231089 = 2131231089;
    public static int resId2131231090 = 2131231090;
    public static int resId2131231091 = 2131231091;
    public static int resId2131231125 = 2131231125;
    public static int resId2131231127 = 2131231127;
    public static int resId2131231128 = 2131231128;
    public static int resId2131231129 = 2131231129;
    public static int resId2131231130 = 2131231130;
    public static int resId2131231131 = 2131231131;
    /**
     * The literal run restarts here at lower values, so the block is not sorted; look a field up
     * by name rather than by position.
     */
    public static int resId2131230802 = 2131230802;
    public static int resId2131230804 = 2131230804;
    public static int resId2131230817 = 2131230817;
    public static int resId2131230818 = 2131230818;
    public static int resId2131230819 = 2131230819;
    public static int resId2131230821 = 2131230821;
    public static int resId2131230822 = 2131230822;
    public static int resId2131230842 = 2131230842;
    public static int resId2131230844 = 2131230844;
    public static int resId2131230846 = 2131230846;
    public static int resId2131230864 = 2131230864;
    public static int resId2131230865 = 2131230865;
    public static int resId2131230866 = 2131230866;
    public static int resId2131230868 = 2131230868;
    public static int resId2131230869 = 2131230869;
    public static int resId2131230870 = 2131230870;
    public static int resId2131230873 = 2131230873;
    public static int resId2131230877 = 2131230877;
    public static int resId2131230880 = 2131230880;
    public static int resId2131230884 = 2131230884;
    public static int resId2131230886 = 2131230886;
    public static int resId2131230888 = 2131230888;
    public static int resId2131230889 = 2131230889;
    public static int resId2131230899 = 2131230899;
    public static int resId2131230902 = 2131230902;
    public static int resId2131230906 = 2131230906;
    /**
     * Drawable ids from R.drawable; unlike the literals above, they follow whatever ids the
     * resource build assigns, so they track the current resources.
     */
    public static int audioThumbnail = R.drawable.audioThumbnail;
    public static int faqErrorBackground = R.drawable.faq_error_background;
    public static int notificationIcon = R.drawable.notificationIcon;
    public static int notificationPermissionIcon = R.drawable.notificationPermissionIcon;
    public static int safeStopIcon = R.drawable.safeStopIcon;
    public static int stopRecordingIcon = R.drawable.stopRecordingIcon;
    public static int termsAddendumBackground = R.drawable.termsAddendumBackground;
    public static int termsAddendumTitleBackground = R.drawable.termsAddendumTitleBackground;
}
