/*
 * Shows two-line rows that pair titles.get(i) with paths.get(i). The row count comes from titles,
 * so paths must be at least as long. Rows and their PathHolder are reused through the view tag.
 */
package app.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;

import secret.hide.calculator.R;

public class PathListAdapter extends BaseAdapter {
    ArrayList paths;
    ArrayList titles;
    Activity activity;
    LayoutInflater inflater;

    public PathListAdapter(ArrayList titleList, ArrayList pathList, Activity hostActivity) {
        titles = titleList;
        paths = pathList;
        activity = hostActivity;
        inflater = LayoutInflater.from(hostActivity);
    }

    public int getCount() {
        return titles.size();
    }

    /**
     * Always null, so callers must read titles and paths themselves.
     */
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        PathHolder pathHolder;
        View rowView;
        if (view == null) {
            pathHolder = new PathHolder();
            rowView = inflater.inflate(R.layout.list_item_with_path_layout, null);
            pathHolder.titleView = rowView.findViewById(R.id.textView1);
            pathHolder.pathView = rowView.findViewById(R.id.textView2);
            rowView.setTag(pathHolder);
        } else {
            rowView = view;
            pathHolder = (PathHolder) view.getTag();
        }
        // Both lists are cast to CharSequence, so their elements must be Strings or other
        // CharSequence values.
        pathHolder.titleView.setText((CharSequence) titles.get(position));
        pathHolder.pathView.setText((CharSequence) paths.get(position));
        return rowView;
    }

    class PathHolder {

        MaterialTextView titleView;
        MaterialTextView pathView;

    }
}
