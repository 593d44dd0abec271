/*
 * Unit of work run by a queue: perform() does the work, and finish() reports the task's tag to its
 * owning queue, which is held through a weak reference.
 */
package motivation.reflectly.real4dwallpaper.db.func;

import java.lang.ref.WeakReference;

public abstract class Task {

    String mTag;
    WeakReference<TaskQueue> mQueue;

    public abstract boolean perform();
    public final void finish() {
        // Does nothing until both tag and queue are set, or once the queue has been collected.
        if (mQueue != null && mTag != null) {
            TaskQueue taskQueue = mQueue.get();
            if (taskQueue != null) {
                taskQueue.finish(mTag);
            }
        }
    }

	public String getTag() {
		return null;
	}
}
