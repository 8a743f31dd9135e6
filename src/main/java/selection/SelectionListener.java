package selection;

import android.view.View;

public interface SelectionListener {
    boolean onItemLongClick(View view, int position);

    void onSelectionChanged(int count);
}
