/*
 * Mutable pair of two strings, a key and its value.
 */
package download;

public class NamePair {
    public String key;
    public String value;

    public NamePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
