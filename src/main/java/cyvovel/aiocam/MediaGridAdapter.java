package cyvovel.aiocam;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * Each item must be a File, because getView casts every entry.
 */
public class MediaGridAdapter extends BaseAdapter {
    private Context context;
    private List items;
    private LayoutInflater inflater;
    private boolean selectionMode = false;

    // EN: Creates adapters that render media thumbnails, type icons, and optional checkboxes.
    // KO: 미디어 썸네일, 타입 아이콘, 선택 checkbox를 렌더링하는 adapter를 생성합니다.
    public MediaGridAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    // EN: Reports whether grid cells currently render selection overlays.
    // KO: grid cell이 현재 선택 overlay를 표시하는지 반환합니다.
    public boolean isSelectionMode() { return selectionMode; }

    // EN: Changes selection-mode state and refreshes visible checkboxes.
    // KO: 선택 모드 상태를 바꾸고 보이는 checkbox를 갱신합니다.
    public void setSelectionMode(boolean mode) {
        // Rebinds the visible cells so their checkboxes appear or disappear.
        this.selectionMode = mode;
        notifyDataSetChanged();
    }

    @Override
    // EN: Returns number of media entries available to the grid.
    // KO: grid에서 사용할 미디어 항목 수를 반환합니다.
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    // EN: Returns media file at the requested grid position.
    // KO: 요청한 grid 위치의 미디어 파일을 반환합니다.
    public Object getItem(int position) {
        // Unlike getCount, this needs items to be non-null and the position to be in range.
        return items.get(position);
    }

    @Override
    // EN: Uses the grid position as the row id.
    // KO: grid 위치를 row id로 사용합니다.
    public long getItemId(int position) {
        // Ids follow position, not file, so they change when the list changes.
        return position;
    }

    @Override
    // EN: Reuses or inflates a grid cell, binds thumbnail/type state, and syncs checkbox selection.
    // KO: grid cell을 재사용/inflate하고 썸네일·타입 상태를 bind하며 checkbox 선택 상태를 동기화합니다.
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The holder is stored as the tag on first inflation, and recycled cells reuse it.
        if (convertView == null) {
            convertView = inflater.inflate(StringIds.mediaGridItem, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = convertView.findViewById(LayoutIds.mediaThumbnail);
            holder.typeIcon = convertView.findViewById(LayoutIds.mediaTypeIcon);
            holder.checkBox = convertView.findViewById(LayoutIds.mediaCheck);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        File file = (File) items.get(position);

        if (MediaFileUtils.isAudioFile(file)) {
            com.bumptech.glide.Glide.with(context).clear(holder.thumbnail);

            // Both branches set the scale type and background, because a recycled cell may carry
            // the other branch's settings.
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setBackgroundColor(0xFF170B22);
            holder.thumbnail.setImageResource(ViewIds.audioThumbnail);
        } else {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
            com.bumptech.glide.Glide.with(context).load(Uri.fromFile(file)).centerCrop().into(holder.thumbnail);
        }

        if (MediaFileUtils.isMediaFile(file)) {
            holder.typeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.typeIcon.setVisibility(View.INVISIBLE);
        }

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Checked state comes from the GridView's choice state, so parent must be a GridView.
            // The checkbox takes no clicks or focus, so taps reach the grid item.
            boolean isChecked = ((GridView) parent).isItemChecked(position);
            holder.checkBox.setChecked(isChecked);
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    // EN: Holds references to views inside a converted grid cell.
    // KO: 재사용되는 grid cell 내부 view 참조를 보관합니다.
    static class ViewHolder {
        ImageView thumbnail;
        ImageView typeIcon;
        CheckBox checkBox;
    }
}
