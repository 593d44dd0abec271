package motivation.reflectly.real4dwallpaper.db.func;

/**
 * Non-blocking lock of one DAO. obtain() takes it if it is free and says whether it did; finish()
 * gives it back. Waiting for it is left to the caller (BaseDao.requestResourceAndWait).
 */
public class ResourceLock {

    private boolean mLocked;

    public synchronized boolean obtain() {
        if (mLocked) {
            return false;
        }
        mLocked = true;
        return true;
    }

    public synchronized void finish() {
        mLocked = false;
    }
}
