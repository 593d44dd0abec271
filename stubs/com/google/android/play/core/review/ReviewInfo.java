// Stand-in for Play In-App Review (com.google.android.play:core), which no registry here serves.
// Not Google's code.
// A review request; the stand-in's carries nothing.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
