/*
 * Outcome of hiding one file or a whole batch in the hide task.
 */
package app.unhide;

public enum HideResult {
    SUCCESS,
    CANCELLED,
    FAIL;

}
