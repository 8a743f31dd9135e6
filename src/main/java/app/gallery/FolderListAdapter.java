/*
 * Adapts a fixed array of folder names to a list view with one text row each; a row's id is its
 * index in the array.
 */
package app.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import secret.hide.calculator.R;

/**
 * The folder names of DialogHelper's chooser; a null list (no such folder) shows no rows.
 */
public class FolderListAdapter extends BaseAdapter {
    private final String[] folders;
    private final LayoutInflater inflater;

    public FolderListAdapter(String[] folders, Activity activity) {
        // Null becomes an empty array, so getCount returns 0 and no other method ever sees null.
        this.folders = folders == null ? new String[0] : folders;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return folders.length;
    }

    @Override
    public Object getItem(int position) {
        return folders[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and only refills its text; otherwise it inflates
        // raw_item_folder_choice without attaching it to the parent.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.raw_item_folder_choice, parent, false);
        ((TextView) view.findViewById(R.id.tvFolderName)).setText(folders[position]);
        return view;
    }
}
