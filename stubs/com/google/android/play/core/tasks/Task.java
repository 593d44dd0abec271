// Stand-in for Play In-App Review (com.google.android.play:core), which no registry here serves.
// Not Google's code.
// The result of a Play Core call; the stand-in's tasks are always complete, and each listener
// added runs later on the main looper.
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {

    public abstract boolean isSuccessful();

    public abstract ResultT getResult();

    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);
}
