/*
 * Fills a list view with rows that each show an installed app's icon and label, taken from a raw
 * list of ApplicationInfo entries. getView inflates a row only when no recycled view is offered.
 * It stores the looked-up child views in a holder set as the view's tag, and on reuse reads that
 * holder back instead of searching the row again. Icon and label are reloaded through the supplied
 * PackageManager on every bind.
 */
package secret.hide.calculator;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

public class AppInfoAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Untyped list; every element must be an ApplicationInfo, because getView casts each one.
     */
    private final List apps;
    private final PackageManager packageManager;

    private static class ViewHolder {
        ImageView icon;
        MaterialTextView label;

        private ViewHolder() {
        }
    }

    public AppInfoAdapter(Context context, List appInfoList, PackageManager packageManager) {
        this.context = context;
        this.apps = appInfoList;
        this.packageManager = packageManager;
    }

    @Override
    public int getCount() {
        return this.apps.size();
    }

    @Override
    public Object getItem(int position) {
        return this.apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent means the layout_ attributes on the row's root are not
            // applied.
            View itemView = LayoutInflater.from(this.context).inflate(R.layout.layout_appinfo, null);
            ViewHolder newHolder = new ViewHolder();
            newHolder.icon = itemView.findViewById(R.id.ivIcon);
            newHolder.label = itemView.findViewById(R.id.tvName);
            itemView.setTag(newHolder);
            convertView = itemView;
            holder = newHolder;
        } else {
            // The tag is the holder set when this row was first inflated, so any recycled view
            // passed here must have come from this adapter.
            holder = (ViewHolder) convertView.getTag();
        }
        ApplicationInfo info = (ApplicationInfo) this.apps.get(position);
        holder.icon.setImageDrawable(info.loadIcon(this.packageManager));
        holder.label.setText(info.loadLabel(this.packageManager));

        return convertView;
    }

}
