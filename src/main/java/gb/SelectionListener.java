package gb;

public interface SelectionListener {
    void onSelectionChanged(int selectedCount);
}
