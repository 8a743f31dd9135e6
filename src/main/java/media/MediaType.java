/*
 * The media kinds the bucket queries accept; null there selects both.
 */
package media;

public enum MediaType {
    TYPE_IMAGE,
    TYPE_VIDEO,
}
