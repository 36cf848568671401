/*
 * Builds a dialog from a layout, fills its views from an AccountPlan and forwards button taps to a
 * PlanListener. createAndShow runs the constructor, which looks up every view, wires the clicks
 * and binds the first plan, and then shows the dialog and resizes it into a full-width sheet
 * pinned to the bottom. bindState can be called again while the dialog is open to refresh every
 * view. The tier from the last bind is kept in the plan field so that the purchase button reports
 * it. showConfirmation is a separate static dialog that shares only the dpToPx helper.
 */
package cyvovel.aiocam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import java.util.Date;

/** Bottom-sheet dialog showing the subscription plan, its status and usage. */
final class SubscriptionDialog {

    private final Context context;
    private final Dialog dialog;
    private final TextView titleText;
    private final TextView messageText;
    private final TextView noteLabel;
    private final TextView badgeText;
    private final TextView statusText;
    private final TextView upgradeLink;
    private final TextView planText;
    private final TextView countText;
    private final TextView detailText;
    private final ProgressBar usageBar;
    private final TextView limitText;
    private final ProgressBar quotaBar;
    private final View purchaseButton;
    private final TextView renewText;
    private final View cancelButton;
    private final ProgressBar busyIndicator;
    private final PlanListener listener;
    /**
     * Tier of the most recent bindState call, passed to onPlanSelected when the purchase button is
     * tapped; it starts as FREE only until the constructor binds the initial plan.
     */
    private AccountPlan.PlanTier plan = AccountPlan.PlanTier.FREE;

    private SubscriptionDialog(Context context, AccountPlan initialPlan,
                               PlanListener listener, Runnable onDismiss) {
        this.context = context;
        this.listener = listener;
        this.dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_subscription);
        dialog.setCanceledOnTouchOutside(true);

        busyIndicator = dialog.findViewById(R.id.busy_indicator);
        titleText = dialog.findViewById(R.id.title_text);
        messageText = dialog.findViewById(R.id.message_text);
        noteLabel = dialog.findViewById(R.id.note_label);
        badgeText = dialog.findViewById(R.id.badge_text);
        statusText = dialog.findViewById(R.id.status_text);
        upgradeLink = dialog.findViewById(R.id.upgrade_link);
        planText = dialog.findViewById(R.id.plan_text);
        countText = dialog.findViewById(R.id.count_text);
        detailText = dialog.findViewById(R.id.detail_text);
        usageBar = dialog.findViewById(R.id.usage_bar);
        limitText = dialog.findViewById(R.id.limit_text);
        quotaBar = dialog.findViewById(R.id.quota_bar);
        purchaseButton = dialog.findViewById(R.id.purchase_button);
        renewText = dialog.findViewById(R.id.renew_text);
        cancelButton = dialog.findViewById(R.id.cancel_button);

        // The purchase handler reads the plan field when the tap happens, not now, so it reports
        // whatever tier the latest bindState stored.
        purchaseButton.setOnClickListener(v -> onPlanClick(listener, v));
        cancelButton.setOnClickListener(v -> listener.onExternalLinkClicked());
        dialog.findViewById(R.id.restore_button).setOnClickListener(v -> listener.onRestore());
        dialog.findViewById(R.id.close_button).setOnClickListener(v -> listener.onTermsClicked());
        dialog.findViewById(R.id.learn_more_button).setOnClickListener(v -> listener.onLearnMore());
        // Underline the link text.
        upgradeLink.setPaintFlags(upgradeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        upgradeLink.setOnClickListener(v -> listener.onLinkClicked());
        // Runs for every way the dialog closes, including a tap outside, because
        // setCanceledOnTouchOutside is true above.
        dialog.setOnDismissListener(ignored -> onDismiss.run());
        // Binding here, inside the constructor, means every view is filled before createAndShow
        // makes the dialog visible.
        bindState(initialPlan);
    }

