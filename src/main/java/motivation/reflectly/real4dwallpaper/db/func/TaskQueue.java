package motivation.reflectly.real4dwallpaper.db.func;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks one after another, in the order they were added, on a background thread of its own.
 * A task is current from the moment perform() is called until it reports itself done through
 * Task.finish() (which calls finish(tag) here) or until perform() returns true; only then does the
 * next task start.
 */
public class TaskQueue {

    private static final AtomicInteger sQueueCount = new AtomicInteger();

    private final ExecutorService mExecutor;
    private final LinkedList<Task> mTasks = new LinkedList<>();
    private Task mCurrent;
    private int mNextTag;

    private TaskQueue(ExecutorService executor) {
        mExecutor = executor;
    }

    public static TaskQueue createBackgroundQueue() {
        final String name = "TaskQueue-" + sQueueCount.incrementAndGet();
        return new TaskQueue(Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                // The queue must not keep the process alive on its own.
                thread.setDaemon(true);
                return thread;
            }
        }));
    }

    /**
     * Gives the task its tag (its own getTag() when it has one, else a number unique in this
     * queue) and a reference back to this queue, then queues it.
     */
    public synchronized void addTask(Task task) {
        String tag = task.getTag();
        task.mTag = tag != null ? tag : String.valueOf(mNextTag++);
        task.mQueue = new WeakReference<>(this);
        mTasks.add(task);
        scheduleNext();
    }

    /**
     * Ends the current task when the tag is its tag, and starts the next one.
     */
    public synchronized void finish(String tag) {
        if (mCurrent != null && mCurrent.mTag.equals(tag)) {
            mCurrent = null;
            scheduleNext();
        }
    }

    private void scheduleNext() {
        if (mCurrent != null || mTasks.isEmpty()) {
            return;
        }
        final Task task = mTasks.removeFirst();
        mCurrent = task;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    done = task.perform();
                } catch (RuntimeException e) {
                    // A task that throws can no longer report itself done; it is ended here so
                    // that the tasks behind it still run.
                    e.printStackTrace();
                    done = true;
                }
                if (done) {
                    finish(task.mTag);
                }
            }
        });
    }
}
