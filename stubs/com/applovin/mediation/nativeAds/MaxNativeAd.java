// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code. The stand-in's native ads carry no assets, so this type has no members.
package com.applovin.mediation.nativeAds;

public class MaxNativeAd {
}
