/*
 * Receives the folder that the moved files ended up in.
 */
package app.move;

/**
 * Told by FileMover once every file is in destinationDir.
 */
public interface MoveCallback {
    void onComplete(String destinationDir);
}
