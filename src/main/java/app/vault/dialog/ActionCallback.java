/*
 * Callback contract reporting a toggle's new on/off state and plain click events.
 */
package app.vault.dialog;

public interface ActionCallback {
    void onToggled(boolean on);

    void onClicked();
}
