/*
 * Plays the wallpaper's video muted on the wallpaper surface and restarts it on completion so it
 * loops. VideoPlayer hides two backends: MediaImpl over Android's MediaPlayer and IJKImpl over
 * IjkMediaPlayer. updateMedia picks one per wallpaper from its supportVideo extra flag. Surface
 * creation and surface change both call updateRender, which releases any old player and builds a
 * new one when a wallpaper is set and the surface is valid. The flags mPlaying and isPrepared
 * decide together when start is called. The static checkSupportFile probes whether MediaPlayer can
 * render a file and reports the answer through a callback.
 */
package motivation.reflectly.real4dwallpaper.services.renderer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.services.AppWallpaperService;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.TagHelper;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoRenderer extends AppWallpaperService.WallpaperRender {

    /**
     * Null when no wallpaper or valid surface was available, and after onDestroy.
     */
    VideoPlayer mMediaPlayer;
    /**
     * Wanted playback state. Visibility sets it, and updateMedia sets it true so a freshly
     * prepared player starts by itself.
     */
    boolean mPlaying;
    /**
     * False from updateMedia until onPrepared fires. resume does not call start while it is false.
     */
    boolean isPrepared;


    /**
     * Both backends take MediaPlayer listener types, so updateMedia registers the same callbacks
     * whichever player it picks.
     */
    private interface VideoPlayer{
        public void setDataSource(String path);
        public void setSurface(Surface surface);
        public void setVolume(float left,float right);
        public void pause();
        public void release();
        public void start();
        public void prepareAsync();
        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
        public void setOnErrorListener(MediaPlayer.OnErrorListener listener);
        public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
    }
    private class IJKImpl implements VideoPlayer{

        public IjkMediaPlayer player = new IjkMediaPlayer();
        @Override
        public void setDataSource(String path) {
            // An IOException is printed and not rethrown, so updateMedia goes on to set the
            // surface and call prepareAsync.
            try {
                player.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setSurface(Surface surface) {
            player.setSurface(surface);
        }

        @Override
        public void setVolume(float left, float right) {
            player.setVolume(left,right);
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public void release() {
            // The field is nulled after release, so this wrapper cannot be used afterwards.
            // updateRender and onDestroy drop their reference right after calling release.
            player.setDisplay(null);
            player.stop();
            player.release();
            player = null;
        }

        @Override
        public void start() {
            player.start();
        }

        @Override
        public void prepareAsync() {
            player.prepareAsync();
        }

        @Override
        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            // Each IjkMediaPlayer callback is forwarded to the MediaPlayer-typed listener with
            // null in place of the player. The listeners set in updateMedia never read that
            // argument.
            player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    if(listener!=null){
                        listener.onCompletion(null);
                    }
                }
            });
        }

        @Override
        public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
           player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
               @Override
               public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                   if(listener!=null){
                       listener.onError(null,i,i1);
                   }
                   return false;
               }
           });
        }

        @Override
        public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
            player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    if(listener!=null){
                        listener.onPrepared(null);
                    }
                }
            });
        }
    }
    private class MediaImpl implements VideoPlayer{
        public MediaPlayer player = new MediaPlayer();

        @Override
        public void setDataSource(String path) {
            try {
                player.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setSurface(Surface surface) {
            player.setSurface(surface);
            // The video is scaled to fill the surface while keeping its aspect ratio, and the part
            // that overflows is cropped.
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }

        @Override
        public void setVolume(float left, float right) {
            player.setVolume(left,right);
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public void release() {
            player.release();
            player = null;
        }

        @Override
        public void start() {
            player.start();
        }

        @Override
        public void prepareAsync() {
            player.prepareAsync();
        }

        @Override
        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            player.setOnCompletionListener(listener);
        }

        @Override
        public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
            player.setOnErrorListener(listener);
        }

        @Override
        public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
            player.setOnPreparedListener(listener);
        }
    }
    public VideoRenderer(){
    }

    @Override
    public void updateRender() {
        // Any current player is released first, so each surface change ends with at most one
        // player, built fresh for the current surface.
        if(mMediaPlayer!=null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Without a wallpaper or a valid surface no player is built, and mMediaPlayer stays null
        // until the next surface callback.
        if (wallpaper != null && getSurfaceHolder().getSurface().isValid() ) {
            updateMedia();
        }
    }

    /**
     * Records which backend the current player uses: true for MediaImpl, false for IJKImpl.
     * updateMedia sets it through the assignment inside its if.
     */
    boolean mLastUseAndroid = true;
    @Override
    public void updateWallpaper(Wallpaper wallpaper) {
        super.updateWallpaper(wallpaper);
        // Outside preview, a wallpaper that needs the other backend restarts the whole service
        // instead of swapping players. Example: a MediaImpl player is current, so mLastUseAndroid
        // is true. A new wallpaper whose extra holds supportVideo false gives false != true, so
        // restart is called.
        if(!isPreview()) {
            boolean isSupportAndroid = isSupportAndroidMedia(wallpaper);
            if(mMediaPlayer != null && isSupportAndroid != mLastUseAndroid){
                AppWallpaperService.restart();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        updateRender();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        updateRender();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if(visible) {
            resume();
        }else {
            pause();
        }
    }

    public void pause() {
        if(mMediaPlayer!=null){
            mMediaPlayer.pause();

        }
        mPlaying = false;
    }

    public void resume() {
        // Before preparation only mPlaying is set. onPrepared then sees it true and starts
        // playback.
        if(mMediaPlayer!=null && isPrepared){
            mMediaPlayer.start();
        }
        mPlaying = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlaying = false;
        if(mMediaPlayer!=null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    /**
     * Returns the supportVideo flag from the wallpaper's extra JSON. It defaults to true when the
     * key or the whole object is missing, so such wallpapers use MediaImpl.
     */
    private boolean isSupportAndroidMedia(Wallpaper wallpaper){
        JSONObject jsonObject = wallpaper.getExtraJsonObject();
        if(jsonObject != null){
            return jsonObject.optBoolean("supportVideo",true);
        }
        return true;
    }

    private void updateMedia(){
        try{

            if(mLastUseAndroid = isSupportAndroidMedia(wallpaper)){
                mMediaPlayer = new MediaImpl();
            }else {
                mMediaPlayer=  new IJKImpl();
            }

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Marks the player ready and starts it only if playback is still wanted. If it
                    // was paused in the meantime, resume starts it later.
                    isPrepared = true;
                    if(mPlaying) {
                        mMediaPlayer.start();
                    }
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarting on completion makes the video loop while it is wanted and
                    // prepared.
                    if(mPlaying && isPrepared){
                        mMediaPlayer.start();
                    }
                }
            });
            mMediaPlayer.setDataSource(wallpaper.getVideoPath());
            mMediaPlayer.setSurface(getSurfaceHolder().getSurface());
            // mPlaying is set true and isPrepared false before prepareAsync. The new player
            // therefore starts as soon as it is prepared, and resume cannot start it early.
            mPlaying = true;
            isPrepared = false;
            // Volume 0 on both channels, so the wallpaper video plays silently.
            mMediaPlayer.setVolume(0,0);
            mMediaPlayer.prepareAsync();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Probes whether MediaPlayer can play path on holder. It succeeds once the first video frame
     * renders or the video track lags. It fails on a qualifying error, on an IOException from
     * setDataSource, or after 3500 ms without an answer. callback gets the outcome as its second
     * argument and may be null.
     */
    public static void checkSupportFile(SurfaceHolder holder,String path, CommonResultCallback<Boolean> callback){
        final MediaPlayer mp = new MediaPlayer();
        TagHelper tagHelper = new TagHelper();
        // value stays false until an outcome is reported. The info and timeout paths check it, so
        // they report only if nothing was reported before.
        tagHelper.value = false;
        try {
            mp.setDataSource(path);
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Counts errors for this probe. Failure is reported on the third error, or at once
                // for any code other than 0xffffffda. For example, two errors with that code are
                // tolerated and the third reports failure.
                int errorCount = 0;
                @Override
                public boolean onError(MediaPlayer mp, int i, int i1) {
                    Logger.e("onError "+ i);
                    errorCount++;
                    if(errorCount>= 3 || i!= 0xffffffda) {
                        tagHelper.value = true;
                        if (callback != null) {
                            callback.onResult(null, false);
                        }
                        mp.setOnErrorListener(null);
                        mp.release();
                    }
                    return false;
                }
            });

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The prepared listener removes itself and starts playback, since the
                    // rendering-start info can only arrive once frames are being played.
                    mp.setOnPreparedListener(null);
                    mp.start();
                }
            });
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int i, int i1) {
                    // Either rendering start or track lagging counts as success. A later one finds
                    // value already set and only returns true.
                    if(i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START || i == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING){
                        if(!tagHelper.value){
                            tagHelper.value = true;
                            if(callback!=null){
                                callback.onResult(null,true);
                            }
                            mp.release();
                        }
                        return true;
                    }else if(i == MediaPlayer.MEDIA_INFO_BUFFERING_START){
                        return true;
                    }
                    return false;
                }
            });
            mp.setDisplay(holder);
            mp.setVolume(0,0);
            mp.prepareAsync();
            // Timeout on the main looper: if nothing has been reported 3500 ms after prepareAsync,
            // failure is reported and the player is released.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!tagHelper.value){
                        tagHelper.value = true;
                        if(callback!=null){
                            callback.onResult(null,false);
                        }
                        mp.release();
                    }
                }
            },3500);
        } catch (IOException e) {
            // setDataSource failed before any listener was registered, so failure is reported at
            // once.
            e.printStackTrace();
            mp.release();
            tagHelper.value = true;
            if(callback!=null){
                callback.onResult(null,false);
            }
        }
    }

}
