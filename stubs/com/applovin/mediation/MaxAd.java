// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code. The stand-in's ads carry nothing the app reads, so this type has no members.
package com.applovin.mediation;

public interface MaxAd {
}
