/*
 * Serves a binder interface that lets clients query a few values and send ad commands to this
 * process. Each client registers an IAppCommandCallback under a command name. When the matching ad
 * is dismissed, that callback gets the reward flag as "true" or "false" and is then removed. So
 * each registration receives at most one result. Every stub returned by onBind shares the
 * service's single callbackMap. Ad work is posted to the main looper, while setAdMessage runs on
 * the calling binder thread.
 */
package motivation.reflectly.real4dwallpaper.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.HashMap;

import motivation.reflectly.real4dwallpaper.ad.BaseCacheAd;
import motivation.reflectly.real4dwallpaper.ad.TTADSettings;
import motivation.reflectly.real4dwallpaper.aidl.IAppCommandCallback;
import motivation.reflectly.real4dwallpaper.aidl.IAppCommandInterface;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;
import motivation.reflectly.real4dwallpaper.purchase.BusinessPayment;

public class CommandService extends Service {
    /**
     * Keyed by command name, holding one callback per name; a later registerCallback for the same
     * name replaces the earlier one. Every access locks the map itself, because binder threads and
     * main-thread ad callbacks both reach it.
     */
    private HashMap<String, IAppCommandCallback> callbackMap = new HashMap<>();

    /**
     * Only the key "isVip" is answered, from BusinessPayment's purchase check; any other key, null
     * included, gives false.
     */
    public boolean getBoolean(String key) {
        if (TextUtils.equals(key, "isVip")) {
            return BusinessPayment.isPurchaseValid();
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new stub, but every stub calls back into this service instance and its
        // one callbackMap.
        return new IAppCommandImpl();
    }

    /**
     * Returns 0 for every key.
     */
    public int getInt(String key) {
        return 0;
    }

    private class IAppCommandImpl extends IAppCommandInterface.Stub {
        @Override
        public int getInt(String key) throws RemoteException {
            return CommandService.this.getInt(key);
        }

        @Override
        public String getString(String key) throws RemoteException {
            // No string keys are served, so every call gets null.
            return null;
        }

        @Override
        public boolean getBoolean(String key) throws RemoteException {
            return CommandService.this.getBoolean(key);
        }

        @Override
        public void appReceiveCommand(final String command, final String args) throws RemoteException {
            // Showing an ad needs the top activity and the main thread, so the work is posted to
            // the main looper and this binder call returns before the ad appears.
            if (TextUtils.equals("showRewardVideo", command)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TTADSettings.getAd().showRewardVideo(ActivityManager.getManager().getTopActivity(), new BaseCacheAd.OnAdCallback() {
                            @Override
                            public void onShow() {
                            }

                            @Override
                            public void onDismiss(boolean hsReward, String errorMsg) {
                                // The callback is looked up at dismissal, not when the command
                                // arrives, so a client may register after sending the command. The
                                // remote call is made outside the lock, and the entry is then
                                // removed. For example, a rewarded dismissal sends
                                // onCallback("showRewardVideo", "true"). With no callback
                                // registered, the map is left unchanged.
                                IAppCommandCallback callback;
                                synchronized (callbackMap) {
                                    callback = callbackMap.get("showRewardVideo");
                                }
                                if (callback != null) {
                                    try {
                                        callback.onCallback(command, String.valueOf(hsReward));
                                    } catch (RemoteException e) {
                                        // A dead or failing client is only logged; its entry is
                                        // still removed below.
                                        e.printStackTrace();
                                    }

                                    synchronized (callbackMap) {
                                        callbackMap.remove("showRewardVideo");
                                    }
                                }
                            }
                        });
                    }
                });
            } else if (TextUtils.equals("showInterstitial", command)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        BaseCacheAd.OnAdCallback adCallback = new BaseCacheAd.OnAdCallback() {
                            @Override
                            public void onShow() {

                            }

                            @Override
                            public void onDismiss(boolean hsReward, String errorMsg) {
                                // Same one-shot reporting as the reward path, under the key
                                // "showInterstitial".
                                IAppCommandCallback callback;
                                synchronized (callbackMap) {
                                    callback = callbackMap.get("showInterstitial");
                                }
                                if (callback != null) {
                                    try {
                                        callback.onCallback(command, String.valueOf(hsReward));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }

                                    synchronized (callbackMap) {
                                        callbackMap.remove("showInterstitial");
                                    }
                                }
                            }
                        };
                        // Args of exactly "onlyCache=true" show an interstitial only if one is
                        // already cached. Any other args, null included, call showInterstitialAd
                        // on the top activity with the numeric arguments shown.
                        if (TextUtils.equals("onlyCache=true", args)) {
                            TTADSettings.getAd().showInterstitialAdIfHasCache(adCallback);
                        } else {
                            TTADSettings.getAd().showInterstitialAd(ActivityManager.getManager().getTopActivity(), 5000, 0, adCallback);
                        }
                    }
                });
            } else if(TextUtils.equals("setAdMessage", command)) {
                // Unlike the ad commands, this runs directly on the binder thread; any
                // unrecognized command falls through and is ignored.
                ActivityManager.getManager().setAdMessage(args);
            }
        }

        @Override
        public void registerCallback(String command, IAppCommandCallback callback) throws RemoteException {
            synchronized (callbackMap) {
                callbackMap.put(command, callback);
            }
        }

        @Override
        public void unregisterCallback(String command, IAppCommandCallback callback) throws RemoteException {
            synchronized (callbackMap) {
                // Removes by command name alone; the callback passed in is never compared.
                callbackMap.remove(command);
            }
        }
    }
}
