/*
 * Shows a dynamic wallpaper preview by embedding a Unity player on a SurfaceView, with an info
 * layout for downloading, adjusting, unlocking and setting the wallpaper. onCreate wires the
 * views, creates the player and binds CommandService. loadResource publishes the scene path and
 * name to WallpaperConfig and notifies the engine once the wallpaper is downloaded. Ads go through
 * the service: each request registers a named callback, sends a command and maps the string reply
 * to true or false on the main thread. Subscription state waits in fields until onResume, and
 * lifecycle, touch, focus and memory events are forwarded to the player.
 */
package motivation.reflectly.real4dwallpaper.details;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.UUID;

import lib.common.media.MediaSelectActivity;
import lib.common.media.ResultCallback;
import lib.common.media.SelectAppsDialog;
import lib.common.media.WallpaperConfig;
import lib.common.media.colorpick.ColorPickerDialog;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.aidl.IAppCommandCallback;
import motivation.reflectly.real4dwallpaper.aidl.IAppCommandInterface;
import motivation.reflectly.real4dwallpaper.base.AppBaseActivity;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.db.WallpaperDataManager;
import motivation.reflectly.real4dwallpaper.details.layout.PreviewWallpaperInfoLayout;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;
import motivation.reflectly.real4dwallpaper.services.CommandService;
import motivation.reflectly.real4dwallpaper.services.WallpaperManager;
import motivation.reflectly.real4dwallpaper.services.renderer.DynamicRenderer;
import motivation.reflectly.real4dwallpaper.utils.AlertDialog;
import motivation.reflectly.real4dwallpaper.utils.AppImageLoader;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;
import motivation.reflectly.real4dwallpaper.utils.EventSend;
import motivation.reflectly.real4dwallpaper.utils.FileUtil;

import org.json.JSONObject;

/**
 * Implements the Unity lifecycle listener so the player can report unload and quit back to this
 * Activity.
 */
public class DynamicWallpaperPreviewActivity extends AppBaseActivity implements IUnityPlayerLifecycleEvents {

  protected UnityPlayer mUnityPlayer;

  /**
   * Reused buffer for getLocationInWindow when translating touches; index 0 is x, index 1 is y.
   */
  private int[] mLocation = new int[2];

  private ImageView mThumbnail;
  private SurfaceView mSurfaceView;

  private Wallpaper mWallpaper;

  private ServiceConnection mServiceConnection;
  private IAppCommandInterface commandInterface;

  /**
   * True only if bindService returned true; onDestroy unbinds only in that case.
   */
  private boolean mBindSuccess;
  /**
   * Set by the MediaSelectActivity delegate when an image pick starts, and called from
   * onActivityResult with the saved file path.
   */
  private ResultCallback mImageSelectCallback;
  private PreviewWallpaperInfoLayout mPreviewInfoLayout;
  /**
   * mOpenSubscribe, mTempWallpaper and tempSubscribeCallback are set together in openSubscribe and
   * consumed once in onResume after the user returns from the subscription screen.
   */
  private boolean mOpenSubscribe;
  private Wallpaper mTempWallpaper;
  private CommonResultCallback<Boolean> tempSubscribeCallback;
  /**
   * Becomes true one second after the first back press shows the exit interstitial; later back
   * presses then close normally.
   */
  private boolean mShowedDestroyInterAd;

  /**
   * Stored under the key lastPreviewDynamic and defaults to true when unset; this Activity writes
   * true on create, new intent, pause and resume.
   */
  public static boolean lastPreviewDynamic() {
    return AppPreference.booleanValue("lastPreviewDynamic", true);
  }

