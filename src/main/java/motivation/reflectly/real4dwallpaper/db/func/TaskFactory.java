/*
 * Per DAO class, keeps one cached DAO instance and one background TaskQueue, both keyed by the
 * class name. withClass() returns a DaoTask. Its async() enqueues a task whose result is posted to
 * the main thread, and its sync() enqueues a task and blocks the caller until that task signals
 * completion. Both task kinds hold the DAO's resource lock while they run. Both check
 * checkDbChanged() before calling onExecute, and call onDbChanged instead when it reports true.
 */
package motivation.reflectly.real4dwallpaper.db.func;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

public class TaskFactory {

	private static ConcurrentHashMap<String, BaseDao> sDaoMaps = new ConcurrentHashMap<String, BaseDao>(10);
	private static ConcurrentHashMap<String, TaskQueue> sDaoQueues = new ConcurrentHashMap<String, TaskQueue>(10);
	
	public static <DAO extends BaseDao> DaoTask<DAO> withClass(Class<DAO> dao) {
		DaoTask<DAO> daoTask = new DaoTask<DAO>();
		daoTask.mDbClass = dao;
		return daoTask;
	}

	public static class DaoTask<DAO extends BaseDao> {
		private Class<DAO> mDbClass;
		
		public <Result> void async(final AsyncTask<DAO, Result> task) {
			task.mDao = getDaoFromClass(mDbClass);
			final TaskQueue taskQueue = getTaskQueue(mDbClass);
			taskQueue.addTask(task);
			
		}
		
		public <Param, Result> DbResult<Result> sync(Param param, final SyncTask<DAO, Result> task) {
			task.mDao = getDaoFromClass(mDbClass);
			final TaskQueue taskQueue = getTaskQueue(mDbClass);
			taskQueue.addTask(task);
			synchronized (task) {
				try {
					// After an interrupt, the interrupt status is restored and a result carrying
					// the InterruptedException is returned.
					while (!task.mIsFinish) {
						task.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					DbResult<Result> interrupted = new DbResult<Result>();
					interrupted.mThrowable = e;
					return interrupted;
				}
			}
			return task.mWrapResult;
			
		}
		
		/**
		 * Synchronized so that concurrent callers for the same DAO class share one queue and never
		 * create two.
		 */
		private static synchronized TaskQueue getTaskQueue(Class<? extends BaseDao> dbClass) {
			TaskQueue taskQueue = sDaoQueues.get(dbClass.getName());
			if (taskQueue == null) {
				taskQueue = TaskQueue.createBackgroundQueue();
				sDaoQueues.put(dbClass.getName(), taskQueue);
			}
			return taskQueue;
		}

		@SuppressWarnings("unchecked")
		private static synchronized <T extends BaseDao> T getDaoFromClass(Class<? extends BaseDao> dbClass) {
			BaseDao baseDao = sDaoMaps.get(dbClass.getName());
			// A new instance is built when none is cached or when the cached one reports that its
			// database has changed; it then replaces the cached entry.
			boolean open = baseDao == null ? true : baseDao.checkDbChanged();
			
			if (open) {
				try {
					Constructor<? extends BaseDao> declaredConstructor = dbClass.getDeclaredConstructor();
					declaredConstructor.setAccessible(true);
					baseDao = declaredConstructor.newInstance();
					// The instance is cached only after open() succeeds. Exceptions from creating or
					// opening it are rethrown to the caller.
					baseDao.open();
					sDaoMaps.put(dbClass.getName(), baseDao);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return (T) baseDao;
		}
		
	}
	

	/**
	 * Runs on the queue's thread, then posts itself to the main looper so that run() delivers
	 * onResult there.
	 */
	public static abstract class AsyncTask<DAO extends BaseDao, Result> extends Task implements DbTask<DAO, Result>, Runnable {
		private DAO mDao;
		private Result mResult;
		private Throwable mError;
		// 发送结果到主线程
		private Handler mHandler = new Handler(Looper.getMainLooper());
	
		public void run() {
			onResult(mResult, mError);
		}
	
		@Override
		public boolean perform() {
			 try {
				 // 获取一把锁
				 mDao.requestResourceAndWait();
				
				 // 检查数据库是否发生了变化
				 boolean dbChanged = mDao.checkDbChanged();
				 
				 if (dbChanged) {
					// 数据库版本变化，直接丢弃操作
					mResult = onDbChanged(mDao);
					// The result from onDbChanged is delivered together with this error.
					mError = new Throwable("db changed");
				 } else {
					 mResult = onExecute(mDao);
				 }
				
			 } catch (Exception e) {
				mError = e;
				e.printStackTrace();
			 }
			// 操作结束,释放锁
			mDao.finish();
			 // 任务执行结束
	        finish();
			mHandler.post(this);
			return false;
		}
		@Override
		public Result onDbChanged(DAO dao) {
			return null;
		}
	}

	
	
	/**
	 * Result is handed back to the thread blocked in DaoTask.sync rather than through a callback,
	 * so onResult is a final no-op.
	 */
	public static abstract class SyncTask<DAO extends BaseDao, Result> extends Task implements DbTask<DAO, Result> {
		private DAO mDao;
		private DbResult<Result> mWrapResult;
	
		private boolean mIsFinish = false;
	
		@Override
		public boolean perform() {
			 // 获取一把锁
			mDao.requestResourceAndWait();
			
			mWrapResult = run();	
				
			// 操作结束,释放锁
			mDao.finish();
			
			// Set before notifyAll so that the waiting caller's loop sees completion and returns
			// mWrapResult.
			mIsFinish =true;
			
			synchronized (this) {
				this.notifyAll();
			}
			
			// 任务执行结束
	        finish();
			
			return false;
		}

		@Override
		public Result onDbChanged(DAO dao) {
			return null;
		}

		/**
		 * Wraps either onExecute's value or onDbChanged's value and error, or a caught exception,
		 * in one DbResult.
		 */
		private DbResult<Result> run() {
			 DbResult<Result> result = new DbResult<Result>();
			 try {
				 // 检查数据库是否发生了变化
				 boolean dbChanged = mDao.checkDbChanged();
				 if (dbChanged) {
					// 数据库版本变化，直接丢弃操作
					result.mResult = onDbChanged(mDao);
					result.mThrowable = new Throwable("db is Changed!! ");
				 } else {
					 result.mResult = onExecute(mDao);
				 }
			 } catch (Exception e) {
				result.mThrowable = e;
				e.printStackTrace();
			 }
			 return result;
		}
		
	 	final public void onResult(Result result, Throwable throwable) {
		}
	}
	

	/**
	 * Holds a task's value or the throwable that replaced it; either can be null.
	 */
	public static class DbResult<T> {
		private T mResult;
		private Throwable mThrowable;
		
		public T getResult() {
			return mResult;
		}
		
		public Throwable getThrowable() {
			return mThrowable;
		}
	}
	
	
	public interface DbTask<DAO extends BaseDao, Result> {
		Result onExecute(DAO dao);
		Result onDbChanged(DAO dao);
		void onResult(Result result, Throwable throwable);
	}
}
