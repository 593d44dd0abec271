// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code.
package com.applovin.sdk;

import java.util.List;

public interface AppLovinTargetingData {
    void setKeywords(List<String> keywords);
}
