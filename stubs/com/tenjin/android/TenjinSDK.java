// Stand-in for the Tenjin SDK (com.tenjin:android-sdk), which no registry here serves. Not
// Tenjin's code: one instance per API key; there is nowhere to report to, so connect and events
// do nothing.
package com.tenjin.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TenjinSDK {
    private static final Map<String, TenjinSDK> instances = new HashMap<>();

    private AppStoreType appStore;

    private TenjinSDK() {
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK sdk = instances.get(apiKey);
        if (sdk == null) {
            sdk = new TenjinSDK();
            instances.put(apiKey, sdk);
        }
        return sdk;
    }

    public void setAppStore(AppStoreType appStore) {
        this.appStore = appStore;
    }

    public void connect() {
    }

    public void eventWithName(String name) {
    }

    public enum AppStoreType {
        googleplay
    }
}
