package gb;

public interface ItemLongClickListener {
    void onItemLongClick(int position);
}
