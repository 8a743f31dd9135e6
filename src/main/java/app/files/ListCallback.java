/*
 * Callback for list loaders: items to show, or nothing to show.
 */
package app.files;

import java.util.ArrayList;

public interface ListCallback {
    void onLoaded(ArrayList list);
    void onEmpty();
}
