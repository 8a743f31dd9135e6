/*
 * Shows background thumbnails in a list or grid. Each cell loads its image from the local path
 * once downloaded and from the remote URL otherwise, and shows a download overlay until then. A
 * tick marks the background whose file name matches the saved "bgPath" preference, or any item
 * flagged as selected.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import secret.hide.calculator.R;

public class BackgroundAdapter extends BaseAdapter {

    /**
     * Static, so all instances share one inflater, and each new adapter's constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    private ArrayList items;
    private String bgPath = "";
    private DisplayMetrics metrics;
    private int screenHeight;

    public BackgroundAdapter(Activity hostActivity, ArrayList backgrounds) {
        activity = hostActivity;
        items = backgrounds;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        // The current background is read once here. A later change to "bgPath" is not seen until a
        // new adapter is built.
        bgPath = PreferenceManager.getDefaultSharedPreferences(activity).getString("bgPath", "");
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup viewGroup) {

        BackgroundHolder backgroundHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.raw_item, null);
            backgroundHolder = new BackgroundHolder();
            backgroundHolder.thumbView = convertView.findViewById(R.id.iv1);
            backgroundHolder.tickView = convertView.findViewById(R.id.iv_tick);
            backgroundHolder.downloadView = convertView.findViewById(R.id.flDownload);
            // Thumbnail height is a quarter of the screen: 1920 * 200 / 800 gives 480 pixels.
            // Multiplying before dividing keeps integer precision.
            backgroundHolder.thumbView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenHeight * 200 / 800));
            convertView.setTag(backgroundHolder);
        } else {
            backgroundHolder = (BackgroundHolder) convertView.getTag();
        }
        BackgroundItem backgroundItem = (BackgroundItem) getItem(position);
        // Maps the thumbnail name to the full image name and compares names only, ignoring
        // folders. Example: ".../bg3_thumb.png" becomes "bg30.jpg", which matches a saved path
        // ending in "/bg30.jpg".
        boolean isCurrent = new File(backgroundItem.path.replace("_thumb.png", "0.jpg")).getName().equals(new File(bgPath).getName());
        if (isCurrent || backgroundItem.isSelected())
            backgroundHolder.tickView.setVisibility(View.VISIBLE);
        else
            backgroundHolder.tickView.setVisibility(View.GONE);

        // The download overlay below is shown only while the image is still loaded from the URL.
        Glide.with(activity).load(backgroundItem.downloaded ? backgroundItem.path : backgroundItem.url).into(backgroundHolder.thumbView);
        backgroundHolder.downloadView.setVisibility(backgroundItem.downloaded ? View.GONE : View.VISIBLE);
        return convertView;

    }

    static class BackgroundHolder {
        ImageView thumbView;
        ImageView tickView;
        FrameLayout downloadView;
    }

}
