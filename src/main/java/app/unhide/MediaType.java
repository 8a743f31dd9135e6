/*
 * File categories; the hide task checks AUDIO before deleting a source.
 */
package app.unhide;

public enum MediaType {
    VIDEO,
    PHOTO,
    AUDIO,
    TEXT,
    FILE,
    UNKNOWN,
    DOC,
    CONTACTS,
    PDF,
    EXCEL,
    APP;


}