    private static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; for example, 48dp at density 2.0 gives 96px and at density
        // 2.625 gives 126px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private void styleAsBottomSheet() {
        // The dialog is shown before its window is restyled, so callers get a visible sheet from
        // createAndShow with no separate show call.
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.SubscriptionBottomSheetAnimation);

        // Cao 450dp, nhưng không vượt quá chiều cao màn hình trừ 48dp.
        WindowManager.LayoutParams attrs = window.getAttributes();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a screen 800px tall at density 2.0 gives maxHeight 800 - 96 = 704; 450dp is
        // 900px, so the sheet ends up 704px tall. The Math.max keeps the height at least 1px on
        // very short screens.
        final int maxHeight = Math.max(1, metrics.heightPixels - dpToPx(context, 48));
        attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attrs.height = Math.min(dpToPx(context, 450), maxHeight);
        attrs.dimAmount = 0.55f;
        attrs.gravity = Gravity.BOTTOM;
        window.setAttributes(attrs);
    }

    private String formatDate(LocalDate date) {
        // Uses midnight in the device's time zone so the LocalDate can go through the locale's
        // medium date format, which takes a java.util.Date.
        long millis = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return DateFormat.getMediumDateFormat(context).format(new Date(millis));
    }

    private void showBadge(int textRes, int backgroundRes) {
        badgeText.setText(textRes);
        badgeText.setBackgroundResource(backgroundRes);
        badgeText.setVisibility(View.VISIBLE);
    }

    private void onPlanClick(PlanListener listener, View target) {
        // Only the stored tier is passed on; the clicked view and the listener argument play no
        // other part.
        listener.onPlanSelected(plan);
    }

    private static int planNameRes(AccountPlan.PlanTier tier) {
        switch (tier) {
            case PRO:
                return R.string.plan_pro_name;
            case VIP:
                return R.string.plan_vip_name;
            default:
                // Any tier other than PRO and VIP, including FREE, gets the free plan name.
                return R.string.plan_free_name;
        }
    }

    static SubscriptionDialog createAndShow(Context context, AccountPlan initialPlan,
                                            PlanListener listener, Runnable onDismiss) {
        SubscriptionDialog sheet = new SubscriptionDialog(context, initialPlan, listener, onDismiss);
        sheet.styleAsBottomSheet();
        return sheet;
    }

    void dismiss() {
        dialog.dismiss();
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    static void showConfirmation(Context context, Runnable onCancel) {
        Dialog cancelDialog = new Dialog(context);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.dialog_cancel_confirmation);
        cancelDialog.setCanceledOnTouchOutside(true);

        cancelDialog.findViewById(R.id.dismiss_button).setOnClickListener(v -> cancelDialog.dismiss());
        cancelDialog.findViewById(R.id.confirm_button).setOnClickListener(v -> {
            cancelDialog.dismiss();
            onCancel.run();
        });
        cancelDialog.show();

        Window window = cancelDialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attributes = window.getAttributes();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int horizontalPadding = dpToPx(context, 32);
        // The width is 304dp but never wider than the screen minus 32dp; for example, a 720px
        // screen at density 2.0 allows 656px, so the width is 608px.
        attributes.width = Math.min(dpToPx(context, 304), Math.max(1, screenWidth - horizontalPadding));
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        attributes.dimAmount = 0.35f;
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
    }

    void bindState(AccountPlan state) {
        plan = state.getTier();
        // While the plan is still being checked (isActive), the spinner shows and the purchase and
        // cancel buttons are disabled further down.
        busyIndicator.setVisibility(state.isActive() ? View.VISIBLE : View.GONE);

        if (state.isPro()) {
            titleText.setText(R.string.subscription_dialog_title_pro);
            showBadge(R.string.subscription_badge_pro, R.drawable.subscription_badge_pro_background);
            renewText.setText(R.string.subscription_cancel_pending);
        } else {
            titleText.setText(R.string.subscription_dialog_title);
            badgeText.setVisibility(View.GONE);
            renewText.setText(R.string.subscription_keep_free);
        }

        String label = state.getLabel();
        // The label shows only for a Pro plan with non-blank text; the note label's visibility
        // follows the same test, so the two always appear together.
        boolean showLabel = state.isPro() && label != null && !label.trim().isEmpty();
        messageText.setText(showLabel ? label : "");
        messageText.setVisibility(showLabel ? View.VISIBLE : View.GONE);
        noteLabel.setVisibility(showLabel ? View.VISIBLE : View.GONE);
        // The upgrade link shows only on a Pro plan once checking has finished.
        upgradeLink.setVisibility(state.isPro() && !state.isActive() ? View.VISIBLE : View.GONE);

        // The checks run in order: checking, then PRO tier, then non-trial, then VIP trial; any
        // other trial gets the free status text.
        if (state.isActive()) {
            statusText.setText(R.string.subscription_checking_plan);
        } else if (state.getTier() == AccountPlan.PlanTier.PRO) {
            LocalDate expiryDate = state.getExpiryDate();
            if (expiryDate != null) {
                statusText.setText(context.getString(R.string.subscription_expires_status, formatDate(expiryDate)));
            } else if (Boolean.FALSE.equals(state.getAutoRenew())) {
                statusText.setText(R.string.subscription_cancels_at_expiry_status);
            } else {
                statusText.setText(R.string.subscription_expiry_status_unknown);
            }
        } else if (!state.isTrial()) {
            statusText.setText(R.string.subscription_expiry_status_unknown);
        } else if (state.getTier() == AccountPlan.PlanTier.VIP) {
            statusText.setText(R.string.subscription_status_vip_trial);
        } else {
            statusText.setText(R.string.subscription_status_free);
        }

        planText.setText(context.getString(R.string.subscription_plan_value,
            context.getString(planNameRes(state.getTier()))));
        countText.setText(context.getString(R.string.subscription_count_value, state.getBillingDay()));
        detailText.setText(state.describeUsage());
        limitText.setText(context.getString(R.string.subscription_limit_value,
            state.getUsedCount(), state.getLimitCount()));
        setProgressFraction(usageBar, state.getUsageRatio());
        setProgressFraction(quotaBar, state.getCountRatio());

        // A disabled button is also faded to 55% opacity so the disabled state is visible.
        boolean enabled = !state.isActive();
        purchaseButton.setEnabled(enabled);
        purchaseButton.setAlpha(enabled ? 1f : 0.55f);
        cancelButton.setEnabled(enabled);
        cancelButton.setAlpha(enabled ? 1f : 0.55f);
    }

    private static void setProgressFraction(ProgressBar bar, float fraction) {
        bar.setMax(1000);
        // Ratios are clamped to 0..1 and scaled against a max of 1000; for example, 0.4567 gives
        // 457 and 1.3 gives 1000.
        bar.setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * 1000f));
    }

    interface PlanListener {
        void onTermsClicked();

        void onRestore();

        void onExternalLinkClicked();

        void onLearnMore();

        void onPlanSelected(AccountPlan.PlanTier tier);

        void onLinkClicked();
    }
}
