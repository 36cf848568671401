/*
 * Builds and shows a dimmed dialog anchored to the bottom of the screen that describes one media
 * file. showInfoDialog configures the window, bindDialog fills the fixed text views and picks the
 * badge and the set of cards from the media type, and addInfoRow appends each label and value card
 * to a grid. The caller's afterClose runs when the dialog is dismissed by any means.
 */
package cyvovel.aiocam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

abstract class InfoDialogs {

    private static void addInfoRow(GridLayout grid, @StringRes int labelRes, String value) {
        Context context = grid.getContext();
        View card = LayoutInflater.from(context).inflate(StringIds.infoCardLayout, grid, false);
        ((TextView) card.findViewById(LayoutIds.infoCardLabel)).setText(labelRes);
        ((TextView) card.findViewById(LayoutIds.infoCardValue)).setText(value);

        // Cards are laid out three per row.
        int index = grid.getChildCount();
        int margin = dpToPx(context, 4);
        // Position comes from how many cards the grid already holds: the fifth card (index 4)
        // lands in row 1, column 1, and the column weight of 1 with width 0 lets the three columns
        // share the width equally.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(index / 3),
                GridLayout.spec(index % 3, 1f)
        );
        params.width = 0;
        // Sizes are given in dp and converted, so cards keep the same physical height on any
        // screen density.
        params.height = dpToPx(context, 58);
        params.setMargins(margin, margin, margin, margin);
        card.setLayoutParams(params);
        grid.addView(card);
    }

    private static void bindDialog(Dialog dialog, MediaFileInfo info) {
        TextView badge = dialog.findViewById(LayoutIds.mediaTypeBadge);
        TextView dateView = dialog.findViewById(LayoutIds.dateText);
        TextView fileView = dialog.findViewById(LayoutIds.fileNameText);
        TextView locationView = dialog.findViewById(LayoutIds.locationText);
        View cameraLabel = dialog.findViewById(LayoutIds.cameraLabel);
        TextView cameraView = dialog.findViewById(LayoutIds.cameraText);
        GridLayout grid = dialog.findViewById(LayoutIds.infoGrid);

        dateView.setText(info.dateText);
        fileView.setText(info.fileName);
        locationView.setText(info.location);
        // The camera text is set for every type, but only video leaves it visible.
        cameraView.setText(info.cameraModel);

        // Video shows the camera fields and seven cards, audio hides them and shows three, and any
        // other type, including a null type, is handled as a photo with three cards.
        if (info.type == MediaFileInfo.MediaType.VIDEO) {
            cameraLabel.setVisibility(View.VISIBLE);
            cameraView.setVisibility(View.VISIBLE);
            badge.setText(ResourceIds.resId2131886376);
            badge.setBackgroundResource(ViewIds.videoBadgeBackground);
            badge.setTextColor(ContextCompat.getColor(dialog.getContext(), WideAngleResources.dualCameraLabelRes));
            addInfoRow(grid, ResourceIds.resId2131886360, info.fileSize);
            addInfoRow(grid, ResourceIds.resId2131886370, info.dimensions);
            addInfoRow(grid, ResourceIds.resId2131886369, info.quality);
            addInfoRow(grid, ResourceIds.resId2131886359, info.duration);
            addInfoRow(grid, ResourceIds.resId2131886373, info.videoCodec);
            addInfoRow(grid, ResourceIds.resId2131886357, info.audioCodec);
            addInfoRow(grid, ResourceIds.resId2131886366, info.frameRate);
        } else if (info.type == MediaFileInfo.MediaType.AUDIO) {
            cameraLabel.setVisibility(View.GONE);
            cameraView.setVisibility(View.GONE);
            badge.setText(ResourceIds.resId2131886374);
            badge.setBackgroundResource(ViewIds.audioBadgeBackground);
            badge.setTextColor(ContextCompat.getColor(dialog.getContext(), WideAngleResources.dualCameraLabelRes));
            addInfoRow(grid, ResourceIds.resId2131886360, info.fileSize);
            addInfoRow(grid, ResourceIds.resId2131886359, info.duration);
            addInfoRow(grid, ResourceIds.resId2131886357, info.audioCodec);
        } else {
            cameraLabel.setVisibility(View.GONE);
            cameraView.setVisibility(View.GONE);
            badge.setText(ResourceIds.resId2131886375);
            badge.setBackgroundResource(ViewIds.photoBadgeBackground);
            badge.setTextColor(ContextCompat.getColor(dialog.getContext(), WideAngleResources.videoWideLabelRes));
            addInfoRow(grid, ResourceIds.resId2131886360, info.fileSize);
            addInfoRow(grid, ResourceIds.resId2131886370, info.dimensions);
            addInfoRow(grid, ResourceIds.resId2131886368, info.megapixels);
        }
    }

    private static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 4 dp at density 2.625 is 10.5, which rounds to 11.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static void showInfoDialog(Context context, MediaFileInfo info, Runnable afterClose) {
        Dialog dialog = new Dialog(context);
        // Android requires the title feature to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(StringIds.infoDialogLayout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Dismiss also fires after a cancel from back or an outside touch, so afterClose runs
        // whichever way the dialog closes.
        dialog.setOnDismissListener(dismissedDialog -> afterClose.run());

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the content view draw its own background in
            // place of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.55f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(ExtraResourceIds.resId2131951813);
        }

        bindDialog(dialog, info);
        dialog.show();
        // The full-width layout is applied after show(), once the window is displayed; a null
        // window skips both the styling and the resize.
        if (window != null) window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
