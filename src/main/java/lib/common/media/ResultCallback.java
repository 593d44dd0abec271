/*
 * Receives the file path produced when an image selection completes.
 */
package lib.common.media;

public interface ResultCallback {
    void onResult(String path);
}
