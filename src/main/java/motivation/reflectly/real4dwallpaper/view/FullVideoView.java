/*
 * Plays one video at a time through an IjkMediaPlayer onto a full-size SurfaceView child, and
 * resizes the view to cover its parent once the video's dimensions are known. setVideoURI replaces
 * the player and marks it unprepared. start either begins async preparation or starts playback.
 * The prepared callback calls start again while the isStart flag is still set, so a start made
 * before preparation finishes takes effect once it does. The surface is given to the player at
 * once if it is already valid, or in surfaceCreated otherwise. The listener setters wrap only the
 * current player, so they must be called after setVideoURI and again after each new one.
 */
package motivation.reflectly.real4dwallpaper.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.services.renderer.VideoRenderer;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class FullVideoView extends FrameLayout {
    private SurfaceView surfaceView;

    public FullVideoView(Context context) {
        super(context);
        init();
    }

    public FullVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FullVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    IjkMediaPlayer mMediaPlayer;
    private void init(){
        surfaceView = new SurfaceView(getContext());
        addView(surfaceView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // This covers the case where setVideoURI ran before the surface existed, so the player
        // made then gets its display here.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mMediaPlayer != null){
                    mMediaPlayer.setDisplay(surfaceView.getHolder());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }
    /**
     * Resizes this view so the video covers the parent at the video's aspect ratio, overflowing
     * one dimension. Example: a 1080x1920 parent (ratio 0.5625) with a 1920x1080 video (ratio
     * 1.78) is the wider case, so the width becomes 1.78 x 1920 ≈ 3413 and the height stays 1920.
     * A 720x1600 video (ratio 0.45) keeps width 1080 and gets height 1080 / 0.45 = 2400. The
     * parent must be a laid-out ViewGroup.
     */
    private void fixSize(int videoWidth,int videoHeight){
        ViewGroup parent = (ViewGroup) getParent();
        float width = parent.getWidth();
        float parentHeight = parent.getHeight();
        float videoRadius = videoWidth / (float)videoHeight;

        float widthRadius = width/parentHeight;
        if (videoRadius > widthRadius){
            width = videoRadius * parentHeight;
        }else {
            parentHeight = width / videoRadius;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // The int cast truncates, so one pixel is added to each size to keep the view at least as
        // large as computed.
        params.width = (int) width + 1;
        params.height = (int) parentHeight + 1;
        setLayoutParams(params);

    }
    /**
     * Runs only while the wallpaper has no extra data. A 10x10 SurfaceView is inserted at index 0,
     * under the playback surface, so the support check gets a real surface holder, and the check
     * starts once that surface is created.
     */
    public void testWallpaperSupport(Wallpaper wallpaper){
        if (TextUtils.isEmpty(wallpaper.getExtra())){
            SurfaceView surfaceView = new SurfaceView(getContext());
            addView(surfaceView,0,new FrameLayout.LayoutParams(10,10));
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    VideoRenderer.checkSupportFile(surfaceView.getHolder(), wallpaper.getVideoPath(), new CommonResultCallback<Boolean>() {
                        @Override
                        public void onResult(Exception e, Boolean result) {
                            // On an error or a null answer the extra stays empty, so a later call
                            // tests again.
                            if (e != null || result == null) {
                                return;
                            }
                            try {

                                Logger.d("test media support " + result);
                                // Stores an extra such as {"supportVideo":true} and then persists
                                // the wallpaper. The persist call runs even when building the JSON
                                // failed.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("supportVideo",result);
                                wallpaper.setExtra(jsonObject.toString());
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            WallpaperDataManager.updateWallpaperExtra(wallpaper);


                        }
                    });

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });
        }

    }
    /**
     * isStart records that playback was requested, and isPrepared turns true once the current
     * player finishes preparing. The prepared callback and start() both read these two flags.
     */
    boolean isStart;
    boolean isPrepared;
    public void setVideoURI(Uri uri){
        // The old player is released before a new one is made. isStart is left as it was, but
        // preparation begins only when start() is called.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new IjkMediaPlayer();
        isPrepared = false;
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                isPrepared = true;
                if (isStart){
                    start();
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Returning false does not mark the error as handled.
                return false;
            }
        });
        // The display is attached here only if the surface already exists; otherwise
        // surfaceCreated attaches it.
        if (surfaceView.getHolder().getSurface().isValid()){
            mMediaPlayer.setDisplay(surfaceView.getHolder());
        }

        try {
            // This only sets the source, and preparation waits for start(). An IOException is
            // printed, and the player is left without a source.
            mMediaPlayer.setDataSource(getContext(),uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * The first call after setVideoURI begins async preparation. The prepared callback then calls
     * start again, and this time it starts playback because isPrepared is true.
     */
    public void start(){
        isStart = true;
        if (mMediaPlayer!= null){
            try {
                if (!isPrepared){
                    mMediaPlayer.prepareAsync();
                }else{
                    mMediaPlayer.start();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
    public void pause(){
        // Clearing isStart also stops a pending preparation from starting playback when it
        // completes.
        isStart = false;
        if (mMediaPlayer!= null){
            mMediaPlayer.pause();
        }


    }
    /**
     * Afterwards the player is null, so start, pause and the listener setters do nothing until
     * setVideoURI is called again.
     */
    public void stopPlayback() {
        isStart = false;
        if (mMediaPlayer!= null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Forwards the player's info codes to a platform MediaPlayer listener, passing null for the
     * player and 0 for extra. On the rendering-start code the view is first resized to the
     * player's video size.
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        if (mMediaPlayer!= null){
            mMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                        fixSize(mMediaPlayer.getVideoWidth(),mMediaPlayer.getVideoHeight());
                    }
                    if (onInfoListener != null){
                        onInfoListener.onInfo(null,what,0);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Also resizes to the video size on completion, then forwards the event with a null player.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer!= null){
            mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    fixSize(mMediaPlayer.getVideoWidth(),mMediaPlayer.getVideoHeight());
                    if (onCompletionListener != null){
                        onCompletionListener.onCompletion(null);
                    }
                }
            });
        }
    }
}
