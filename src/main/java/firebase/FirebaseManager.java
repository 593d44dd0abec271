/*
 * Starts Firebase, fetches Remote Config and keeps a generated email/password Firebase account
 * signed in. updateRemoteConfig starts one fetch at once, then calls login, whose callback starts
 * a second fetch whether login worked or not. Each successful fetch copies "guide_type" into
 * UserData, sets the "isFirebaseFetchConfig" flag in AppPreference and posts
 * RemoteConfigUpdateEvent on the default EventBus. The account's email, password and last-login
 * time live in the private "firebaseConfig" preferences. Those preferences are opened when the
 * class loads, so Real4dApplication.current() must already return the application before any
 * member here is used.
 */
package firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.orhanobut.logger.Logger;

import java.util.UUID;

import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;

import org.greenrobot.eventbus.EventBus;

public class FirebaseManager {

    /**
     * Carries no data; subscribers only learn that fresh config values were activated and UserData
     * was updated.
     */
    public static class RemoteConfigUpdateEvent {

    }

    /**
     * Holds the generated login credentials and last-login time that login() reads and writes.
     */
    private static SharedPreferences preferences;
    static {
        preferences = Real4dApplication.current().getSharedPreferences("firebaseConfig", Context.MODE_PRIVATE);
    }
    /**
     * Any failure during initialisation is printed and swallowed, so callers get no signal that
     * Firebase failed to start.
     */
    public static void init(Context context) {
        try {
            FirebaseApp.initializeApp(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Becomes true after the first successful fetch; nothing in this class sets it back to false.
     */
    public static boolean isFetched() {
        return AppPreference.booleanValue("isFirebaseFetchConfig", false);
    }

    public static void updateRemoteConfig() {
        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // A ten second minimum interval means a fetch within ten seconds of the previous one
            // may be answered from the cached values instead of the server.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(10)
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        Logger.d("update remote config " + task.getResult());
                        // A missing key yields the library default of 0; the long is narrowed to
                        // int, so values beyond int range lose their high bits.
                        UserData.share().setABTestGuide((int)mFirebaseRemoteConfig.getLong("guide_type"));
                        AppPreference.putBoolean("isFirebaseFetchConfig", true);
                        EventBus.getDefault().post(new RemoteConfigUpdateEvent());
                    } else {
                        Logger.e("update remote config " + task.getException());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The error and result are ignored: the second fetch below runs after login succeeds,
        // fails or is skipped as recent.
        login(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Exception error, Boolean result) {
                try {
                    FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(10)
                            .build();
                    mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
                    mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                Logger.d("login update remote config " + task.getResult());
                                UserData.share().setABTestGuide((int)mFirebaseRemoteConfig.getLong("guide_type"));
                                AppPreference.putBoolean("isFirebaseFetchConfig", true);
                                EventBus.getDefault().post(new RemoteConfigUpdateEvent());
                            } else {
                                Logger.e("login update remote config " + task.getException());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Picks one of three paths: register a new random account when there is no signed-in user or
     * no stored email, sign in again with stored credentials when the last login is five or more
     * days old, or report success at once. The callback may be null.
     */
    private static void login(final ResultCallback<Boolean> callback) {

        if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                TextUtils.isEmpty(preferences.getString("firebase_email", null))) {

            // Both values are random UUIDs, so each registration makes a new account that only
            // these stored preferences can sign back into.
            final String email = UUID.randomUUID().toString() + "@users.example";
            final String pwd = UUID.randomUUID().toString();
            try {
                FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, pwd).
                        addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // The credentials are saved only after Firebase accepts the
                                    // account, and apply() writes them asynchronously.
                                    preferences.edit().putLong("firebase_last_login", System.currentTimeMillis())
                                            .putString("firebase_email", email)
                                            .putString("firebase_pwd", pwd).apply();
                                    if (callback != null)
                                        callback.onResult(null, true);
                                } else {
                                    Logger.e("register fail " + task.getException());
                                    if (callback != null)
                                        callback.onResult(new Exception("create user fail"), false);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // A missing timestamp reads as 0, so the elapsed time is huge and the sign-in branch
            // below is taken.
            long lastLogin = preferences.getLong("firebase_last_login", 0l);

            // sign in again once five days have passed since the last login
            if (System.currentTimeMillis() - lastLogin >= 86400000 * 5) {
                final String email = preferences.getString("firebase_email", null);
                final String pwd = preferences.getString("firebase_pwd", null);
                try {
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pwd).
                            addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Only a successful sign-in moves the timestamp forward,
                                        // so after a failure the next call tries to sign in again.
                                        preferences.edit().putLong("firebase_last_login", System.currentTimeMillis()).apply();
                                        if (callback != null)
                                            callback.onResult(null, true);
                                    } else {
                                        if (callback != null)
                                            callback.onResult(new Exception("create user fail " + task.getException().getLocalizedMessage()), false);
                                    }

                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Within five days of the last login no network call is made and success is
                // reported straight away.
                if (callback != null)
                    callback.onResult(null, true);
            }
        }
    }

    /**
     * A null error with a true result means success; failures pass an Exception and false.
     */
    public interface ResultCallback<T> {
        void onResult(Exception error, T result);
    }
}
