// Stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java), which no registry here serves.
// Not ijkplayer's code: a player without a decoder. It decodes and renders nothing (so it never
// reports a rendered frame); it only keeps time. prepareAsync reports prepared; start plays for
// the clip's length (read with MediaMetadataRetriever, or DEFAULT_DURATION_MS when that is
// unknown) and then reports completion; pause keeps the position; stop and release cancel. The
// video size is the one in the file's metadata (0 when unknown). Listeners run on the main looper.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final long DEFAULT_DURATION_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    /**
     * Stored but never called here, as is the info listener; ijkplayer calls onError when playback
     * fails and onInfo for events such as the start of rendering.
     */
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private long durationMs = DEFAULT_DURATION_MS;
    private int videoWidth;
    private int videoHeight;
    private boolean prepared;
    private long positionMs;
    private long startedAt = -1;

    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(IjkMediaPlayer.this);
            }
        }
    };

    private final Runnable completionTask = new Runnable() {
        @Override
        public void run() {
            startedAt = -1;
            positionMs = 0;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /**
     * Sets nothing up; ijkplayer's constructor loads its native libraries and creates a native
     * player.
     */
    public IjkMediaPlayer() {
    }

    public void setDataSource(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            readMetadata(retriever);
        } catch (RuntimeException e) {
            // No metadata: the defaults stay.
        } finally {
            retriever.release();
        }
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            readMetadata(retriever);
        } catch (RuntimeException e) {
            // No metadata: the defaults stay.
        } finally {
            retriever.release();
        }
    }

    private void readMetadata(MediaMetadataRetriever retriever) {
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (duration != null && Long.parseLong(duration) > 0) {
            durationMs = Long.parseLong(duration);
        }
        if (width != null && height != null) {
            videoWidth = Integer.parseInt(width);
            videoHeight = Integer.parseInt(height);
        }
    }

    /**
     * Ignored, as is setSurface; ijkplayer draws decoded frames to the given holder or surface.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void setSurface(Surface surface) {
    }

    /**
     * Ignored here; ijkplayer applies it to its audio output.
     */
    public void setVolume(float left, float right) {
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void prepareAsync() throws IllegalStateException {
        handler.removeCallbacks(prepareTask);
        handler.post(prepareTask);
    }

    public void start() throws IllegalStateException {
        if (!prepared || startedAt >= 0) {
            return;
        }
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completionTask, durationMs - positionMs);
    }

    public void pause() throws IllegalStateException {
        if (startedAt >= 0) {
            positionMs += SystemClock.uptimeMillis() - startedAt;
            startedAt = -1;
        }
        handler.removeCallbacks(completionTask);
    }

    public void stop() throws IllegalStateException {
        handler.removeCallbacks(prepareTask);
        handler.removeCallbacks(completionTask);
        prepared = false;
        startedAt = -1;
        positionMs = 0;
    }

    public void release() {
        stop();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        this.onInfoListener = listener;
    }
}
