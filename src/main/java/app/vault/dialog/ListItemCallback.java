/*
 * Single-method callback passing a view, a position and an untyped item list.
 */
package app.vault.dialog;

import android.view.View;

import java.util.ArrayList;

public interface ListItemCallback {
    void onItemsChanged(View view, int position, ArrayList items);
}
