// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code. The app only needs to know that a reward was earned, so this type has no
// members.
package com.applovin.mediation;

public interface MaxReward {
}
