/*
 * Builds one page per file in a list it shares with the caller. instantiateItem chooses the page
 * from the file type, adds it to the container and stores it in pages under its position, so that
 * getPlayerView can return the video page the viewer attaches the player to. destroyItem detaches
 * the shared ExoPlayer only when that page still holds it, then removes the view and drops the
 * pages entry if it still refers to that view. Because getItemPosition answers POSITION_NONE,
 * calling removeFile and then notifyDataSetChanged rebuilds every page at its new position.
 */
package common;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import cyvovel.aiocam.MediaFileUtils;
import cyvovel.aiocam.ViewIds;


import java.io.File;
import java.util.List;

/**
 * Pages of the gallery viewer over the shared file list: an ImageView for a photo or an audio file, a
 * ZoomablePlayerView (texture surface, so it zooms) for an .mp4. The viewer attaches the one shared player to the video page on
 * screen; a page that is taken down lets go of it.
 */
public class GalleryPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<File> files;
    private final ExoPlayer player;
    /**
     * Live pages keyed by adapter position; an entry lasts from instantiateItem until destroyItem
     * runs for that same view.
     */
    private final SparseArray<View> pages = new SparseArray<>();

    public GalleryPagerAdapter(Context context, List<File> files, ExoPlayer player) {
        this.context = context;
        this.files = files;
        this.player = player;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public File getFile(int position) {
        // An out-of-range position, such as the old last index after a removal, gives null instead
        // of throwing.
        if (position < 0 || position >= files.size()) return null;
        return files.get(position);
    }

    /**
     * Removes the file from the shared list; the caller then calls notifyDataSetChanged, which
     * rebuilds every page (getItemPosition).
     */
    public void removeFile(int position) {
        // A stale or negative index leaves the list unchanged.
        if (position >= 0 && position < files.size()) {
            files.remove(position);
        }
    }

    public PlayerView getPlayerView(int position) {
        View page = pages.get(position);
        // Null when no page is live at that position or the page is not a video page; the check is
        // on the inflated root, so the video layout's root must be the PlayerView.
        return page instanceof PlayerView ? (PlayerView) page : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        File file = files.get(position);
        View page;
        // The extension test is case-insensitive, so ".MP4" is a video too, and it runs before the
        // audio test.
        if (file.getName().toLowerCase().endsWith(".mp4")) {
            page = LayoutInflater.from(context).inflate(Layouts.galleryVideoPage, container, false);
        } else if (MediaFileUtils.isAudioFile(file)) {
            // The same thumbnail as the grid's audio cell.
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setBackgroundColor(0xFF170B22);
            imageView.setImageResource(ViewIds.audioThumbnail);
            page = imageView;
        } else {
            ImageView imageView = new ImageView(context);
            // Any file that is neither .mp4 nor audio is treated as an image; Glide decodes it off
            // the main thread and fills the view when it is ready.
            Glide.with(context).load(file).into(imageView);
            page = imageView;
        }
        container.addView(page);
        // Building a page again at the same position overwrites the earlier entry.
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View page = (View) object;
        // The player is cleared only when this view still holds it, so taking down an old page
        // never detaches the player from the page that shows it now.
        if (page instanceof PlayerView && ((PlayerView) page).getPlayer() == player) {
            ((PlayerView) page).setPlayer(null);
        }
        container.removeView(page);
        // The entry is dropped only while it still maps to this view, so a newer page stored under
        // the same position survives.
        if (pages.get(position) == page) {
            pages.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is its own key object, because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Positions shift after a removal, so no page is kept in place; the cost is that every
        // page, the current video page included, is inflated again.
        return POSITION_NONE;
    }
}
