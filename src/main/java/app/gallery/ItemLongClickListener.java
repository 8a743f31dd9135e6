/*
 * Reports a long-pressed item by its position in the list.
 */
package app.gallery;

public interface ItemLongClickListener {
    void onItemLongClick(int position);
}
