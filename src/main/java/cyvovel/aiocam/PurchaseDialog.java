/*
 * Shows a purchase dialog as a bottom sheet and swaps one layout between loading, pending,
 * unavailable and plan-offer views. showDialog builds the instance, shows it and then styles its
 * window; the constructor looks up the views, wires the link callbacks and starts in the loading
 * layout. Callers then switch layouts with the show methods, each of which records a DialogState
 * and rebinds shared views. markDismissed and markPurchased record a final state before closing.
 * The nested SwipeDismissDialog lets the sheet be dragged down to close, and UsageSnapshot carries
 * the limit numbers from bindUsageState into showAvailable.
 */
package cyvovel.aiocam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.text.NumberFormat;

final class PurchaseDialog {
    private final Context context;
    private final PlanType planType;
    private final DialogCallbacks callbacks;
    private final SwipeDismissDialog dialog;
    private final View contentView;
    private final View loadingView;
    private final View headerView;
    private final TextView titleView;
    private final TextView vipBadgeView;
    private final TextView summaryView;
    private final TextView usageView;
    private final TextView timeLeftView;
    private final TextView quotaView;
    private final TextView quotaTimeView;
    private final TextView benefitsView;
    private final TextView footerView;
    private final TextView usageDetailView;
    private final TextView quotaDetailView;
    private final TextView actionHintView;
    private final TextView featureView;
    private final TextView secondaryFeatureView;
    private final TextView buttonView;
    private final View iconView;
    private final View progressView;
    private final TextView statusTitleView;
    private final View retryView;
    private final TextView statusSubtitleView;
    private final TextView retryHintView;
    private final TextView hintView;
    private final View planRowOne;
    private final View planRowTwo;
    private final View planRowThree;
    private final TextView planValueView;
    private final View planDetailOne;
    private final View planDetailTwo;
    private final View planDetailThree;
    private final TextView footnoteView;
    private final View statusIconView;
    private final TextView legalView;
    private final View offerView;
    private final TextView offerPriceView;
    private final TextView actionButtonView;
    private final ScrollView scrollView;
    private final TextView offerDetailView;
    private final TextView closeView;
    /**
     * Starts as LOADING; every show and mark method overwrites it, and getState still returns it
     * after the dialog has closed.
     */
    private DialogState state = DialogState.LOADING;

