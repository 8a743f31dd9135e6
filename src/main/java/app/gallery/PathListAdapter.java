package app.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;

import secret.hide.calculator.R;

/**
 * titles and paths are parallel lists. The row count comes from titles, so paths must be at least
 * as long.
 */
public class PathListAdapter extends BaseAdapter {
    ArrayList paths;
    ArrayList titles;
    Activity activity;
    LayoutInflater inflater;

    /**
     * The first list is titles and the second is paths.
     */
    public PathListAdapter(ArrayList arrayList, ArrayList arrayList2, Activity activity2) {
        titles = arrayList;
        paths = arrayList2;
        activity = activity2;
        inflater = LayoutInflater.from(activity2);
    }

    public int getCount() {
        return titles.size();
    }

    public Object getItem(int i) {
        // Always null; callers must index titles and paths by position instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        PathHolder pathHolder;
        View view2;
        if (view == null) {
            pathHolder = new PathHolder();
            view2 = inflater.inflate(R.layout.list_item_with_path_layout, null);
            pathHolder.titleView = view2.findViewById(R.id.textView1);
            pathHolder.pathView = view2.findViewById(R.id.textView2);
            view2.setTag(pathHolder);
        } else {
            view2 = view;
            pathHolder = (PathHolder) view.getTag();
        }
        // Elements are cast to CharSequence, so both lists must hold strings or other
        // CharSequences.
        pathHolder.titleView.setText((CharSequence) titles.get(i));
        pathHolder.pathView.setText((CharSequence) paths.get(i));
        return view2;
    }

    class PathHolder {

        MaterialTextView titleView;
        MaterialTextView pathView;

    }
}
