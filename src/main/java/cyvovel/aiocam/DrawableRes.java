/*
 * Collects drawable resource ids under plain field names, so other classes in this package read
 * them from one place rather than from R.drawable. The fields are static and not final: each
 * copies its R value when the class loads, and any code can assign a different id later. The
 * abstract class only holds these static fields and has no behaviour of its own.
 */
package cyvovel.aiocam;

/**
 * Resource ids (drawable) read by the code under this name; each points at its R field.
 */
public abstract class DrawableRes {
    public static int action_button_disabled = R.drawable.action_button_disabled;
    public static int action_button_enabled = R.drawable.action_button_enabled;
    public static int disguiseImage = R.drawable.disguiseImage;
    public static int header_free_background = R.drawable.header_free_background;
    public static int ic_notification = R.drawable.ic_notification;
    public static int icon_free_background = R.drawable.icon_free_background;
    public static int noAdsImage = R.drawable.noAdsImage;
    public static int proBadgeBackground = R.drawable.proBadgeBackground;
    public static int ratingIcon = R.drawable.ratingIcon;
    public static int recordingTimeImage = R.drawable.recordingTimeImage;
    public static int rewardIcon = R.drawable.rewardIcon;
    public static int rewardOverlayImage = R.drawable.rewardOverlayImage;
    public static int rewardOverlayPrizeImage = R.drawable.rewardOverlayPrizeImage;
    public static int status_icon_neutral = R.drawable.status_icon_neutral;
    public static int status_icon_unavailable = R.drawable.status_icon_unavailable;
    public static int subscribeButtonBackground = R.drawable.subscribeButtonBackground;
    public static int video4kImage = R.drawable.video4kImage;
    public static int vip_background = R.drawable.vip_background;
    public static int vipBadgeBackground = R.drawable.vipBadgeBackground;
    public static int vipButtonBackground = R.drawable.vipButtonBackground;
    public static int vipPackageImage = R.drawable.vipPackageImage;
}
