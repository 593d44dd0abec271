// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), which no registry here serves.
// Not AppLovin's code. Loads and shows never fail here, so no MaxError is ever made.
package com.applovin.mediation;

public interface MaxError {
}