    /**
     * Only reached through showDialog, so each instance is shown right after it is built.
     */
    private PurchaseDialog(Context context, PlanType planType, DialogCallbacks callbacks, Runnable dismissCallback) {
        this.context = context;
        this.planType = planType;
        this.callbacks = callbacks;
        this.dialog = new SwipeDismissDialog(context);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the findViewById calls below, since every lookup searches
        // the dialog's content.
        this.dialog.setContentView(cyvovel.aiocam.LayoutRes.purchase_dialog);
        this.dialog.setCanceledOnTouchOutside(true);
        View sheet = this.dialog.findViewById(cyvovel.aiocam.IdRes.sheet_root);
        View scrim = this.dialog.findViewById(cyvovel.aiocam.IdRes.scrim);
        this.scrollView = this.dialog.findViewById(cyvovel.aiocam.IdRes.sheet_scroll);
        // Until this runs, SwipeDismissDialog passes every touch through unchanged.
        this.dialog.setSheetViews(sheet, this.scrollView);
        // Installs the inset listener that sizes the bottom spacer; configureWindow later asks for
        // insets again so it runs against the final window size.
        adjustSheetHeight(sheet);
        // Taps on the scrim go through markDismissed, so the state becomes DISMISSED before the
        // dialog closes.
        scrim.setOnClickListener(v -> this.onCloseClick(v));

        this.contentView = this.dialog.findViewById(cyvovel.aiocam.IdRes.content_view);
        this.loadingView = this.dialog.findViewById(cyvovel.aiocam.IdRes.loading_view);
        this.headerView = this.dialog.findViewById(cyvovel.aiocam.IdRes.header_view);
        this.titleView = this.dialog.findViewById(cyvovel.aiocam.IdRes.title_view);
        this.vipBadgeView = this.dialog.findViewById(cyvovel.aiocam.IdRes.vip_badge);
        this.summaryView = this.dialog.findViewById(cyvovel.aiocam.IdRes.summary);
        this.usageView = this.dialog.findViewById(cyvovel.aiocam.IdRes.usage);
        this.timeLeftView = this.dialog.findViewById(cyvovel.aiocam.IdRes.time_left);
        this.quotaView = this.dialog.findViewById(cyvovel.aiocam.IdRes.quota);
        this.quotaTimeView = this.dialog.findViewById(cyvovel.aiocam.IdRes.quota_time);
        this.actionHintView = this.dialog.findViewById(cyvovel.aiocam.IdRes.action_hint);
        this.benefitsView = this.dialog.findViewById(cyvovel.aiocam.IdRes.benefits);
        this.featureView = this.dialog.findViewById(cyvovel.aiocam.IdRes.feature);
        this.secondaryFeatureView = this.dialog.findViewById(cyvovel.aiocam.IdRes.secondary_feature);
        this.footerView = this.dialog.findViewById(cyvovel.aiocam.IdRes.footer);
        this.iconView = this.dialog.findViewById(cyvovel.aiocam.IdRes.icon);
        this.usageDetailView = this.dialog.findViewById(cyvovel.aiocam.IdRes.usage_detail);
        this.quotaDetailView = this.dialog.findViewById(cyvovel.aiocam.IdRes.quota_detail);
        this.buttonView = this.dialog.findViewById(cyvovel.aiocam.IdRes.button_text);
        this.statusTitleView = this.dialog.findViewById(cyvovel.aiocam.IdRes.status_title);
        this.statusIconView = this.dialog.findViewById(cyvovel.aiocam.IdRes.status_icon);
        this.progressView = this.dialog.findViewById(cyvovel.aiocam.IdRes.progress);
        this.retryView = this.dialog.findViewById(cyvovel.aiocam.IdRes.retry);
        this.statusSubtitleView = this.dialog.findViewById(cyvovel.aiocam.IdRes.status_subtitle);
        this.retryHintView = this.dialog.findViewById(cyvovel.aiocam.IdRes.retry_hint);
        this.hintView = this.dialog.findViewById(cyvovel.aiocam.IdRes.hint);
        this.planRowOne = this.dialog.findViewById(cyvovel.aiocam.IdRes.plan_row_one);
        this.planRowTwo = this.dialog.findViewById(cyvovel.aiocam.IdRes.plan_row_two);
        this.planRowThree = this.dialog.findViewById(cyvovel.aiocam.IdRes.plan_row_three);
        this.planValueView = this.dialog.findViewById(cyvovel.aiocam.IdRes.plan_value);
        this.planDetailOne = this.dialog.findViewById(cyvovel.aiocam.IdRes.plan_detail_one);
        this.planDetailTwo = this.dialog.findViewById(cyvovel.aiocam.IdRes.plan_detail_two);
        this.planDetailThree = this.dialog.findViewById(cyvovel.aiocam.IdRes.plan_detail_three);
        this.footnoteView = this.dialog.findViewById(cyvovel.aiocam.IdRes.footnote);
        this.legalView = this.dialog.findViewById(cyvovel.aiocam.IdRes.legal);
        this.offerView = this.dialog.findViewById(cyvovel.aiocam.IdRes.offer);
        this.offerPriceView = this.dialog.findViewById(cyvovel.aiocam.IdRes.offer_price);
        this.offerDetailView = this.dialog.findViewById(cyvovel.aiocam.IdRes.offer_detail);
        this.actionButtonView = this.dialog.findViewById(cyvovel.aiocam.IdRes.action_button);
        this.closeView = this.dialog.findViewById(cyvovel.aiocam.IdRes.close);
        TextView termsView = this.dialog.findViewById(cyvovel.aiocam.IdRes.terms);
        TextView subscribeView = this.dialog.findViewById(cyvovel.aiocam.IdRes.subscribe);
        TextView manageView = this.dialog.findViewById(cyvovel.aiocam.IdRes.manage);
        TextView legalDetailView = this.dialog.findViewById(cyvovel.aiocam.IdRes.legal_detail);
        // The legal text is built from one format string filled with five separate string parts.
        legalDetailView.setText(context.getString(
                cyvovel.aiocam.StringRes.legal_detail_format,
                context.getString(cyvovel.aiocam.StringRes.legal_detail_part_one),
                context.getString(cyvovel.aiocam.StringRes.legal_detail_part_two),
                context.getString(cyvovel.aiocam.StringRes.legal_detail_part_three),
                context.getString(cyvovel.aiocam.StringRes.legal_detail_part_four),
                context.getString(cyvovel.aiocam.StringRes.legal_detail_part_five)));
        // OR-ing in the underline flag keeps whatever paint flags each text view already has.
        termsView.setPaintFlags(termsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        subscribeView.setPaintFlags(subscribeView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        manageView.setPaintFlags(manageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.closeView.setPaintFlags(this.closeView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsView.setOnClickListener(v -> callbacks.onTerms());
        subscribeView.setOnClickListener(v -> callbacks.onSubscribe());
        manageView.setOnClickListener(v -> callbacks.onManage());
        // The close link only reports onSkip to the caller and does not dismiss here; setBusy can
        // disable it.
        this.closeView.setOnClickListener(v -> callbacks.onSkip());
        // The caller's dismiss callback runs on any dismissal of the dialog, including the swipe,
        // scrim, markDismissed and markPurchased paths.
        this.dialog.setOnDismissListener(ignored -> dismissCallback.run());
        // Binds the loading layout so the views match the LOADING default of the state field.
        this.showLoading();
    }

    /**
     * Returns the bottom navigation bar height in pixels. On Android R and later it reads the
     * current window metrics and ignores whether the bar is visible. Otherwise, or when that gives
     * zero, it uses the real display height minus the usable height, never below 0.
     * adjustSheetHeight reads it once and uses it as a lower bound.
     */
    private int navigationBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = context.getSystemService(WindowManager.class);
            if (windowManager != null) {
                WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
                WindowInsets insets = metrics.getWindowInsets();
                Insets navigation =
                        insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                // A zero inset falls through to the display-metrics estimate instead of being
                // returned.
                if (navigation.bottom > 0) {
                    return navigation.bottom;
                }
            }
        }
        // Fallback: difference between the real and the usable display height
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics full = new DisplayMetrics();
        DisplayMetrics real = new DisplayMetrics();
        display.getMetrics(full);
        display.getRealMetrics(real);
        // E.g. a real height of 2400 and a usable height of 2274 gives 126.
        return Math.max(0, real.heightPixels - full.heightPixels);
    }

    /**
     * Posts the scroll reset to the scroll view's queue, so it runs after the current state switch
     * has returned rather than during it.
     */
    private void scrollToTopLater() {
        this.scrollView.post(() -> this.resetScroll());
    }

    /**
     * The flag is inverted for the first group. true hides plan rows one and two with their
     * details and shows row three with its detail; false does the opposite. The pending and
     * unavailable layouts pass true and showLoading passes false. showAvailable does not call it,
     * so it keeps whatever the last status layout set.
     */
    private void setSectionVisible(boolean visible) {
        int contentVisibility = visible ? View.GONE : View.VISIBLE;
        int statusVisibility = visible ? View.VISIBLE : View.GONE;
        this.planRowOne.setVisibility(contentVisibility);
        this.planRowTwo.setVisibility(contentVisibility);
        this.planDetailOne.setVisibility(contentVisibility);
        this.planDetailTwo.setVisibility(contentVisibility);
        this.planRowThree.setVisibility(statusVisibility);
        this.planDetailThree.setVisibility(statusVisibility);
    }

    /**
     * One flag drives the button's enabled, clickable and focusable states and picks between the
     * enabled and disabled background drawables. The listener is replaced on every call, so a null
     * argument removes the handler bound by an earlier state.
     */
    private void setActionButton(boolean enabled, int textRes, View.OnClickListener listener) {
        this.actionButtonView.setText(textRes);
        this.actionButtonView.setEnabled(enabled);
        this.actionButtonView.setClickable(enabled);
        this.actionButtonView.setFocusable(enabled);
        this.actionButtonView.setBackgroundResource(enabled
                ? cyvovel.aiocam.DrawableRes.action_button_enabled
                : cyvovel.aiocam.DrawableRes.action_button_disabled);
        this.actionButtonView.setOnClickListener(listener);
    }

    /**
     * Builds the dialog in its loading layout, shows it and only then styles its window. Callers
     * keep the returned instance to switch layouts and read its state.
     */
    static PurchaseDialog showDialog(Context context, PlanType planType, DialogCallbacks callbacks, Runnable dismissCallback) {
        PurchaseDialog purchaseDialog = new PurchaseDialog(context, planType, callbacks, dismissCallback);
        purchaseDialog.dialog.show();
        purchaseDialog.configureWindow();
        return purchaseDialog;
    }

    /**
     * Removes one leading light or heavy check mark and any whitespace after it. Text without a
     * leading mark comes back unchanged, so it is safe to apply to strings that may lack one.
     */
    private String stripCheckmark(String text) {
        return text.replaceFirst("^[\u2713\u2714]\\s*", "");
    }

    /**
     * Reads the limits for the current plan type from the two stores and writes them into the
     * usage, quota, ratio, plan value and footnote views. It returns the same numbers so
     * showAvailable can reuse them. The stores are created on each call, so every state switch
     * reads them afresh. In each pair, the value read with false fills the free slot and the value
     * read with true fills the VIP slot.
     */
    private UsageSnapshot bindUsageState() {
        boolean vip = planType == PlanType.VIP;
        TimeQuotaStore quotaStore = new TimeQuotaStore(context);
        AlbumCreditStore albumCreditStore = new AlbumCreditStore(context);
        // Integer division turns milliseconds into whole hours and truncates, e.g. 5,400,000 gives
        // 1, not 1.5.
        int freeHours = (int) (quotaStore.fullQuota(vip, false) / 3_600_000L);
        int vipHours = (int) (quotaStore.fullQuota(vip, true) / 3_600_000L);
        int freeOrganizer = albumCreditStore.limitFor(vip, false);
        int vipOrganizer = albumCreditStore.limitFor(vip, true);
        this.usageView.setText(this.context.getString(cyvovel.aiocam.StringRes.usage_hours_format, freeHours, vipHours));
        this.quotaView.setText(this.context.getString(cyvovel.aiocam.StringRes.organizer_limits_format, freeOrganizer, vipOrganizer));
        String tier = this.context.getString(vip ? cyvovel.aiocam.StringRes.tier_vip : cyvovel.aiocam.StringRes.tier_free);
        // Both ratio lines divide the VIP figure by the free one, e.g. 10 VIP hours over 4 free
        // hours shows 2.5.
        this.timeLeftView.setText(this.context.getString(
                cyvovel.aiocam.StringRes.tier_ratio_format, tier, this.formatRatio(vipHours, freeHours)));
        this.quotaTimeView.setText(this.context.getString(
                cyvovel.aiocam.StringRes.tier_ratio_format, tier, this.formatRatio(vipOrganizer, freeOrganizer)));
        this.planValueView.setText(this.context.getString(cyvovel.aiocam.StringRes.hours_limit_format, vipHours));
        this.footnoteView.setText(this.context.getString(cyvovel.aiocam.StringRes.organizer_limit_format, vipOrganizer));
        return new UsageSnapshot(freeHours, vipHours, freeOrganizer, vipOrganizer);
    }

    /**
     * Prefixes a light check mark and two spaces; stripCheckmark removes both again.
     */
    private String withCheckmark(String text) {
        return "\u2713  " + text;
    }

    /**
     * Sizes the bottom spacer to the navigation bar height. The listener takes the larger of the
     * current navigation inset and the height measured once here, and requests a new layout only
     * when that value changes.
     */
    private void adjustSheetHeight(View sheet) {
        View spacer = this.dialog.findViewById(cyvovel.aiocam.IdRes.bottom_spacer);
        int fallbackNavHeight = this.navigationBarHeight();
        ViewCompat.setOnApplyWindowInsetsListener(sheet, (view, insets) -> {
            int navHeight = Math.max(
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                    fallbackNavHeight);
            if (spacer.getLayoutParams().height != navHeight) {
                spacer.getLayoutParams().height = navHeight;
                spacer.requestLayout();
            }
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    /**
     * Turns the window into a full-width sheet anchored at the bottom, with dimming behind it.
     * Content is allowed to draw behind the system bars, and the window background is transparent.
     * The navigation bar is forced visible with a black background and a non-light appearance.
     */
    private void configureWindow() {
        Window window = this.dialog.getWindow();
        // Without a window, no styling is applied and the dialog keeps its default look.
        if (window == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View decorView = window.getDecorView();
        // Clearing the decor padding lets the transparent sheet reach the screen edges.
        decorView.setPadding(0, 0, 0, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(true);
        }
        // Clears the hide-navigation and immersive bits from the legacy flags, so an earlier
        // setting cannot keep the navigation bar hidden.
        int systemUiVisibility = decorView.getSystemUiVisibility();
        systemUiVisibility &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        decorView.setSystemUiVisibility(systemUiVisibility);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.navigationBars());
            controller.setAppearanceLightNavigationBars(false);
        }
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(cyvovel.aiocam.StyleResIds.sheet_animation);
        WindowManager.LayoutParams params = window.getAttributes();
        // Height is the screen height minus 48 dp and never below 1 px, e.g. 2400 px at density
        // 2.75 gives 2400 - 132 = 2268.
        int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        int topMargin = Math.round(48.0f * this.context.getResources().getDisplayMetrics().density);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = Math.max(1, screenHeight - topMargin);
        params.dimAmount = 0.55f;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        // Asks for a new inset pass so the spacer listener from adjustSheetHeight runs against the
        // resized window.
        ViewCompat.requestApplyInsets(this.dialog.findViewById(cyvovel.aiocam.IdRes.sheet_root));
    }

    /**
     * Formats value / baseline in the default locale with at most one fraction digit, e.g. 7 / 3
     * gives 2.3 and 8 / 4 gives 2. A baseline of 0 or less returns a dash instead of dividing.
     */
    private String formatRatio(int value, int baseline) {
        if (baseline <= 0) {
            return "\u2014";
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        format.setMinimumFractionDigits(0);
        return format.format((double) value / baseline);
    }

    private void onCloseClick(View view) {
        this.markDismissed();
    }

    /**
     * Action button handler for the offer layout, bound by showAvailable.
     */
    private void onPrimaryClick(View view) {
        this.callbacks.onContinue();
    }

    /**
     * Action button handler for the unavailable layout, bound by showUnavailable.
     */
    private void onSecondaryClick(View view) {
        this.callbacks.onRetry();
    }

    private void resetScroll() {
        this.scrollView.scrollTo(0, 0);
    }

    /**
     * Shows the status layout with a neutral icon and no spinner or retry view. The button is
     * disabled and has no handler. The limit texts are refreshed through bindUsageState even
     * though the offer content stays hidden.
     */
    void showPending() {
        this.state = DialogState.PENDING;
        this.bindUsageState();
        this.contentView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.VISIBLE);
        this.statusTitleView.setText(cyvovel.aiocam.StringRes.pending_title);
        this.statusIconView.setBackgroundResource(cyvovel.aiocam.DrawableRes.status_icon_neutral);
        this.progressView.setVisibility(View.GONE);
        this.retryView.setVisibility(View.GONE);
        this.statusSubtitleView.setText(cyvovel.aiocam.StringRes.pending_title);
        this.retryHintView.setText(cyvovel.aiocam.StringRes.pending_hint);
        this.retryHintView.setVisibility(View.VISIBLE);
        this.hintView.setText(cyvovel.aiocam.StringRes.status_hint);
        this.setSectionVisible(true);
        this.legalView.setText(cyvovel.aiocam.StringRes.pending_legal);
        this.offerView.setVisibility(View.GONE);
        this.setActionButton(false, cyvovel.aiocam.StringRes.pending_action, null);
        this.scrollToTopLater();
    }

    /**
     * Same layout as showPending, but with the unavailable icon, the retry view shown, and an
     * enabled button that calls onRetry through onSecondaryClick.
     */
    void showUnavailable() {
        this.state = DialogState.UNAVAILABLE;
        this.bindUsageState();
        this.contentView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.VISIBLE);
        this.statusTitleView.setText(cyvovel.aiocam.StringRes.unavailable_title);
        this.statusIconView.setBackgroundResource(cyvovel.aiocam.DrawableRes.status_icon_unavailable);
        this.progressView.setVisibility(View.GONE);
        this.retryView.setVisibility(View.VISIBLE);
        this.statusSubtitleView.setText(cyvovel.aiocam.StringRes.unavailable_subtitle);
        this.retryHintView.setText(cyvovel.aiocam.StringRes.unavailable_hint);
        this.retryHintView.setVisibility(View.VISIBLE);
        this.hintView.setText(cyvovel.aiocam.StringRes.status_hint);
        this.setSectionVisible(true);
        this.legalView.setText(cyvovel.aiocam.StringRes.unavailable_legal);
        this.offerView.setVisibility(View.GONE);
        this.setActionButton(true, cyvovel.aiocam.StringRes.unavailable_action, v -> this.onSecondaryClick(v));
        this.scrollToTopLater();
    }

    /**
     * Affects only the close link. While busy it is disabled, not clickable, not focusable and
     * dimmed to 45% opacity; the action button and the scrim are left as they were.
     */
    void setBusy(boolean busy) {
        this.closeView.setEnabled(!busy);
        this.closeView.setClickable(!busy);
        this.closeView.setFocusable(!busy);
        this.closeView.setAlpha(busy ? 0.45f : 1.0f);
    }

    /**
     * The state is set before dismiss, so the dismiss callback already sees DISMISSED through
     * getState.
     */
    void markDismissed() {
        this.state = DialogState.DISMISSED;
        this.dialog.dismiss();
    }

    /**
     * The same dismiss callback runs as for any other closing path, so getState is what tells a
     * purchase apart from a dismissal.
     */
    void markPurchased() {
        this.state = DialogState.PURCHASED;
        this.dialog.dismiss();
    }

    DialogState getState() {
        return this.state;
    }

    boolean isShowing() {
        return this.dialog.isShowing();
    }

    /**
     * Switches to the offer layout. The content is shown, the loading view is hidden, and each
     * header, feature, button and legal text is picked for the free or VIP plan. The monthly
     * plan's price is read in both branches, so products must contain it. A missing VIP plan only
     * falls back to the single-price display.
     */
    void showAvailable(SubscriptionPicker.PlanPair products) {
        boolean vip = this.planType == PlanType.VIP;
        this.state = vip ? DialogState.AVAILABLE_VIP : DialogState.AVAILABLE_FREE;
        // Must run before the summary below, which reads back the usage and quota texts this call
        // writes.
        UsageSnapshot usageSnapshot = bindUsageState();
        this.contentView.setVisibility(View.VISIBLE);
        this.loadingView.setVisibility(View.GONE);
        this.headerView.setBackgroundResource(vip
                ? cyvovel.aiocam.DrawableRes.vip_background
                : cyvovel.aiocam.DrawableRes.header_free_background);
        this.titleView.setText(vip
                ? cyvovel.aiocam.StringRes.vip_title
                : cyvovel.aiocam.StringRes.free_title);
        this.vipBadgeView.setVisibility(vip ? View.VISIBLE : View.GONE);
        // E.g. usage text A and quota text B give "A · B. suffix."; VIP adds its extra sentence
        // without a check mark.
        String summary = this.usageView.getText() + " \u00b7 " + this.quotaView.getText() + ". "
                + this.context.getString(cyvovel.aiocam.StringRes.summary_suffix) + ".";
        if (vip) {
            summary = summary + " "
                    + this.stripCheckmark(this.context.getString(cyvovel.aiocam.StringRes.vip_summary_extra));
        }
        this.summaryView.setText(summary);
        this.actionHintView.setText(vip
                ? cyvovel.aiocam.StringRes.vip_action_hint
                : cyvovel.aiocam.StringRes.free_action_hint);
        int benefitTitleRes = vip
                ? cyvovel.aiocam.StringRes.vip_benefits_title
                : cyvovel.aiocam.StringRes.free_benefits_title;
        this.benefitsView.setText(this.context.getString(
                cyvovel.aiocam.StringRes.benefits_format,
                this.context.getString(benefitTitleRes),
                this.context.getString(cyvovel.aiocam.StringRes.benefits_detail)));
        this.featureView.setText(vip
                ? cyvovel.aiocam.StringRes.vip_feature
                : cyvovel.aiocam.StringRes.free_feature);
        this.secondaryFeatureView.setText(vip
                ? cyvovel.aiocam.StringRes.vip_secondary_feature
                : cyvovel.aiocam.StringRes.free_secondary_feature);
        this.footerView.setText(vip
                ? cyvovel.aiocam.StringRes.vip_footer
                : cyvovel.aiocam.StringRes.free_footer);
        this.iconView.setBackgroundResource(vip
                ? cyvovel.aiocam.DrawableRes.vip_background
                : cyvovel.aiocam.DrawableRes.icon_free_background);
        // VIP detail lines show both the free and the VIP figure; free detail lines show only the
        // VIP figure from the snapshot.
        this.usageDetailView.setText(this.withCheckmark(vip
                ? this.context.getString(
                cyvovel.aiocam.StringRes.hours_limits_format,
                UsageSnapshot.getFirstHours(usageSnapshot),
                UsageSnapshot.getSecondHours(usageSnapshot))
                : this.context.getString(
                cyvovel.aiocam.StringRes.hours_limit_format,
                UsageSnapshot.getSecondHours(usageSnapshot))));
        this.quotaDetailView.setText(this.withCheckmark(vip
                ? this.context.getString(
                cyvovel.aiocam.StringRes.organizer_limits_format,
                UsageSnapshot.getFirstCount(usageSnapshot),
                UsageSnapshot.getSecondCount(usageSnapshot))
                : this.context.getString(
                cyvovel.aiocam.StringRes.organizer_limit_format,
                UsageSnapshot.getSecondCount(usageSnapshot))));
        this.buttonView.setText(vip
                ? cyvovel.aiocam.StringRes.vip_button_text
                : cyvovel.aiocam.StringRes.free_button_text);
        this.legalView.setText(vip
                ? this.context.getString(cyvovel.aiocam.StringRes.vip_legal)
                + " \u00b7 "
                + this.context.getString(cyvovel.aiocam.StringRes.legal_suffix)
                : this.context.getString(cyvovel.aiocam.StringRes.free_legal)
                + " \u00b7 "
                + this.context.getString(cyvovel.aiocam.StringRes.legal_suffix));
        this.offerView.setVisibility(View.VISIBLE);
        SubscriptionPicker.SkuProduct monthlySku = products.getMonthlyPlan();
        SubscriptionPicker.SkuProduct vipSku = products.getVipPlan();
        // Strike-through is set on every call but only shows in the VIP branch, since the other
        // branch hides this view.
        this.offerPriceView.setPaintFlags(this.offerPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        if (vip && vipSku != null) {
            // The monthly price is struck through as the old price, and the VIP price is shown as
            // the offer.
            this.offerPriceView.setText(monthlySku.getFormattedPrice());
            this.offerPriceView.setVisibility(View.VISIBLE);
            this.offerDetailView.setText(vipSku.getFormattedPrice());
            this.offerView.setContentDescription(this.context.getString(
                    cyvovel.aiocam.StringRes.offer_description_discounted,
                    monthlySku.getFormattedPrice(),
                    vipSku.getFormattedPrice()));
        } else {
            this.offerPriceView.setVisibility(View.GONE);
            this.offerDetailView.setText(monthlySku.getFormattedPrice());
            this.offerView.setContentDescription(this.context.getString(
                    cyvovel.aiocam.StringRes.offer_description,
                    monthlySku.getFormattedPrice()));
        }
        int actionTextRes = vip
                ? cyvovel.aiocam.StringRes.vip_action
                : cyvovel.aiocam.StringRes.free_action;
        // The enabled button forwards to onContinue through onPrimaryClick.
        this.setActionButton(true, actionTextRes, v -> this.onPrimaryClick(v));
        this.scrollToTopLater();
    }

    /**
     * Changes only the state and the button. The offer content stays as showAvailable left it, and
     * the button is disabled with its handler cleared.
     */
    void showLaunching() {
        this.state = DialogState.LAUNCHING;
        this.setActionButton(false, cyvovel.aiocam.StringRes.launching_action, null);
    }

    /**
     * Shows the spinner and hides the retry view and retry hint. setSectionVisible(false) shows
     * rows one and two with their details, the offer is hidden and the button is disabled. It does
     * not call bindUsageState, so the limit texts keep their earlier values.
     */
    void showLoading() {
        this.state = DialogState.LOADING;
        this.contentView.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.VISIBLE);
        this.statusTitleView.setText(cyvovel.aiocam.StringRes.loading_title);
        this.statusIconView.setBackgroundResource(cyvovel.aiocam.DrawableRes.status_icon_neutral);
        this.progressView.setVisibility(View.VISIBLE);
        this.retryView.setVisibility(View.GONE);
        this.statusSubtitleView.setText(cyvovel.aiocam.StringRes.loading_subtitle);
        this.retryHintView.setVisibility(View.GONE);
        this.hintView.setText(cyvovel.aiocam.StringRes.loading_hint);
        this.setSectionVisible(false);
        this.legalView.setText(cyvovel.aiocam.StringRes.loading_legal);
        this.offerView.setVisibility(View.GONE);
        this.setActionButton(false, cyvovel.aiocam.StringRes.loading_action, null);
        this.scrollToTopLater();
    }

    /**
     * PURCHASED and DISMISSED are set only right before the dialog closes; the other values match
     * the layout methods.
     */
    enum DialogState {
        LOADING,
        AVAILABLE_FREE,
        AVAILABLE_VIP,
        UNAVAILABLE,
        LAUNCHING,
        PENDING,
        PURCHASED,
        DISMISSED
    }

    /**
     * Fixed for each dialog when it is built; selects the free or VIP texts, drawables and store
     * limits.
     */
    enum PlanType {
        FREE,
        VIP
    }

    /**
     * onContinue and onRetry come from the action button, and the other four from the underlined
     * links. None of these calls dismisses the dialog.
     */
    interface DialogCallbacks {
        void onContinue();

        void onRetry();

        void onTerms();

        void onSubscribe();

        void onManage();

        void onSkip();
    }

    /**
     * Handles touches at the dialog level. A downward drag that starts while the scroll content is
     * at its top moves the sheet instead of scrolling it. On release, the sheet either slides out
     * and dismisses or springs back.
     */
    private static final class SwipeDismissDialog extends Dialog {
        private final int touchSlop;
        private final int minFlingVelocity;
        private View sheetView;
        private View scrollChild;
        private float downX;
        private float downY;
        private boolean canDrag;
        private boolean dragging;
        private boolean animatingOut;
        /**
         * Obtained on a down or move event and recycled on up, cancel or a second pointer; it is
         * null between gestures.
         */
        private VelocityTracker velocityTracker;

        SwipeDismissDialog(Context context) {
            super(context);
            // ViewConfiguration scales the touch slop and the minimum fling velocity to the
            // display density.
            ViewConfiguration configuration = ViewConfiguration.get(context);
            this.touchSlop = configuration.getScaledTouchSlop();
            this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        }

        void setSheetViews(View sheet, View scrollChild) {
            this.sheetView = sheet;
            this.scrollChild = scrollChild;
        }

        // Drags the sheet down when the scroll content is at its top; a long or fast drag dismisses it
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Until setSheetViews has run, or while a settle animation plays, touches go straight
            // to the children.
            if (this.sheetView == null || this.scrollChild == null || this.animatingOut) {
                return super.dispatchTouchEvent(event);
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Stops any animation on the sheet, then records the gesture's start point in
                // screen coordinates.
                this.sheetView.animate().cancel();
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                // Dragging is allowed only when the scroll view cannot scroll further up, that is
                // when its content is at the top.
                this.canDrag = !this.scrollChild.canScrollVertically(-1);
                this.dragging = false;
                this.ensureVelocityTracker();
                this.velocityTracker.addMovement(event);
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger ends drag handling for the rest of this gesture and drops the
                // tracked velocity.
                this.canDrag = false;
                this.releaseVelocityTracker();
            } else if (action == MotionEvent.ACTION_MOVE && this.canDrag) {
                this.ensureVelocityTracker();
                this.velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - this.downX;
                float deltaY = event.getRawY() - this.downY;
                // A drag starts only after the finger has moved down past the touch slop and more
                // vertically than horizontally. E.g. with a slop of 24 px, dy 30 and dx 10 starts
                // a drag, but dy 30 and dx 40 does not.
                if (!this.dragging && deltaY > this.touchSlop && deltaY > Math.abs(deltaX)) {
                    this.dragging = true;
                    // Cancel the gesture for the children once the drag takes over
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (this.dragging) {
                    // Upward movement is clamped to 0, so the sheet never rises above its resting
                    // position; returning true hides these moves from the children.
                    this.sheetView.setTranslationY(Math.max(0.0f, deltaY));
                    return true;
                }
            } else if (action == MotionEvent.ACTION_UP && this.dragging) {
                this.ensureVelocityTracker();
                this.velocityTracker.addMovement(event);
                // Velocity is in pixels per second, and positive values mean downward.
                this.velocityTracker.computeCurrentVelocity(1000);
                float velocity = this.velocityTracker.getYVelocity();
                this.releaseVelocityTracker();
                this.animateSheet(this.shouldDismiss(velocity));
                return true;
            } else if (action == MotionEvent.ACTION_CANCEL && this.dragging) {
                this.releaseVelocityTracker();
                this.animateSheet(false);
                return true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Gestures that never became drags only release the tracker and reach the children
                // unchanged.
                this.releaseVelocityTracker();
            }
            return super.dispatchTouchEvent(event);
        }

        /**
         * Dismisses when the sheet has moved at least 20% of its height, capped at 160 dp, or was
         * flung down at four times the minimum fling velocity. E.g. a 1500 px sheet at density 3
         * gives min(300, 480) = 300 px.
         */
        private boolean shouldDismiss(float velocity) {
            float threshold = Math.min(this.sheetView.getHeight() * 0.20f, this.dpToPx(160));
            return this.sheetView.getTranslationY() >= threshold
                    || velocity >= this.minFlingVelocity * 4.0f;
        }

        private void animateSheet(boolean dismiss) {
            this.dragging = false;
            this.canDrag = false;
            this.animatingOut = true;
            // Slides the sheet down by its own height to dismiss, or back to 0 to settle.
            // animatingOut blocks touch handling until the 180 ms animation ends.
            float target = dismiss ? this.sheetView.getHeight() : 0.0f;
            this.sheetView.animate()
                    .translationY(target)
                    .setDuration(180)
                    .withEndAction(() -> this.finishDismiss(dismiss))
                    .start();
        }

        private void finishDismiss(boolean dismiss) {
            this.animatingOut = false;
            // Checking isShowing avoids a second dismiss when the dialog already closed during the
            // animation.
            if (dismiss && this.isShowing()) {
                this.dismiss();
            }
        }

        private void ensureVelocityTracker() {
            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            }
        }

        private void releaseVelocityTracker() {
            if (this.velocityTracker != null) {
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }
        }

        private int dpToPx(int dp) {
            // Rounds to the nearest pixel, e.g. 160 dp at density 2.625 gives 420.
            return Math.round(dp * this.getContext().getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Fixed set of numbers filled by bindUsageState: the first values are the free limits and the
     * second values are the VIP limits.
     */
    private static final class UsageSnapshot {
        private final int firstHours;
        private final int secondHours;
        private final int firstCount;
        private final int secondCount;

        UsageSnapshot(int firstHours, int secondHours, int firstCount, int secondCount) {
            this.firstHours = firstHours;
            this.secondHours = secondHours;
            this.firstCount = firstCount;
            this.secondCount = secondCount;
        }

        static int getFirstCount(UsageSnapshot snapshot) {
            return snapshot.firstCount;
        }

        static int getFirstHours(UsageSnapshot snapshot) {
            return snapshot.firstHours;
        }

        static int getSecondCount(UsageSnapshot snapshot) {
            return snapshot.secondCount;
        }

        static int getSecondHours(UsageSnapshot snapshot) {
            return snapshot.secondHours;
        }
    }
}
