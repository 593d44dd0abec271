/*
 * Entry point that passes image selection on to MediaSelectActivity unchanged.
 */
package lib.common.media;

import android.content.Context;

public class MediaSelect {
    public static void selectImage(Context context, ResultCallback callback) {
        MediaSelectActivity.selectImage(context, callback);
    }
}
