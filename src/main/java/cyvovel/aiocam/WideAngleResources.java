/*
 * Holds seven public, reassignable static int resource ids. Six are fixed numbers, and
 * faqErrorTextColor is read from R.color.
 */
package cyvovel.aiocam;

public abstract class WideAngleResources {
    public static int wideAngleTitleRes = 2131099700;
    public static int wideAngleSummaryRes = 2131099701;
    public static int faqErrorTextColor = R.color.faq_error_text;
    public static int videoWideLabelRes = 2131099741;
    public static int dualCameraLabelRes = 2131099744;
    public static int storageLabelRes = 2131099759;
    public static int albumCreditRes = 2131099765;
}
