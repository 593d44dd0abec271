/*
 * Callback that takes a path and returns a string result.
 */
package lib.common.media;

public interface ResultLoadCallback {
    String getResult(String path);
}