  public static void setLastPreviewDynamic(boolean b) {
    AppPreference.putBoolean("lastPreviewDynamic", b);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    setIntent(intent);
    // A reused instance receives the new wallpaper here; an intent without one leaves the current
    // preview unchanged.
    Wallpaper wallpaper = getIntent().getParcelableExtra("wallpaper");
    if (wallpaper == null) return;

    // Carries the current adjust toggle over to the new wallpaper so switching wallpapers does not
    // reset it.
    wallpaper.showAdjust = mWallpaper.showAdjust;

    mWallpaper = wallpaper;
    // Rebinds the info layout and click listeners to the new wallpaper before its scene is loaded.
    setWallpaperInfo();
    loadResource();

    setLastPreviewDynamic(true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result other than RESULT_CANCELED (0) that carries data is handled; the picked image is
    // written to a new UUID-named PNG in the app files dir and that path is forwarded.
    if (resultCode != 0 && data != null) {
      MediaSelectActivity.handlerIntent(this, data, getFilesDir() + "/" + UUID.randomUUID() + ".png", new ResultCallback() {
        @Override
        public void onResult(final String path) {
          if (mImageSelectCallback != null) {
            mImageSelectCallback.onResult(path);
          }
        }
      });
    }
  }

  @Override
  public void onBackPressed() {
    if (mShowedDestroyInterAd) {
      super.onBackPressed();
      return;
    }

    // Unpaid users get a cached-only interstitial first, and finish runs whenever the ad callback
    // reports, whatever its result. If no callback comes, the flag set after 1000 ms lets the next
    // back press close the Activity.
    if (!BusinessPayment.isPurchaseValid()) {
      showInterstitial(true, new CommonResultCallback<Boolean>() {
        @Override
        public void onResult(Exception exception, Boolean success) {
          finish();
        }
      });

      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mShowedDestroyInterAd = true;
        }
      }, 1000);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dynamic_wallpaper_preview);
    layoutToStatusBar();

    setLastPreviewDynamic(true);
    // The delegate keeps the caller's callback and launches the picker from this Activity, so the
    // result arrives in onActivityResult above.
    MediaSelectActivity.setDelegate(new MediaSelectActivity.Delegate() {
      @Override
      public void onSelectImage(Context context, ResultCallback imageSelectCallback) {
        mImageSelectCallback = imageSelectCallback;
        MediaSelectActivity.startSelect(DynamicWallpaperPreviewActivity.this);
      }
    });

    // The dialogs hold only a weak reference in their static fields, so they do not keep this
    // Activity reachable after it is gone.
    SelectAppsDialog.currentActivity = new WeakReference<>(this);
    ColorPickerDialog.currentActivity = new WeakReference<>(this);

    mWallpaper = getIntent().getParcelableExtra("wallpaper");

    // The unity extra passes through updateUnityCommandLineArguments, an identity hook here that
    // subclasses can override, and is written back to the intent before initUnity creates the
    // player.
    String commandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
    getIntent().putExtra("unity", commandLine);

    FrameLayout topLayout = findViewById(R.id.topLayout);
    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) topLayout.getLayoutParams();
    layoutParams.topMargin = getStatusBarHeight();

    mSurfaceView = findViewById(R.id.surfaceView);
    mThumbnail = findViewById(R.id.thumbnail);
    mPreviewInfoLayout = findViewById(R.id.info_layout);
    mPreviewInfoLayout.setFromDynamic(true);

    mPreviewInfoLayout.retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadResource();
      }
    });

    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    findViewById(R.id.tip).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Confirming deletes the wallpaper's scene file and reloads 300 ms later, so loadResource
        // re-checks whether the wallpaper counts as downloaded.
        new AlertDialog(v.getContext()).title(R.string.tip).message(R.string.preview_string_20).addPositiveButton(R.string.button_cancel, null).addPositiveButton(R.string.button_confirm, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            FileUtil.deleteFile(new File(mWallpaper.getScenePath()));
            v.postDelayed(new Runnable() {
              @Override
              public void run() {
                loadResource();
              }
            }, 300);
          }
        }).show();
      }
    });

    // Order matters: initUnity clears the preview scene before loadResource may set a new one, and
    // the service is bound last, so early ad or unlock actions can still find commandInterface
    // null.
    initUnity();
    setWallpaperInfo();
    loadResource();
    bindService();
  }

  /**
   * Binds through the application context; onDestroy unbinds through the same context.
   */
  private void bindService() {
    Intent intent = new Intent(this, CommandService.class);
    mServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        commandInterface = IAppCommandInterface.Stub.asInterface(iBinder);

        // Two seconds after connecting, an unpaid user with ad level 1 gets a cached-only
        // interstitial, unless the Activity was destroyed in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!isDestroyed() && !BusinessPayment.isPurchaseValid() && UserData.share().getAdLevel() == 1) {
              showInterstitial(true, null);
            }
          }
        }, 2000);
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        commandInterface = null;
      }
    };

    mBindSuccess = getApplicationContext().bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
  }

  private void setWallpaperInfo() {
    // Shows the thumbnail, with a black placeholder while it loads, until loadResource hides it
    // when the scene is ready.
    mThumbnail.setVisibility(View.VISIBLE);
    Glide.with(mThumbnail).load(AppImageLoader.getLoadUrl(mWallpaper.getThumbnail())).placeholder(R.color.black).into(mThumbnail);

    // Listeners are replaced on each call and read mWallpaper at click time, so they follow the
    // wallpaper swapped in by onNewIntent.
    mPreviewInfoLayout.adjustButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mWallpaper.showAdjust = !mWallpaper.showAdjust;
        WallpaperConfig.setShowAdjust(mWallpaper.showAdjust);
      }
    });

    mPreviewInfoLayout.setButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setButtonWallpaperClick(mWallpaper);
      }
    });

    mPreviewInfoLayout.setWallpaper(mWallpaper);
  }

  private void loadResource() {
    if (isDestroyed()) return;

    // Snapshot of the wallpaper at call time; the download callback compares against it by
    // reference and ignores the result if onNewIntent replaced mWallpaper meanwhile.
    final Wallpaper temp = mWallpaper;
    if (temp.isDownloaded()) {
      try {
        mThumbnail.setVisibility(View.GONE);
        // extra must be a JSON object string; a parse error is caught and printed after the
        // thumbnail is already hidden, and then no scene is loaded.
        JSONObject jsonObject = new JSONObject(mWallpaper.getExtra());
        WallpaperConfig.setCurrentPreviewScene(mWallpaper.getScenePath(), jsonObject.optString("sceneName"));

        Logger.d("设置当前预览 " + jsonObject.optString("sceneName") + "," + mWallpaper.getScenePath());

        loadScene();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      // The download callback proceeds whether or not success is true.
      mPreviewInfoLayout.listenerDownloadComplete(new CommonResultCallback<Boolean>() {
        @Override
        public void onResult(Exception exception, Boolean success) {
          try {
            if (temp == mWallpaper) {
              mThumbnail.setVisibility(View.GONE);
              JSONObject jsonObject = new JSONObject(mWallpaper.getExtra());
              WallpaperConfig.setCurrentPreviewScene(mWallpaper.getScenePath(), jsonObject.optString("sceneName"));

              Logger.d("设置当前预览 " + jsonObject.optString("sceneName") + "," + mWallpaper.getScenePath());

              loadScene();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  private void initUnity() {
    // Starts from no preview scene; loadResource sets the real one later.
    WallpaperConfig.setCurrentPreviewScene(null, null);

    SurfaceView surfaceView = findViewById(R.id.surfaceView);
    surfaceView.setVisibility(View.VISIBLE);

    // On failure the wrap carries the exception instead of a player; its message is shown, and
    // confirming closes the Activity.
    DynamicRenderer.UnityPlayerResultWrap resultWrap = DynamicRenderer.createUnityPlayer(this);
    mUnityPlayer = resultWrap.unityPlayer;
    if (mUnityPlayer != null) {
      mUnityPlayer.requestFocus();
    } else {
      new AlertDialog(this).title("Error").message(resultWrap.exception.getLocalizedMessage()).addPositiveButton(R.string.button_confirm, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      }).show();
    }

    // The surface drives the player: creation resumes it and attaches display 0 to the surface, a
    // change reattaches and gives focus, and destruction detaches it.
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        if (mUnityPlayer != null) {
          mUnityPlayer.resume();
          mUnityPlayer.displayChanged(0, holder.getSurface());
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mUnityPlayer != null) {
          mUnityPlayer.displayChanged(0, holder.getSurface());
          mUnityPlayer.windowFocusChanged(true);
        }
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        if (mUnityPlayer != null) {

          // detach Unity's internal GL view from its parent before pausing
          try {
            // Reads the private mGlView field by reflection; any failure, such as the field being
            // absent, is only printed and pausing continues.
            Field field = UnityPlayer.class.getDeclaredField("mGlView");
            field.setAccessible(true);
            View mGlView = (View) field.get(mUnityPlayer);
            if (mGlView != null) {
              ViewParent temp = mGlView.getParent();
              if (temp instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) temp;
                parent.removeView(mGlView);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          // Pauses, then passes a null surface so display 0 no longer refers to the destroyed
          // surface.
          mUnityPlayer.pause();
          mUnityPlayer.displayChanged(0, null);
        }
      }
    });

    // The callback only hears future surface events, so a surface that is already valid is
    // attached here right away.
    if (!surfaceView.getHolder().isCreating()) {
      if (surfaceView.getHolder().getSurface().isValid()) {
        if (mUnityPlayer != null) {
          mUnityPlayer.resume();
          mUnityPlayer.displayChanged(0, surfaceView.getHolder().getSurface());
          mUnityPlayer.windowFocusChanged(true);
        }
      }
    }
  }

  private void loadScene() {
    // Records the current time as the wallpaper's watch time, then sets preview mode and notifies
    // the engine of the updated WallpaperConfig.
    WallpaperDataManager.updateWallpaperWatchTime(mWallpaper, System.currentTimeMillis());
    WallpaperConfig.setIsPreview(true);
    WallpaperConfig.notifyEngineUpdate();
  }

  private void setButtonWallpaperClick(final Wallpaper wallpaper) {
    // Without a service connection only a toast is shown; the unlock flow still runs with the
    // current commandInterface.
    if (commandInterface == null) {
      Toast.makeText(this, "connect to remoteService fail,Please try again later", Toast.LENGTH_SHORT).show();
    }

    mPreviewInfoLayout.unlockWallpaper(DynamicWallpaperPreviewActivity.this, wallpaper, new PreviewWallpaperInfoLayout.OnUnlockAction() {
      @Override
      public void showInter(final BaseCacheAd.OnAdCallback callback) {
        // This interstitial is not cache-only; its result is passed on to the unlock callback
        // through onDismiss.
        showInterstitial(false, new CommonResultCallback<Boolean>() {
          @Override
          public void onResult(Exception exception, Boolean success) {
            if (callback != null) callback.onDismiss(success, null);
          }
        });
      }

      @Override
      public void showReward(final BaseCacheAd.OnAdCallback callback) {
        showRewardVideo(new CommonResultCallback<Boolean>() {
          @Override
          public void onResult(Exception exception, Boolean success) {
            if (callback != null) callback.onDismiss(success, null);
          }
        });
      }

      @Override
      public void openSubscribe(CommonResultCallback<Boolean> listener) {
        // Stores the wallpaper and listener for onResume, which answers the listener with the VIP
        // check once the user returns.
        mTempWallpaper = wallpaper;
        mOpenSubscribe = true;
        tempSubscribeCallback = listener;
        SubscriptionActivity.subscribe(DynamicWallpaperPreviewActivity.this, "set_wallpaper", mWallpaper, null);
      }
    }, commandInterface, new CommonResultCallback<Boolean>() {
      @Override
      public void onResult(Exception exception, Boolean success) {
        // After unlocking, a downloaded wallpaper is reloaded into the preview and handed to
        // WallpaperManager.startPreview.
        if (wallpaper.isDownloaded()) {
          loadResource();
          WallpaperManager.startPreview(wallpaper);
        }
      }
    });
  }

  private void showRewardVideo(final CommonResultCallback<Boolean> callback) {
    if (commandInterface != null) {
      // The service calls back on a binder thread, so the reply is posted to the main looper; only
      // the exact string true counts as success.
      final IAppCommandCallback.Stub commandCallback = new IAppCommandCallback.Stub() {
        @Override
        public void onCallback(String sender, final String message) throws RemoteException {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (callback != null) {
                if (TextUtils.equals(message, "true")) {
                  callback.onResult(null, true);
                } else {
                  callback.onResult(null, false);
                }
              }
            }
          });
        }
      };

      try {
        // Sends the message text first, then registers the callback under the command name before
        // issuing the command, so a reply cannot arrive before a callback is registered.
        commandInterface.appReceiveCommand("setAdMessage", getString(R.string.preview_string_48));
        commandInterface.registerCallback("showRewardVideo", commandCallback);
        commandInterface.appReceiveCommand("showRewardVideo", null);
      } catch (RemoteException e) {
        e.printStackTrace();
        // A failed remote call reports the exception together with false.
        if (callback != null) callback.onResult(e, false);
      }
    } else if (callback != null) {
      callback.onResult(null, false);
    }
  }

  private void showInterstitial(final boolean onlyCache, final CommonResultCallback<Boolean> callback) {
    if (commandInterface != null) {
      final IAppCommandCallback.Stub commandCallback = new IAppCommandCallback.Stub() {
        @Override
        public void onCallback(String sender, final String message) throws RemoteException {
          Logger.d("回调 " + message);
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (callback != null) {
                if (TextUtils.equals(message, "true")) {
                  callback.onResult(null, true);
                } else {
                  callback.onResult(null, false);
                }
              }
            }
          });
        }
      };

      try {
        commandInterface.registerCallback("showInterstitial", commandCallback);
        // The argument is the text onlyCache=true or onlyCache=false.
        commandInterface.appReceiveCommand("showInterstitial", "onlyCache=" + onlyCache);
      } catch (RemoteException e) {
        e.printStackTrace();
        if (callback != null) callback.onResult(e, false);
      }
    } else if (callback != null) {
      callback.onResult(null, false);
    }
  }

  /**
   * Identity hook: returns the argument unchanged, including null.
   */
  protected String updateUnityCommandLineArguments(String cmdLine) {
    return cmdLine;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (mUnityPlayer != null) {
      // Converts window coordinates into surface-local ones: with the surface at (0, 96), a touch
      // at (200, 500) reaches Unity as (200, 404). The copy from obtain leaves the original event
      // unchanged.
      mSurfaceView.getLocationInWindow(mLocation);
      MotionEvent translation = MotionEvent.obtain(event);
      translation.offsetLocation(-mLocation[0], -mLocation[1]);
      mUnityPlayer.injectEvent(translation);
    }

    return true;
  }

  public void onUnityPlayerUnloaded() {
    // When Unity unloads, the task goes to the background instead of the Activity finishing.
    moveTaskToBack(true);
  }

  public void onUnityPlayerQuitted() {
  }

  protected void onDestroy() {
    // Tears down the player, unbinds only if binding succeeded, and clears the static picker
    // delegate so it no longer references this Activity.
    if (mUnityPlayer != null) {
      mUnityPlayer.destroy();
    }

    if (mServiceConnection != null && mBindSuccess) {
      getApplicationContext().unbindService(mServiceConnection);
    }

    MediaSelectActivity.setDelegate(null);
    EventSend.event("exit_wallpaper_preview");
    super.onDestroy();
  }

  protected void onPause() {
    super.onPause();
    // Each pause and resume marks the dynamic preview as the last one used again.
    setLastPreviewDynamic(true);
    if (mUnityPlayer != null) {
      mUnityPlayer.pause();
    }
  }

  protected void onResume() {
    super.onResume();
    setLastPreviewDynamic(true);
    if (mUnityPlayer != null) {
      mUnityPlayer.resume();
    }

    // Resolves a pending subscription once; if the service is not connected yet, the flag stays
    // set and the check waits for a later resume.
    if (mOpenSubscribe && mTempWallpaper != null && commandInterface != null) {
      mOpenSubscribe = false;
      if (tempSubscribeCallback != null) {
        tempSubscribeCallback.onResult(null, mPreviewInfoLayout.isVip(commandInterface));
      }
    }
  }

  public void onLowMemory() {
    super.onLowMemory();
    if (mUnityPlayer != null) {
      mUnityPlayer.lowMemory();
    }

  }

  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // 15 is TRIM_MEMORY_RUNNING_CRITICAL; other trim levels are not forwarded to the player.
    if (level == 15 && mUnityPlayer != null) {
      mUnityPlayer.lowMemory();
    }

  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mUnityPlayer != null) {
      mUnityPlayer.configurationChanged(newConfig);
    }
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (mUnityPlayer != null) {
      mUnityPlayer.windowFocusChanged(hasFocus);
    }
  }
}
