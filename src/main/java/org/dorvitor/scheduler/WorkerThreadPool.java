/*
 * Owns the worker threads and how many should run. start and setCount spawn threads up to the
 * wanted count. Shrinking is lazy: each worker asks isWanted inside take, and a surplus worker
 * removes itself. stop marks the pool stopped, stops busy workers on a forced stop, wakes idle
 * ones through the request table and joins them all.
 */
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The worker threads, in a thread group of the pool's name.
 */
class WorkerThreadPool
{
	private final ThreadGroup mGroup;
	private final Scheduler mScheduler;
	private final List<WorkerThread> mThreads = new ArrayList<WorkerThread>();
	private int mCount;
	private boolean mRunning;
	private int mThreadNumber;

	WorkerThreadPool(String aName, int aCount, ThreadGroup aParent, Scheduler aScheduler)
	{
		mGroup = new ThreadGroup(aParent, aName);
		mCount = aCount;
		mScheduler = aScheduler;
	}

	synchronized void start()
	{
		mRunning = true;
		grow();
	}

	/**
	 * A running pool grows at once; surplus threads end when they next wake.
	 */
	synchronized void setCount(int aCount)
	{
		mCount = aCount;
		if (mRunning)
		{
			grow();
		}
	}

	private void grow()
	{
		while (mThreads.size() < mCount)
		{
			// Numbers keep counting across growths, so a pool named w names its threads w-1, w-2
			// and so on without reuse.
			WorkerThread thread = new WorkerThread(mGroup, mGroup.getName() + "-" + ++mThreadNumber, this, mScheduler);
			mThreads.add(thread);
			thread.start();
		}
	}

	/**
	 * A worker that is not wanted leaves the pool at once.
	 */
	synchronized boolean isWanted(WorkerThread aThread)
	{
		// E.g. with the count lowered from 4 to 2, the first two workers to ask see sizes 4 and 3
		// and leave; the next sees 2 and stays.
		boolean wanted = mRunning && mThreads.size() <= mCount;
		if (!wanted)
		{
			mThreads.remove(aThread);
		}
		return wanted;
	}

	/**
	 * Returns once every worker has ended. A forced stop stops the busy workers too.
	 */
	void stop(boolean aForce)
	{
		List<WorkerThread> threads;
		synchronized (this)
		{
			mRunning = false;
			// The list is copied under the lock because workers remove themselves while stop joins
			// them.
			threads = new ArrayList<WorkerThread>(mThreads);
		}
		if (aForce)
		{
			for (WorkerThread thread : getActiveThreads())
			{
				thread.stop();
			}
		}
		mScheduler.getRequestTable().interrupt();
		for (WorkerThread thread : threads)
		{
			while (thread.isAlive())
			{
				try
				{
					thread.join();
				}
				catch (InterruptedException e)
				{
					// The pool must have ended before stop returns
				}
			}
		}
	}

	synchronized int threadCount()
	{
		return mThreads.size();
	}

	synchronized List<WorkerThread> getActiveThreads()
	{
		List<WorkerThread> result = new ArrayList<WorkerThread>();
		for (WorkerThread thread : mThreads)
		{
			if (thread.isActive())
			{
				result.add(thread);
			}
		}
		return result;
	}
}
