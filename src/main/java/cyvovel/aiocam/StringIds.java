/*
 * Holds Android resource ids as public static int fields that other code reads by name. The first
 * group stores plain numeric literals, each equal to the digits in its field name. The second
 * group copies ids from the generated R class for layouts and strings.
 */
package cyvovel.aiocam;

public abstract class StringIds {
    /**
     * These fields are not final, so any code can reassign them, and readers see the current value
     * at runtime rather than a fixed constant.
     */
    public static int resId2131558469 = 2131558469;
    public static int resId2131558473 = 2131558473;
    public static int resId2131558474 = 2131558474;
    public static int resId2131558475 = 2131558475;
    public static int resId2131558476 = 2131558476;
    public static int resId2131558482 = 2131558482;
    public static int resId2131558501 = 2131558501;
    public static int resId2131558502 = 2131558502;
    public static int resId2131558503 = 2131558503;
    public static int resId2131558507 = 2131558507;
    public static int resId2131558509 = 2131558509;
    public static int resId2131558511 = 2131558511;
    public static int resId2131558512 = 2131558512;
    /**
     * The literals are not in numeric order; this run continues with lower values than the ones
     * above it.
     */
    public static int resId2131558428 = 2131558428;
    public static int resId2131558430 = 2131558430;
    public static int resId2131558431 = 2131558431;
    public static int resId2131558432 = 2131558432;
    public static int resId2131558433 = 2131558433;
    public static int resId2131558434 = 2131558434;
    public static int resId2131558435 = 2131558435;
    public static int resId2131558436 = 2131558436;
    public static int resId2131558437 = 2131558437;
    public static int resId2131558438 = 2131558438;
    public static int resId2131558439 = 2131558439;
    public static int resId2131558440 = 2131558440;
    public static int resId2131558441 = 2131558441;
    public static int resId2131558442 = 2131558442;
    public static int resId2131558443 = 2131558443;
    public static int resId2131558444 = 2131558444;
    public static int resId2131558449 = 2131558449;
    public static int resId2131558450 = 2131558450;
    public static int resId2131558451 = 2131558451;
    public static int resId2131558452 = 2131558452;
    public static int resId2131558453 = 2131558453;
    public static int resId2131558454 = 2131558454;
    public static int resId2131558455 = 2131558455;
    public static int resId2131558456 = 2131558456;
    public static int resId2131558467 = 2131558467;
    public static int resId2131558468 = 2131558468;
    /**
     * Layout resource ids from R.layout; each holds whatever id the resource build assigned, so it
     * stays in step with the resources.
     */
    public static int faqCategoryItem = R.layout.faq_category_item;
    public static int faqQuestionItem = R.layout.faq_question_item;
    public static int activityFaq = R.layout.activity_faq;
    public static int mediaGridItem = R.layout.media_grid_item;
    public static int permissionGuide = R.layout.permission_guide;
    public static int termsActivity = R.layout.terms_activity;
    public static int termsSectionItem = R.layout.terms_section_item;
    /**
     * String resource ids from R.string, copied once when the class is initialized.
     */
    public static int cam2Hint = R.string.cam2Hint;
    public static int motionChannelName = R.string.motionChannelName;
    public static int notificationIdleText = R.string.notificationIdleText;
    public static int notificationRecordingText = R.string.notificationRecordingText;
    public static int notificationTitle = R.string.notificationTitle;
}
