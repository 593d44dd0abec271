// Stand-in for the AdMob SDK (play-services-ads), which no registry here serves. Not Google's code:
// there are no mediation adapters to report on, so this type has no members.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
