// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code. The stand-in's ad placer places no ads, so its settings have no members.
package com.applovin.mediation.nativeAds.adPlacer;

public class MaxAdPlacerSettings {
}
