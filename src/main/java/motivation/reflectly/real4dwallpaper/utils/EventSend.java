/*
 * Logs named analytics events to Firebase Analytics, getting the Firebase instance through
 * Real4dApplication.current() on each call. The one-argument event also forwards the name to
 * Tenjin, but only after startTenjinSDK has set the shared static tenjinSDK field. The message and
 * map forms send to Firebase only, and they catch and print any exception instead of throwing it.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tenjin.android.TenjinSDK;

import java.util.HashMap;
import java.util.Map;

import motivation.reflectly.real4dwallpaper.base.Real4dApplication;

public class EventSend {


    public static void event(String event){
        Bundle bundle = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Real4dApplication.current());
        firebaseAnalytics.logEvent(event, bundle);
        // tenjinSDK stays null until startTenjinSDK runs, so events logged earlier reach Firebase
        // only.
        if (tenjinSDK != null){
            tenjinSDK.eventWithName(event);
        }
    }

    public static void event(String event, String msg){
        try {
            Map<String, String> map = new HashMap<>();
            map.put("errorMsg", msg);
            Bundle bundle = new Bundle();
            // The message travels under the bundle key "msg".
            bundle.putString("msg", msg);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Real4dApplication.current());
            firebaseAnalytics.logEvent(event, bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void event(String event, Map<String,String> params){
        try{
            Bundle bundle = new Bundle();
            // A null map logs the event with an empty bundle.
            if (params != null){
                for (String key : params.keySet()) {
                    String s = params.get(key);
                    // Any value of 255 characters or more is cut to its first 254, so a
                    // 300-character value becomes 254 long. The caller's own map is changed in
                    // place.
                    if (s!= null && s.length()>=255){
                        params.put(key, s.substring(0, 254));
                    }
                }
                for (String key : params.keySet()) {
                    bundle.putString(key, params.get(key));
                }
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(Real4dApplication.current());
            firebaseAnalytics.logEvent(event, bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared by startTenjinSDK, which sets it, and event(String), which reads it.
     */
    static TenjinSDK tenjinSDK;
    public static void startTenjinSDK(Context context){
        tenjinSDK =  TenjinSDK.getInstance(context, "YOUR_TENJIN_API_KEY");
        tenjinSDK.setAppStore(TenjinSDK.AppStoreType.googleplay);
        tenjinSDK.connect();
    }
}
