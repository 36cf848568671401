/*
 * Shows a bottom-sheet dialog that describes the current account tier (free or VIP), with usage
 * limits, feature lines, a footer, and buttons that report to an UpsellListener. show() builds the
 * dialog, which inflates the layout, finds the views, writes the tier texts and wires the buttons,
 * then shows it and only after that applies the window settings. The inner SwipeDismissDialog
 * intercepts touches so that the sheet can be dragged down and either slides off and dismisses or
 * springs back. A spacer at the bottom is sized from the window insets so that content stays clear
 * of the navigation bar. Every dismissal runs the onDismiss callback.
 */
package cyvovel.aiocam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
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
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class UpsellDialog {
    /**
     * Selects between the VIP and free versions of every text, and whether the extra row is shown.
     */
    enum AccountTier {
        FREE,
        VIP
    }

    /**
     * The subscribe and cancel buttons call onSubscribe and onCancel, and the action button calls
     * onManage. None of these clicks dismisses the dialog by itself; dismissal is reported through
     * the separate onDismiss Runnable.
     */
    interface UpsellListener {
        void onSubscribe();

        void onManage();

        void onCancel();
    }

    /**
     * A gesture becomes a drag only if it begins while the scroll view is at its top (canDrag) and
     * then passes the touch slop downward (dragging). While the slide animation runs (animating),
     * touches skip the drag logic.
     */
    private static final class SwipeDismissDialog extends Dialog {
        private final int touchSlop;
        private final int minFlingVelocity;
        private View sheetView;
        private View scrollView;
        private VelocityTracker velocityTracker;
        private float downX;
        private float downY;
        private boolean canDrag;
        private boolean dragging;
        private boolean animating;

        SwipeDismissDialog(Context context) {
            super(context);
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        }

        /**
         * Until this is called, dispatchTouchEvent only passes events to the default handling.
         */
        void setViews(View sheetView, View scrollView) {
            this.sheetView = sheetView;
            this.scrollView = scrollView;
        }

        // Lets the sheet be dragged down to dismiss while its content is scrolled to the top.
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (sheetView == null || scrollView == null || animating) {
                return super.dispatchTouchEvent(event);
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A new touch stops any slide animation in progress, and the gesture starts from
                // the raw screen position.
                sheetView.animate().cancel();
                downX = event.getRawX();
                downY = event.getRawY();
                // canScrollVertically(-1) returns false when the content cannot scroll up, meaning
                // it is at the top. Only then can a downward move drag the sheet instead of
                // scrolling.
                canDrag = !scrollView.canScrollVertically(-1);
                dragging = false;
                ensureVelocityTracker();
                velocityTracker.addMovement(event);
                return super.dispatchTouchEvent(event);
            }
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger disables drag tracking for the rest of the gesture. canDrag is
                // only reset on the next ACTION_DOWN.
                canDrag = false;
                releaseVelocityTracker();
                return super.dispatchTouchEvent(event);
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (!canDrag) {
                    return super.dispatchTouchEvent(event);
                }
                ensureVelocityTracker();
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Starts the drag only after a move that is downward by more than the slop and
                // more vertical than horizontal. For example, with a slop of 24 px, a move of
                // deltaY 30 and deltaX 10 starts a drag, but deltaY 30 and deltaX 40 does not.
                if (!dragging && deltaY > touchSlop && deltaY > Math.abs(deltaX)) {
                    dragging = true;
                    // Children receive a copy of the event marked ACTION_CANCEL, so the scroll
                    // view or a pressed button drops the gesture they had already seen. The copy
                    // is recycled after use.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // The sheet follows the finger one to one, and the value is clamped at 0 so it
                    // cannot move above its resting position.
                    sheetView.setTranslationY(Math.max(0f, deltaY));
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }
            if (action == MotionEvent.ACTION_UP && dragging) {
                ensureVelocityTracker();
                velocityTracker.addMovement(event);
                // A unit of 1000 gives pixels per second; positive values mean downward movement.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityY = velocityTracker.getYVelocity();
                releaseVelocityTracker();
                animateSlideOut(shouldDismiss(velocityY));
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL && dragging) {
                releaseVelocityTracker();
                animateSlideOut(false);
                return true;
            }
            // Gestures that never became drags still free the tracker when they end.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                releaseVelocityTracker();
            }
            return super.dispatchTouchEvent(event);
        }

        private void ensureVelocityTracker() {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
        }

        private void releaseVelocityTracker() {
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        /**
         * The distance threshold is the smaller of 20% of the sheet height and 160 dp. For
         * example, with a height of 2000 px and density 3, min(400, 480) = 400 px. A downward
         * fling of at least four times the system minimum fling velocity dismisses at any
         * distance.
         */
        private boolean shouldDismiss(float velocityY) {
            float distanceThreshold = Math.min(sheetView.getHeight() * 0.2f, dpToPx(160));
            return sheetView.getTranslationY() >= distanceThreshold || velocityY >= minFlingVelocity * 4f;
        }

        /**
         * Slides the sheet fully down by its own height, or back to 0, over 180 ms. animating
         * stays true until the end action runs, which keeps touch handling out of the way.
         */
        private void animateSlideOut(boolean dismiss) {
            dragging = false;
            canDrag = false;
            animating = true;
            float translationY = dismiss ? sheetView.getHeight() : 0f;
            sheetView.animate()
                    .translationY(translationY)
                    .setDuration(180L)
                    .withEndAction(() -> finishHide(dismiss))
                    .start();
        }

        private void finishHide(boolean dismiss) {
            animating = false;
            // isShowing() prevents a second dismiss when the dialog was already closed during the
            // animation.
            if (dismiss && isShowing()) {
                dismiss();
            }
        }

        private int dpToPx(int dp) {
            return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
        }
    }

    private final Context context;
    private final AccountTier tier;
    private final UpsellListener listener;
    private final SwipeDismissDialog dialog;
    private final TextView titleView;
    private final View contentView;
    private final TextView tierSubtitleView;
    private final TextView tierDescriptionView;
    private final TextView extraRowView;
    private final TextView tierNoteView;
    private final TextView vipHoursView;
    private final TextView freeHoursView;
    private final TextView vipDaysView;
    private final TextView freeDaysView;
    private final TextView firstFeatureView;
    private final TextView secondFeatureView;
    private final TextView thirdFeatureView;
    private final TextView fourthFeatureView;
    private final TextView fifthFeatureView;
    private final TextView sixthFeatureView;
    private final TextView actionButton;

    /**
     * The views are looked up and the listeners are wired before bindTier, because bindTier writes
     * into those views.
     */
    private UpsellDialog(Context context, AccountTier tier, UpsellListener listener, Runnable onDismiss) {
        this.context = context;
        this.tier = tier;
        this.listener = listener;
        this.dialog = new SwipeDismissDialog(context);
        // The no-title feature must be requested before setContentView adds content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutRes.upsellDialog);
        dialog.setCanceledOnTouchOutside(true);
        View root = dialog.findViewById(IdRes.sheetRoot);
        View scrollView = dialog.findViewById(IdRes.sheetScroll);
        // Turns on the swipe handling for the sheet root and its scroll view.
        dialog.setViews(root, scrollView);
        applyBottomInset(root);
        titleView = dialog.findViewById(IdRes.accountTitle);
        contentView = dialog.findViewById(IdRes.accountContent);
        tierSubtitleView = dialog.findViewById(IdRes.tierSubtitle);
        tierDescriptionView = dialog.findViewById(IdRes.tierDescription);
        extraRowView = dialog.findViewById(IdRes.extraRow);
        tierNoteView = dialog.findViewById(IdRes.tierNote);
        vipHoursView = dialog.findViewById(IdRes.vipHours);
        freeHoursView = dialog.findViewById(IdRes.freeHours);
        vipDaysView = dialog.findViewById(IdRes.vipDays);
        freeDaysView = dialog.findViewById(IdRes.freeDays);
        firstFeatureView = dialog.findViewById(IdRes.firstFeature);
        secondFeatureView = dialog.findViewById(IdRes.secondFeature);
        thirdFeatureView = dialog.findViewById(IdRes.thirdFeature);
        fourthFeatureView = dialog.findViewById(IdRes.fourthFeature);
        fifthFeatureView = dialog.findViewById(IdRes.fifthFeature);
        sixthFeatureView = dialog.findViewById(IdRes.sixthFeature);
        actionButton = dialog.findViewById(IdRes.actionButton);
        setupFooter(dialog.findViewById(IdRes.footerText));
        dialog.findViewById(IdRes.subscribeButton).setOnClickListener(view -> listener.onSubscribe());
        dialog.findViewById(IdRes.cancelButton).setOnClickListener(view -> listener.onCancel());
        // Runs for every dismissal path: swipe, touch outside, or dismiss().
        dialog.setOnDismissListener(dialog -> onDismiss.run());
        bindTier();
    }

    /**
     * setupWindow runs only after the dialog is shown, and it ends by asking for insets again so
     * the bottom spacer gets its size.
     */
    static UpsellDialog show(Context context, AccountTier tier, UpsellListener listener, Runnable onDismiss) {
        UpsellDialog dialog = new UpsellDialog(context, tier, listener, onDismiss);
        dialog.dialog.show();
        dialog.setupWindow();
        return dialog;
    }

    void dismiss() {
        dialog.dismiss();
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * The bold span covers only the text just appended. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * appended later from being bolded too.
     */
    private static void appendBold(SpannableStringBuilder builder, CharSequence text) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The quota is divided by 3,600,000 ms per hour with integer division, so 5,400,000 ms shows
     * as 1 hour. The free-column labels show both the free figure and the VIP figure.
     */
    private void updateUsageCounts() {
        boolean isVip = tier == AccountTier.VIP;
        TimeQuotaStore timeQuotaStore = new TimeQuotaStore(context);
        AlbumCreditStore albumCreditStore = new AlbumCreditStore(context);
        int freeHours = (int) (timeQuotaStore.fullQuota(isVip, false) / 3600000L);
        int vipHours = (int) (timeQuotaStore.fullQuota(isVip, true) / 3600000L);
        int freeDays = albumCreditStore.limitFor(isVip, false);
        int vipDays = albumCreditStore.limitFor(isVip, true);
        vipHoursView.setText(context.getString(StringRes.hourUsageLabel, vipHours));
        vipDaysView.setText(context.getString(StringRes.dayUsageLabel, vipDays));
        freeHoursView.setText(context.getString(StringRes.usingHourUsageLabel, freeHours, vipHours));
        freeDaysView.setText(context.getString(StringRes.usingDayUsageLabel, freeDays, vipDays));
    }

    /**
     * The footer has two bold headings, each followed on the next line by its body text, with a
     * blank line between the two blocks.
     */
    private void setupFooter(TextView footerView) {
        SpannableStringBuilder footerBuilder = new SpannableStringBuilder();
        appendBold(footerBuilder, context.getText(StringRes.freeCapDays));
        footerBuilder.append('\n').append(context.getText(StringRes.webOneDevice)).append("\n\n");
        appendBold(footerBuilder, context.getText(StringRes.oneDeviceRuleTitle));
        footerBuilder.append('\n').append(context.getText(StringRes.oneDeviceRule));
        footerView.setText(footerBuilder);
    }

    /**
     * navigationBarHeight is measured once, when the dialog is built. On each insets pass, the
     * spacer takes the larger of that value and the current navigation-bar inset. It is laid out
     * again only when its height changes, and the insets are returned unconsumed.
     */
    private void applyBottomInset(View sheetView) {
        View spacer = dialog.findViewById(IdRes.navigationSpacer);
        int navigationBarHeight = getNavigationBarHeight();
        ViewCompat.setOnApplyWindowInsetsListener(sheetView, (view, insets) -> {
            int sheetNavigationBarHeight = Math.max(
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                    navigationBarHeight
            );
            if (spacer.getLayoutParams().height != sheetNavigationBarHeight) {
                spacer.getLayoutParams().height = sheetNavigationBarHeight;
                spacer.requestLayout();
            }
            return insets;
        });
    }

    /**
     * Does nothing if the dialog has no window. Otherwise it lays the sheet out edge to edge on a
     * transparent background and clears the hide and immersive flags so the navigation bar stays
     * visible, black, with light icons. The sheet is pinned to the bottom and its height leaves a
     * 48 dp strip of the screen above it.
     */
    private void setupWindow() {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(true);
        }
        View decorView = window.getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        systemUiVisibility &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        decorView.setSystemUiVisibility(systemUiVisibility);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.navigationBars());
            controller.setAppearanceLightNavigationBars(false);
        }
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(StyleResIds.swipeDialogAnimation);
        WindowManager.LayoutParams params = window.getAttributes();
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int peekHeight = Math.round(48 * context.getResources().getDisplayMetrics().density);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // For example, a screen height of 2400 px at density 2.75 gives a strip of round(132) =
        // 132 px and a sheet height of 2268 px. The max(1, ...) keeps the height positive.
        params.height = Math.max(1, screenHeight - peekHeight);
        params.dimAmount = 0.55f;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        ViewCompat.requestApplyInsets(dialog.findViewById(IdRes.sheetRoot));
    }

    /**
     * On API 30 or above, uses the navigation-bar inset of the current window metrics, counted
     * whether or not the bar is visible. If that inset is 0, or on older APIs, it falls back to
     * the real display height minus the usable height, for example 2400 - 2274 = 126, and never
     * returns less than 0.
     */
    private int getNavigationBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager windowManager = context.getSystemService(WindowManager.class);
            if (windowManager != null) {
                WindowInsets windowInsets = windowManager.getCurrentWindowMetrics().getWindowInsets();
                Insets insets = windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars()
                );
                if (insets.bottom > 0) {
                    return insets.bottom;
                }
            }
        }
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics usableMetrics = new DisplayMetrics();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getMetrics(usableMetrics);
        display.getRealMetrics(realMetrics);
        return Math.max(0, realMetrics.heightPixels - usableMetrics.heightPixels);
    }

    /**
     * Each text view gets its VIP or free string. The action button is enabled with the
     * manage-subscription text for both tiers.
     */
    private void bindTier() {
        boolean vip = tier == AccountTier.VIP;
        updateUsageCounts();
        titleView.setText(vip ? StringRes.currentAccountTitle : StringRes.freeAccountTitle);
        tierSubtitleView.setText(vip ? StringRes.currentVipTier : StringRes.currentFreeTier);
        tierDescriptionView.setText(vip ? StringRes.currentVipUnlimited : StringRes.currentFreeUnlimited);
        extraRowView.setVisibility(vip ? View.VISIBLE : View.GONE);
        tierNoteView.setText(vip ? StringRes.vipDialogNoAds : StringRes.freeDialogSubscription);
        firstFeatureView.setText(vip ? StringRes.vipUnlimitedRecording : StringRes.freeFourHoursPerDay);
        secondFeatureView.setText(vip ? StringRes.vipUnlimitedAlbums : StringRes.freeOneAlbumPerDay);
        thirdFeatureView.setText(vip ? StringRes.vipOnlyAlbumTab : StringRes.freeAlbumLocalOnly);
        fourthFeatureView.setText(vip ? StringRes.vipStreamingSpeed : StringRes.freeStreamingSpeed);
        fifthFeatureView.setText(vip ? StringRes.vipRecordingSupport : StringRes.freeRecordingSupport);
        sixthFeatureView.setText(vip ? StringRes.vipChatSupport : StringRes.freeChatSupport);
        contentView.setVisibility(View.VISIBLE);
        setActionButton(true, StringRes.manageSubscription, this::onManageClicked);
    }

    private void onManageClicked(View view) {
        listener.onManage();
    }

    /**
     * enabled controls the look, the focus, and the click state together. The click listener is
     * set the same way in both cases.
     */
    private void setActionButton(boolean enabled, int textRes, View.OnClickListener clickListener) {
        actionButton.setText(textRes);
        actionButton.setEnabled(enabled);
        actionButton.setClickable(enabled);
        actionButton.setFocusable(enabled);
        actionButton.setBackgroundResource(enabled
                ? DrawableRes.iconButtonSelector
                : DrawableRes.albumActionDisabledBox);
        actionButton.setOnClickListener(clickListener);
    }
}
