// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code. One instance per process; its targeting data only keeps the keywords set.
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinTargetingData targetingData = new AppLovinTargetingData() {
        private List<String> keywords = new ArrayList<>();

        @Override
        public void setKeywords(List<String> keywords) {
            this.keywords = keywords;
        }
    };

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinTargetingData getTargetingData() {
        return targetingData;
    }
}
