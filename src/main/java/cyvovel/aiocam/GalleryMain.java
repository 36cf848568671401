/*
 * Shows the app's media files in a grid and runs delete, export and import on them. An AsyncTask
 * scans the picture directories for known media extensions, sorts the hits newest first, and
 * writes the same list into both the FileSelection singleton and the adapter's backing list.
 * Transfers run through the MediaTransferManager singleton, and this activity registers as its
 * listener. Progress and result callbacks become a progress dialog and a result dialog, but only
 * while the activity is resumed; onResume picks up anything that was missed. Back and the back
 * button go to the main menu, first asking to cancel a running transfer and possibly showing an
 * exit interstitial.
 */
package cyvovel.aiocam;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryMain extends AppCompatActivity implements MediaTransferManager.Listener, AdManager.OnClosedListener {
    /**
     * File names are lowercased and tested with endsWith against these, so only files with one of
     * these suffixes reach the grid.
     */
    private static final String[] mediaExtensions = {".jpg", ".jpeg", ".png", ".gif", ".mp4", ".m4a", ".mp3", ".aac"};

    /**
     * Only the task held in scanTask may apply its results. A task replaced or dropped by
     * cancelScan finds a mismatch in its callbacks and does nothing.
     */
    private class ScanTask extends AsyncTask<Void, Void, List<File>> {
        @Override
        protected List<File> doInBackground(Void... params) {
            List<File> items = new ArrayList<>();
            for (File directory : StorageUtils.getPicturesDirs(getApplicationContext())) {
                if (isCancelled()) return Collections.emptyList();
                if (!directory.exists()) continue;

                // Locale.US keeps lowercasing independent of the device locale, so "PHOTO.JPG"
                // matches ".jpg" everywhere.
                File[] subFiles = directory.listFiles((dir, filename) -> {
                    String name = filename.toLowerCase(Locale.US);
                    for (String extension : mediaExtensions) {
                        if (name.endsWith(extension)) return true;
                    }
                    return false;
                });

                // listFiles returns null when the directory cannot be read, so such a directory
                // adds nothing.
                if (subFiles != null) {
                    items.addAll(Arrays.asList(subFiles));
                }
            }
            if (isCancelled()) return Collections.emptyList();
            // Compares f2 with f1 to sort newest first. A file modified at 2000 gives
            // Long.compare(2000, 1000) = 1 against one modified at 1000, so the older file goes
            // after it.
            Collections.sort(items, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
            return items;
        }

        @Override
        protected void onPostExecute(List<File> items) {
            super.onPostExecute(items);
            // A stale task ends here, so a scan dropped by cancelScan never overwrites the grid.
            if (scanTask != this) return;
            // Clearing the field first lets the startScan call below create a new task instead of
            // queueing another rescan.
            scanTask = null;
            if (destroyed || isFinishing() || isDestroyed()) {
                rescanPending = false;
                return;
            }
            // A rescan was requested while this scan ran, for example after an import finished.
            // This result may be out of date, so it is thrown away and a fresh scan starts.
            if (rescanPending) {
                rescanPending = false;
                startScan(false);
                return;
            }
            if (items == null) {
                items = new ArrayList<>();
            }
            // FileSelection receives its own copy of the list. The adapter's list is then refilled
            // in place, because MediaGridAdapter was built around this same files instance in
            // onCreate.
            FileSelection.getInstance().setItems(new ArrayList<>(items));
            files.clear();
            files.addAll(items);
            mediaGridAdapter.notifyDataSetChanged();
            if (items.isEmpty()) {
            }
        }

        @Override
        protected void onCancelled(List<File> items) {
            super.onCancelled(items);
            if (scanTask == this) {
                scanTask = null;
                rescanPending = false;
            }
        }
    }

    /**
     * Both flags are static and feed isBusy together with the manager's isActive. showResult
     * resets both of them, and onCreate resets actionInProgress.
     */
    private static boolean actionInProgress;
    private static volatile boolean scanInProgress;
    static int retryCount = 0;

    private GridView imageGrid;
    ProgressBar progressBar;

    ArrayList selectedMediaPaths;

    private MediaGridAdapter mediaGridAdapter;
    Intent menuIntent;

    private boolean isResumed;

    // permission
    private boolean isPermissionRequested;

    final int REQUEST_CODE_FILE_PICK = 1;
    /**
     * Caps how many items selectFirstItems checks.
     */
    final int maxSelection = 20;

    int sortMode = 0;

    final int actionModeChoice = 0;
    final int actionModeDelete = 1;
    final int actionModeExport = 2;

    final int pageLimit = 40;
    /**
     * Matched in onRequestPermissionsResult to resume an export after the storage permission
     * prompt.
     */
    static final int PERMISSION_REQUEST_CODE_EXPORT_DELETE = 2002;
    /**
     * The adapter's backing list. Checked grid positions from getCheckedItemPositions are used as
     * indexes into it.
     */
    private List<File> files = new ArrayList<>();

    /**
     * A single worker thread, used to compute the import space budget off the UI thread. onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Holds at most one cancel-confirm dialog. Its dismiss listener clears this field only while
     * it still points at that dialog.
     */
    private AlertDialog cancelConfirmDialog;

    /**
     * The progress dialog and the views inside it are set when the dialog is built and cleared
     * together in dismissProgressDialog. updateProgressDialog touches the views only while the
     * dialog is showing.
     */
    private AlertDialog progressDialog;
    private ProgressBar dialogProgressBar;
    private TextView statusText;
    private TextView detailText;
    private TextView sizeText;
    private TextView countText;
    private int pendingCount = 0;
    private int importTotal = 0;
    /**
     * Set by cancelOperation when a cancel should end in leaving the screen. showResult reads it
     * and clears it.
     */
    private boolean leavePending;
    private boolean created;
    private boolean destroyed;
    /**
     * Set by startScan(true) while a scan is running. The running task's onPostExecute turns it
     * into a new scan.
     */
    private boolean rescanPending;
    /**
     * The running scan, or null when there is none.
     */
    private ScanTask scanTask;
    private MediaTransferManager mediaTransferManager;

    private RecordingSettings appPreferences;

    private AdView mAdView;

    /**
     * AdPolicyDefaults gets the first chance at every item. Delete and export turn on selection
     * mode and put the matching bar in the footer. Refresh calls startScan(false), so while a scan
     * is already running nothing new is queued, but the toast still appears.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        if (AdPolicyDefaults.handleMenuItem(this, menuItem)) {
            return true;
        }
        int itemId = menuItem.getItemId();
        if (itemId == R.id.delete) {
            mediaGridAdapter.setSelectionMode(true);
            showDeleteBar();
        } else if (itemId == R.id.export) {
            mediaGridAdapter.setSelectionMode(true);
            showExportBar();
        } else if (itemId == R.id.importImages) {
            pickFiles();
        } else if (itemId == R.id.refresh) {
            startScan(false);
            Toast.makeText(this, R.string.gallery_refreshing, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Refused while isBusy is true. The menu is inflated again on each tap and adjusted by
     * AdPolicyDefaults.configureMenu before it is shown.
     */
    private void showOverflowMenu(View anchor) {
        if (isBusy()) {
            Toast.makeText(this, R.string.operation_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        PopupMenu popupMenu = new PopupMenu(getApplicationContext(), anchor);
        getMenuInflater().inflate(R.menu.gallery_menu, popupMenu.getMenu());
        AdPolicyDefaults.configureMenu(this, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this::handleMenuItem);
        popupMenu.show();
    }

    /**
     * In selection mode the grid is only redrawn, so each cell can show its new checked state.
     * Otherwise GalleryViewer opens with the tapped position and this activity finishes.
     */
    private void openViewer(AdapterView<?> adapterView, View view, int position, long id) {
        if (mediaGridAdapter != null && mediaGridAdapter.isSelectionMode()) {
            mediaGridAdapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(getApplicationContext(), GalleryViewer.class);
            intent.putExtra("file-position", position);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, so the permission dialog can use it
     * as a method reference.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    /**
     * Tears down both dialogs, clears the busy flags, resets the scan bar and leaves selection
     * mode before deciding what to show. The rescan is queued behind a running scan when the
     * import saved files or sources were deleted. Because && binds before ||, an import with
     * succeededCount 3 or any result with deletedSources 2 gives true.
     */
    private void showResult(MediaTransferManager.Result result) {
        dismissConfirmDialog();
        dismissProgressDialog();
        actionInProgress = false;
        scanInProgress = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }
        if (mediaGridAdapter != null && mediaGridAdapter.isSelectionMode()) {
            exitSelectMode();
        }
        startScan(result.operation == MediaTransferManager.Operation.IMPORT && result.succeededCount > 0 || result.deletedSources > 0);
        // A cancel started from back or the progress dialog's back key sets leavePending; the user
        // then goes to the main menu instead of seeing a result dialog.
        if (leavePending) {
            leavePending = false;
            Toast.makeText(this, R.string.operation_cancelled, Toast.LENGTH_SHORT).show();
            proceedToMainMenu();
            return;
        }
        // A cancelled run uses the cancelled title and message. Otherwise the text comes from
        // buildResultText, with the counts summary added only when failedCount is above 0. A move
        // then adds how many originals were removed and how many were skipped.
        int title = result.wasCancelled ? R.string.operation_cancelled_title : R.string.operation_complete_title;
        String summary = getString(R.string.operation_summary, result.succeededCount, result.totalFiles, result.failedCount);
        String message;
        if (result.wasCancelled) {
            message = getString(R.string.operation_cancelled_message);
        } else {
            message = buildResultText(result);
            if (result.failedCount > 0) {
                message += "\n\n" + summary;
            }
        }
        if (result.wasMoved) {
            message += "\n\n" + getString(R.string.originals_removed_summary, result.deletedSources, result.skippedCount);
        }
        // Export results use DialogBuilders; import and delete results use ThemedAlertBuilder.
        showStyledDialog((result.operation == MediaTransferManager.Operation.EXPORT
                ? DialogBuilders.createDialog(this, title, message)
                : new ThemedAlertBuilder(this)
                .setTitle(title)
                .setMessage(message))
                .setPositiveButton(R.string.ok, null)
                .create());
    }

    /**
     * Leaves for the main menu without any ad or busy check. It is used after an interstitial
     * closes or fails to show, and does nothing once the activity is finishing or destroyed.
     */
    private void openMainMenu() {
        if (!canShowUi()) return;
        menuIntent = new Intent(getApplicationContext(), MainMenu.class);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(menuIntent);
        finish();
    }

    /**
     * While busy, this asks to cancel with leaveAfterCancel true. Confirming sets leavePending,
     * and showResult then comes back here. When ads are allowed and ready and the exit
     * interstitial is enabled, the ad runs first and onInterstitialClosed finishes the navigation.
     */
    private void proceedToMainMenu() {
        if (isBusy()) {
            showCancelConfirm(true);
            return;
        }
        if (AdManager.shouldLoadAds(this, !appPreferences.isPremium())
                && AdManager.isAdReady(this, !appPreferences.isPremium())
                && appPreferences.isExitInterstitialEnabled()) {
            showExitInterstitial();
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainMenu instead of stacking a new one
        // above this activity.
        menuIntent = new Intent(getApplicationContext(), MainMenu.class);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(menuIntent);
        finish();
    }

    private void showExitInterstitial() {
        // A false return means no ad was shown, so the main menu opens at once. Otherwise
        // onInterstitialClosed opens it later.
        if (!AdManager.showInterstitial(this, !appPreferences.isPremium(), this)) {
            openMainMenu();
        }
    }

    /**
     * Preloads the interstitial so proceedToMainMenu can find it ready. The ad flag passed is the
     * negation of isPremium.
     */
    public void loadInterstitial() {
        if (canShowUi()) {
            AdManager.loadInterstitial(this, !appPreferences.isPremium());
        }
    }

    private void pickFiles() {
        Intent chooseFile = new Intent(Intent.ACTION_PICK);
        chooseFile.setType("*/*");
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
        chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent intent = Intent.createChooser(chooseFile, getString(R.string.select_media));
        startActivityForResult(intent, REQUEST_CODE_FILE_PICK);
    }

    /**
     * Clears earlier checks, then checks positions 0 up to min(maxSelection, count). With 7 items
     * all 7 are checked; with 50 only the first 20 are.
     */
    private void selectFirstItems() {
        if (mediaGridAdapter == null || mediaGridAdapter.getCount() == 0) {
            Toast.makeText(this, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        imageGrid.clearChoices();
        int selectedCount = Math.min(maxSelection, mediaGridAdapter.getCount());
        for (int index = 0; index < selectedCount; ++index) {
            imageGrid.setItemChecked(index, true);
        }
        mediaGridAdapter.notifyDataSetChanged();
        Toast.makeText(this, getString(R.string.selected_count, selectedCount), Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches the grid to multiple choice, starts from an empty selection and replaces everything
     * in the footer with the delete bar. While busy, the bar's three buttons are hidden.
     */
    private void showDeleteBar() {
        imageGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        imageGrid.clearChoices();
        mediaGridAdapter.setSelectionMode(true);

        FrameLayout footer = findViewById(R.id.footer);
        footer.removeAllViews();

        LayoutInflater layoutInflater = getLayoutInflater();
        View deleteView = layoutInflater.inflate(R.layout.layout_component_delete, footer, false);
        footer.addView(deleteView);

        Button deleteButton = deleteView.findViewById(R.id.btn_delete);
        Button cancelButton = deleteView.findViewById(R.id.btn_cancel);
        Button selectAllButton = deleteView.findViewById(R.id.btn_select_all);

        if (isBusy()) {
            deleteButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
        }

        selectAllButton.setOnClickListener(this::onSelectAllClick);

        deleteButton.setOnClickListener(this::onDeleteClick);

        cancelButton.setOnClickListener(this::onClearSelectionClick);
    }

    /**
     * Same pattern as showDeleteBar but with the export bar, and it also redraws the grid right
     * away.
     */
    private void showExportBar() {
        imageGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        imageGrid.clearChoices();
        mediaGridAdapter.setSelectionMode(true);
        mediaGridAdapter.notifyDataSetChanged();

        FrameLayout footer = findViewById(R.id.footer);
        footer.removeAllViews();

        LayoutInflater layoutInflater = getLayoutInflater();
        View exportView = layoutInflater.inflate(R.layout.layout_component_export, footer, false);
        footer.addView(exportView);

        Button exportButton = exportView.findViewById(R.id.btn_export);
        Button cancelButton = exportView.findViewById(R.id.btn_cancel_export);
        Button selectFirstButton = exportView.findViewById(R.id.btn_select_first);

        if (isBusy()) {
            exportButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            selectFirstButton.setVisibility(View.GONE);
        }

        selectFirstButton.setOnClickListener(this::onSelectFirstClick);

        exportButton.setOnClickListener(this::onExportClick);

        cancelButton.setOnClickListener(this::onDoneClick);
    }

    /**
     * Does nothing unless a transfer is active, the activity is alive, no confirm dialog is
     * showing, and the progress is not already cancelling. The message is the delete text for
     * deletes and the transfer text otherwise.
     */
    private void showCancelConfirm(final boolean leaveAfterCancel) {
        if (mediaTransferManager == null || !mediaTransferManager.isActive()) return;
        if (isFinishing() || isDestroyed()) return;
        if (cancelConfirmDialog != null && cancelConfirmDialog.isShowing()) return;
        MediaTransferManager.Progress progress = mediaTransferManager.getProgress();
        if (progress == null || progress.cancelling) return;
        int messageRes = progress.operation == MediaTransferManager.Operation.DELETE
                ? R.string.cancel_delete_message
                : R.string.cancel_transfer_message;
        AlertDialog.Builder builder = progress.operation == MediaTransferManager.Operation.EXPORT
                ? DialogBuilders.createDialog(this, R.string.cancel_operation_title, getString(messageRes))
                : new ThemedAlertBuilder(this).setTitle(R.string.cancel_operation_title).setMessage(messageRes);
        // Only the positive button cancels, passing leaveAfterCancel through. "Continue" just
        // closes the dialog.
        AlertDialog confirmDialog = builder
                .setPositiveButton(R.string.cancel_operation_confirm, (dialog, which) -> cancelOperation(leaveAfterCancel))
                .setNegativeButton(R.string.continue_operation, null)
                .create();
        cancelConfirmDialog = confirmDialog;
        // Compares before clearing so a dismissed old dialog cannot null out the reference to a
        // newer one.
        confirmDialog.setOnDismissListener(dialog -> {
            if (cancelConfirmDialog == dialog) cancelConfirmDialog = null;
        });
        showStyledDialog(confirmDialog);
    }

    /**
     * Builds the dialog only when none is showing; later calls go straight to
     * updateProgressDialog. Export gets the icon and a scroll wrapper. The dialog cannot be closed
     * by touching outside or pressing back; back instead asks to cancel and then leave.
     */
    private void showProgressDialog(final MediaTransferManager.Progress progress) {
        if (isFinishing() || isDestroyed()) return;
        if (progressDialog == null || !progressDialog.isShowing()) {
            View content = getLayoutInflater().inflate(R.layout.layout_progress_dialog, null, false);
            dialogProgressBar = content.findViewById(R.id.progress_bar);
            statusText = content.findViewById(R.id.status_text);
            detailText = content.findViewById(R.id.detail_text);
            sizeText = content.findViewById(R.id.size_text);
            countText = content.findViewById(R.id.count_text);
            boolean large = progress.operation == MediaTransferManager.Operation.EXPORT;
            View iconView = content.findViewById(R.id.icon);
            iconView.setVisibility(large ? View.VISIBLE : View.GONE);
            AlertDialog.Builder builder = new ThemedAlertBuilder(this).setTitle(getTitleId(progress.operation));
            View root = large ? ContentScrollView.wrapInScrollView(builder.getContext(), content) : content;
            progressDialog = builder.setView(root)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    showCancelConfirm(true);
                    return true;
                }
                return false;
            });
            // Buttons exist only once the dialog is shown, so the cancel handler is attached here.
            // Setting a click listener on the Button itself keeps the dialog open when it is
            // pressed. This cancel happens without a confirmation and does not leave the screen.
            progressDialog.setOnShowListener(dialog -> {
                // Skips a dialog that dismissProgressDialog has already replaced or dropped.
                if (progressDialog != dialog) return;
                if (!progressDialog.isShowing()) return;
                Button cancel = progressDialog.getButton(Dialog.BUTTON_NEGATIVE);
                if (cancel != null) {
                    cancel.setTextColor(Color.BLACK);
                    cancel.setOnClickListener(view -> cancelOperation(false));
                }
                updateProgressDialog(progress);
            });
            progressDialog.show();
        }
        updateProgressDialog(progress);
    }

    /**
     * With no dialog showing, a resumed activity builds one, which then calls back here. Both call
     * this method, so the dialog's fields are updated from the newest Progress.
     */
    private void updateProgressDialog(final MediaTransferManager.Progress progress) {
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.setTitle(getTitleId(progress.operation));
            statusText.setText(getPhaseLabel(progress.stage));
            // The per-file line appears only once currentIndex is above 0 and a name is known;
            // before that only the total count is shown.
            if (progress.currentIndex > 0 && !progress.fileName.isEmpty()) {
                detailText.setText(getString(R.string.progress_item_detail,
                        progress.currentIndex, progress.totalFiles, progress.fileName));
            } else {
                detailText.setText(getString(R.string.progress_item_count, progress.totalFiles));
            }
            if (progress.bytesTotal > 0) {
                // Integer percent capped at 100. For example, 250 of 1000 bytes gives 25, and 999
                // of 1000 truncates to 99.
                long percent = Math.min(100, progress.bytesDone * 100 / progress.bytesTotal);
                dialogProgressBar.setIndeterminate(false);
                dialogProgressBar.setProgress((int) percent);
                sizeText.setVisibility(View.VISIBLE);
                sizeText.setText(getString(R.string.progress_bytes_percent,
                        Formatter.formatFileSize(this, progress.bytesDone),
                        Formatter.formatFileSize(this, progress.bytesTotal),
                        (int) percent));
            } else if (progress.operation == MediaTransferManager.Operation.DELETE && progress.totalFiles > 0) {
                // Deletes move no bytes, so the bar follows files instead: 3 of 8 done gives 300 /
                // 8 = 37.
                long percent = Math.min(100, progress.doneCount * 100 / progress.totalFiles);
                dialogProgressBar.setIndeterminate(false);
                dialogProgressBar.setProgress((int) percent);
                sizeText.setVisibility(View.GONE);
            } else {
                dialogProgressBar.setIndeterminate(true);
                if (progress.bytesDone > 0) {
                    sizeText.setVisibility(View.VISIBLE);
                    sizeText.setText(getString(R.string.progress_bytes,
                            Formatter.formatFileSize(this, progress.bytesDone)));
                } else {
                    sizeText.setVisibility(View.GONE);
                }
            }

            // Export verify and delete stages always show a spinning bar with no size, overriding
            // what the byte branches set above.
            if (progress.operation == MediaTransferManager.Operation.EXPORT
                    && (progress.stage == MediaTransferManager.Stage.VERIFYING
                    || progress.stage == MediaTransferManager.Stage.DELETING)) {
                dialogProgressBar.setIndeterminate(true);
                sizeText.setVisibility(View.GONE);
            }
            // Clamped so the count never goes negative; totalFiles 5 with doneCount 7 shows 0.
            int remaining = Math.max(0, progress.totalFiles - progress.doneCount);
            countText.setText(getString(R.string.progress_counts,
                    progress.successCount, progress.failureCount, remaining));

            Button cancel = progressDialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (cancel != null) {
                // While cancelling, the button is disabled and shows the cancelling label, so a
                // second cancel cannot be sent.
                cancel.setEnabled(!progress.cancelling);
                cancel.setText(progress.cancelling
                        ? R.string.stage_cancelling
                        : R.string.cancel);
            }
        } else if (isResumed) {
            showProgressDialog(progress);
        }
    }

    /**
     * The field is cleared and the listeners removed before dismissing, so pending show or key
     * callbacks ignore this dialog. Dropping the view references makes cancelOperation skip its
     * status update.
     */
    private void dismissProgressDialog() {
        AlertDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null) {
            dialog.setOnShowListener(null);
            dialog.setOnKeyListener(null);
            dialog.dismiss();
        }
        dialogProgressBar = null;
        statusText = null;
        detailText = null;
        sizeText = null;
        countText = null;
    }

    private void dismissConfirmDialog() {
        // Removing the dismiss listener first stops it from touching the field after this method
        // has cleared it.
        AlertDialog dialog = cancelConfirmDialog;
        cancelConfirmDialog = null;
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    /**
     * Buttons are created only when the dialog is shown, so their colors are set in the show
     * listener. This replaces any show listener already on the dialog.
     */
    private void showStyledDialog(AlertDialog dialog) {
        dialog.setOnShowListener(shownDialog -> {
            Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (positive != null) {
                positive.setTextColor(Color.BLACK);
            }
            if (negative != null) {
                negative.setTextColor(Color.BLACK);
            }
        });
        dialog.show();
    }

    /**
     * Import and delete get fixed texts, and an export with no successes gets the nothing-exported
     * text. Otherwise the location label lists both targets when both flags are set, the music one
     * when only music is set, and the DCIM one in every other case.
     */
    private String buildResultText(MediaTransferManager.Result result) {
        if (result.operation == MediaTransferManager.Operation.IMPORT) {
            return getString(R.string.import_complete);
        }
        if (result.operation == MediaTransferManager.Operation.DELETE) {
            return getString(R.string.delete_complete);
        }
        if (result.succeededCount <= 0) {
            return getString(R.string.export_nothing);
        }
        String location;
        if (result.musicExported && result.dcimExported) {
            location = "DCIM/4OP · Music/4OP";
        } else if (result.musicExported) {
            location = "Music/4OP";
        } else {
            location = "DCIM/4OP";
        }
        return getString(R.string.export_complete_location, location);
    }

    /**
     * Every operation other than IMPORT and DELETE, EXPORT included, gets the exporting title.
     */
    private int getTitleId(MediaTransferManager.Operation operation) {
        if (operation == MediaTransferManager.Operation.IMPORT) {
            return R.string.title_importing;
        }
        if (operation == MediaTransferManager.Operation.DELETE) {
            return R.string.title_deleting;
        }
        return R.string.title_exporting;
    }

    /**
     * Any stage not listed, such as a start-up stage, shows the preparing label.
     */
    private int getPhaseLabel(MediaTransferManager.Stage phase) {
        switch (phase) {
            case COPYING:
                return R.string.stage_copying;
            case VERIFYING:
                return R.string.stage_verifying;
            case DELETING:
                return R.string.stage_deleting;
            case FINALIZING:
                return R.string.stage_finalizing;
            case CANCELLING:
                return R.string.stage_cancelling;
            default:
                return R.string.stage_preparing;
        }
    }

    private void cancelOperation(boolean leaveAfterCancel) {
        // cancel() returning false means there was nothing to cancel; leavePending is then
        // left as it was.
        if (mediaTransferManager == null || !mediaTransferManager.cancel()) return;
        // Showing the cancelling state here gives immediate feedback before the manager's next
        // progress update arrives.
        leavePending = leaveAfterCancel;
        if (statusText != null) {
            statusText.setText(R.string.stage_cancelling);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            Button cancel = progressDialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (cancel != null) {
                cancel.setEnabled(false);
                cancel.setText(R.string.stage_cancelling);
            }
        }
    }

    // When a scan is already running, a requested rescan is queued until it finishes.
    private void startScan(boolean rescanIfRunning) {
        // No scan is started or queued once the activity is going away.
        if (destroyed || isFinishing() || isDestroyed()) return;
        // With rescanIfRunning false, a running scan is left alone and its results stand.
        if (scanTask != null) {
            if (rescanIfRunning) {
                rescanPending = true;
            }
        } else {
            scanTask = new ScanTask();
            scanTask.execute();
        }
    }

    /**
     * The field is cleared before cancel(true), so the task's onCancelled or onPostExecute sees a
     * mismatch and leaves state alone. Any queued rescan is dropped too.
     */
    private void cancelScan() {
        rescanPending = false;
        AsyncTask task = scanTask;
        scanTask = null;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * The seen flag is stored only when OK is tapped; closing the dialog another way leaves it
     * unset.
     */
    private void showGalleryIntro() {
        AlertDialog.Builder builder = new ThemedAlertBuilder(this);
        builder.setTitle(R.string.gallery_intro_title);
        builder.setIcon(R.drawable.ic_gallery_info);
        builder.setMessage(R.string.gallery_intro_message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> appPreferences.setGalleryIntroSeen(true));
        builder.show();
    }

    /**
     * The field is cleared first, so later code cannot use a banner that has been destroyed.
     */
    private void releaseAdView() {
        AdView adView = mAdView;
        mAdView = null;
        AdManager.destroyBanner(adView);
    }

    /**
     * Returns true when the legacy permission is not needed. Otherwise it requests it at most once
     * until onRequestPermissionsResult resets the flag, and returns false so the caller stops. The
     * callback then calls exportSelected again.
     */
    private boolean ensureStoragePermission() {
        if (!PermissionChecks.needsLegacyStoragePermission(this)) {
            return true;
        }
        if (!isPermissionRequested) {
            isPermissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_EXPORT_DELETE);
        }
        return false;
    }

    private boolean canShowUi() {
        return !destroyed && !isFinishing() && !isDestroyed();
    }

    /**
     * Busy when either static flag is set or the manager reports an active transfer.
     */
    private boolean isBusy() {
        if (!actionInProgress && !scanInProgress) {
            if (mediaTransferManager == null || !mediaTransferManager.isActive()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onFinished(MediaTransferManager.Result result) {
        // Results that arrive while paused are left in the manager, and onResume collects them
        // with takeResult.
        if (!isResumed) return;
        // takeResult is preferred so the stored result is consumed and not shown a second time by
        // onResume. The callback's own result is the fallback.
        MediaTransferManager.Result pending = mediaTransferManager.takeResult();
        if (pending == null) pending = result;
        showResult(pending);
    }

    @Override
    public void onProgress(MediaTransferManager.Progress progress) {
        // Ignored while paused; onResume rebuilds the dialog from getProgress.
        if (!isResumed) return;
        showProgressDialog(progress);
    }

    /**
     * Hides the export bar's buttons once an export has started. Each view is null-checked because
     * the footer may hold a different layout.
     */
    private void hideActionBars() {
        FrameLayout footer = findViewById(R.id.footer);
        View exportButton = footer.findViewById(R.id.btn_export);
        View cancelButton = footer.findViewById(R.id.btn_cancel_export);
        View selectFirstButton = footer.findViewById(R.id.btn_select_first);
        if (exportButton != null) exportButton.setVisibility(View.GONE);
        if (cancelButton != null) cancelButton.setVisibility(View.GONE);
        if (selectFirstButton != null) selectFirstButton.setVisibility(View.GONE);
    }

    /**
     * Walks the adapter's positions and keeps the checked ones that are still inside files. Unlike
     * export, it does not skip files that no longer exist. An empty selection leaves selection
     * mode with a toast.
     */
    private void deleteSelected() {
        if (isBusy()) return;
        SparseBooleanArray checked = imageGrid.getCheckedItemPositions();
        List<File> selectedFiles = new ArrayList<>();
        for (int i = 0; i < mediaGridAdapter.getCount(); ++i) {
            if (checked.get(i) && i < files.size()) {
                File file = files.get(i);
                if (file != null) selectedFiles.add(file);
            }
        }
        if (selectedFiles.isEmpty()) {
            Toast.makeText(this, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
            exitSelectMode();
            return;
        }

        // The files are copied into a final list for the callback, which runs after the confirm
        // dialog.
        final List<File> finalFiles = new ArrayList<>(selectedFiles);
        confirmThen(MediaTransferManager.Operation.DELETE, () -> deleteFiles(finalFiles));
    }

    private void exportSelected() {
        if (isBusy()) {
            Toast.makeText(this, R.string.operation_in_progress, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without the permission the export stops here and resumes from
        // onRequestPermissionsResult.
        if (!ensureStoragePermission()) return;
        SparseBooleanArray checked = imageGrid.getCheckedItemPositions();
        List<File> selectedFiles = new ArrayList<>();
        for (int i = 0; i < mediaGridAdapter.getCount(); ++i) {
            if (checked.get(i) && i < files.size()) {
                File file = files.get(i);
                if (file != null && file.exists()) selectedFiles.add(file);
            }
        }
        if (selectedFiles.isEmpty()) {
            Toast.makeText(this, R.string.no_files_selected, Toast.LENGTH_SHORT).show();
            exitSelectMode();
            return;
        }
        // showSpaceWarning returning true means a warning was shown, and the export is abandoned.
        StorageBudgets.SpaceBudget budget = StorageBudgets.budgetForFiles(this, selectedFiles);
        if (StorageBudgets.showSpaceWarning(this, budget, R.string.export_space_title)) {
            return;
        }
        // The preference is read once and shared by the confirm text and the export, so both match
        // even if the setting changes while the dialog is open.
        final boolean deleteAfterExport = appPreferences.isDeleteAfterExport();
        showConfirmDialog(MediaTransferManager.Operation.EXPORT, deleteAfterExport,
                () -> exportFiles(selectedFiles, deleteAfterExport));
    }


    /**
     * Restores the grid's normal mode and refills the footer with the progress bar layout. The old
     * banner is destroyed before the views are removed, and the new layout's banner is then found
     * and loaded.
     */
    private void exitSelectMode() {
        imageGrid.clearChoices();
        imageGrid.setChoiceMode(GridView.CHOICE_MODE_NONE);
        mediaGridAdapter.setSelectionMode(false);
        mediaGridAdapter.notifyDataSetChanged();
        FrameLayout footer = findViewById(R.id.footer);
        releaseAdView();
        footer.removeAllViews();
        getLayoutInflater().inflate(R.layout.layout_progress_bar, footer, true);
        mAdView = findViewById(R.id.mAdView);
        mAdView = AdManager.loadBanner(this, mAdView, !appPreferences.isAdFree());
    }

    /**
     * Plain confirm with no delete-after-export note, used for delete and import.
     */
    private void confirmThen(final MediaTransferManager.Operation operation, final Runnable callback) {
        showConfirmDialog(operation, false, callback);
    }

    private void showConfirmDialog(final MediaTransferManager.Operation operation, boolean deleteAfterExport, final Runnable callback) {
        // Opens nothing while another operation runs or the activity is going away.
        if (destroyed || isFinishing() || isDestroyed() || isBusy()) {
            return;
        }
        String confirmMsg = getString(R.string.confirm_operation_message);
        final String fullMsg;
        // Deletes put the delete warning first; import gets the general confirm text plus a note.
        // Export builds its own text through DialogBuilders, so fullMsg is not used for it.
        if (operation == MediaTransferManager.Operation.DELETE) {
            fullMsg = getString(R.string.delete_confirm_message) + "\n\n" + confirmMsg;
        } else {
            fullMsg = confirmMsg + "\n\n" + getString(R.string.confirm_operation_note);
        }
        AlertDialog.Builder builder = operation == MediaTransferManager.Operation.EXPORT
                ? DialogBuilders.createDialog(this, getTitleId(operation),
                DialogBuilders.buildMessage(this, deleteAfterExport))
                : new ThemedAlertBuilder(this)
                .setTitle(getTitleId(operation))
                .setMessage(fullMsg);
        showStyledDialog(builder
                .setPositiveButton(R.string.proceed, (dialog, which) -> {
                    // Busy is checked again because a transfer may have started while the dialog
                    // was open.
                    if (!isBusy()) callback.run();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create());
    }

    private void importFiles(List<Uri> uris, File targetDirectory) {
        // A progress dialog opens only if the manager accepted the job.
        if (mediaTransferManager.importAsync(uris, targetDirectory)) {
            MediaTransferManager.Progress progress = mediaTransferManager.getProgress();
            if (progress != null) showProgressDialog(progress);
        }
    }

    /**
     * Like importFiles, but also shows a toast with the file count and hides the export bar
     * buttons. The parameter hides the files field.
     */
    private void exportFiles(List<File> files, boolean deleteAfterExport) {
        if (mediaTransferManager.exportAsync(files, deleteAfterExport)) {
            String summary = files.size()
                    + " " + getString(R.string.files_exporting);
            Toast.makeText(this, summary, Toast.LENGTH_SHORT).show();
            hideActionBars();
            MediaTransferManager.Progress progress = mediaTransferManager.getProgress();
            if (progress != null) showProgressDialog(progress);
        }
    }

    private void deleteFiles(List<File> files) {
        if (mediaTransferManager.deleteAsync(files)) {
            MediaTransferManager.Progress progress = mediaTransferManager.getProgress();
            if (progress != null) showProgressDialog(progress);
        }
    }


    /**
     * Runs on the executor thread so budgetForUris can read the picked sources off the UI thread.
     * The UI thread then handles the result.
     */
    private void prepareImport(List<Uri> uris, File targetDirectory) {
        StorageBudgets.SpaceBudget budget = StorageBudgets.budgetForUris(getApplicationContext(), uris, targetDirectory);
        runOnUiThread(() -> confirmImport(budget, uris, targetDirectory));
    }

    private void confirmImport(StorageBudgets.SpaceBudget budget,
                               List<Uri> uris,
                               File targetDirectory) {
        // Checks the lifecycle again because the activity may have closed while the budget was
        // being computed.
        if (destroyed || isFinishing() || isDestroyed()) return;
        if (StorageBudgets.showSpaceWarning(this, budget, R.string.import_space_title)) return;
        confirmThen(MediaTransferManager.Operation.IMPORT,
                () -> importFiles(uris, targetDirectory));
    }

    /**
     * Each bar button handler does nothing while busy, except select-first, which calls
     * selectFirstItems directly.
     */
    private void onSelectAllClick(View v) {
        if (!isBusy()) {
            selectFirstItems();
        }
    }

    private void onDeleteClick(View v) {
        if (!isBusy()) {
            deleteSelected();
        }
    }

    private void onClearSelectionClick(View v) {
        if (!isBusy()) {
            exitSelectMode();
        }
    }

    private void onSelectFirstClick(View v) {
        selectFirstItems();
    }

    private void onExportClick(View v) {
        if (!isBusy()) {
            exportSelected();
        }
    }

    private void onDoneClick(View v) {
        if (!isBusy()) {
            exitSelectMode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A multiple pick arrives as ClipData and a single pick through getData, so both are read.
        if (requestCode == REQUEST_CODE_FILE_PICK && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (!uris.isEmpty()) {
                // The whole pick is refused if it would go past the limit. For example, mediaCount
                // 95, limit 100 and 6 picks give 101 > 100, so nothing is imported.
                if (uris.size() + appPreferences.getMediaCount() > appPreferences.getMediaLimit()) {
                    Toast.makeText(this, R.string.media_limit_reached, Toast.LENGTH_SHORT).show();
                    return;
                }
                File targetDirectory = appPreferences.getMediaDirectory();
                if (targetDirectory == null) {
                    Toast.makeText(this, R.string.storage_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list is copied before it is handed to the executor thread.
                List<Uri> selectedUris = new ArrayList<>(uris);
                executor.execute(() -> prepareImport(selectedUris, targetDirectory));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System back uses the same path as the back button, including the cancel prompt and the
        // exit ad.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                proceedToMainMenu();
            }
        });
        // Draws edge to edge and hides the status bar. The insets listener then pads the root by
        // the system bar sizes so content is not covered.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_gallery);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.hide(WindowInsetsCompat.Type.statusBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        LinearLayout rootLayout = findViewById(R.id.root_layout);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        appPreferences = new RecordingSettings(this);
        imageGrid = findViewById(R.id.gallery_grid);
        imageGrid.setChoiceMode(GridView.CHOICE_MODE_NONE);
        progressBar = findViewById(R.id.scan_progress);
        mediaTransferManager = MediaTransferManager.getInstance(this);
        // Recovery of pending files runs only when no transfer is active.
        if (!mediaTransferManager.isActive()) {
            FileOperationRecovery.recoverPendingFiles(this);
        }
        // Registered here and again in onResume, so a transfer still running from before is
        // reattached.
        mediaTransferManager.setListener(this);
        ImageView backButton = findViewById(R.id.back_button);
        Button menuButton = findViewById(R.id.menu_button);
        actionInProgress = false;
        selectedMediaPaths = new ArrayList<>();
        mAdView = findViewById(R.id.mAdView);
        mAdView = AdManager.loadBanner(this, mAdView, !appPreferences.isAdFree());
        // The adapter shares the files list, which ScanTask refills in place; no scan starts here,
        // onResume starts it.
        mediaGridAdapter = new MediaGridAdapter(this, files);
        imageGrid.setAdapter(mediaGridAdapter);
        loadInterstitial();
        // The first-visit flag is cleared before the intro appears, so the intro shows once even
        // if it is never confirmed.
        if (appPreferences.firstGalleryVisit) {
            appPreferences.setFirstGalleryVisit(false);
            showGalleryIntro();
        }
        menuButton.setOnClickListener(this::showOverflowMenu);
        imageGrid.setOnItemClickListener(this::openViewer);
        backButton.setOnClickListener(v -> proceedToMainMenu());
    }

    @Override
    protected void onDestroy() {
        // Setting destroyed first makes startScan, canShowUi and late ScanTask callbacks stop.
        destroyed = true;
        cancelScan();
        if (mediaTransferManager != null) {
            mediaTransferManager.removeListener(this);
        }
        // shutdownNow drops an import budget job that has not started and interrupts one that is
        // running.
        executor.shutdownNow();
        // Open dialogs are dismissed here so none stays attached to the destroyed window.
        dismissConfirmDialog();
        dismissProgressDialog();
        created = false;
        AdManager.releaseActivity(this);
        releaseAdView();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // From now on transfer callbacks are ignored until onResume.
        isResumed = false;
        AdView adView = mAdView;
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE_EXPORT_DELETE) {
            return;
        }
        isPermissionRequested = false;
        // If the permission is no longer needed, the export runs again. Otherwise a dialog
        // explains the need and offers the app settings page.
        if (!PermissionChecks.needsLegacyStoragePermission(this)) {
            exportSelected();
            return;
        }
        new ThemedAlertBuilder(this)
                .setTitle(R.string.permission_required)
                .setMessage(R.string.storage_permission_message)
                .setPositiveButton(R.string.ok, this::openAppSettings)
                .setNegativeButton(R.string.not_now, null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isResumed is set before the listener is registered, so callbacks from here on are
        // handled. A running transfer brings back its progress dialog; otherwise a result left by
        // the manager is shown once through takeResult.
        isResumed = true;
        if (mediaTransferManager != null) {
            mediaTransferManager.setListener(this);
            MediaTransferManager.Progress progress = mediaTransferManager.getProgress();
            if (mediaTransferManager.isActive() && progress != null) {
                showProgressDialog(progress);
            } else {
                MediaTransferManager.Result result = mediaTransferManager.takeResult();
                if (result != null) {
                    showResult(result);
                }
            }
        }
        AdView adView = mAdView;
        if (adView != null) {
            adView.resume();
        }
        // Rescans on each resume unless busy; showResult starts its own scan when an operation
        // ends.
        if (!isBusy()) {
            startScan(false);
        }
    }

    @Override
    public void onInterstitialClosed() {
        openMainMenu();
    }
}
