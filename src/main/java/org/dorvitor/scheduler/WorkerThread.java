/*
 * Loops taking the next state from the scheduler's request table and processing it, and ends when
 * take returns null because the pool no longer wants this worker.
 */
package org.dorvitor.scheduler;

/**
 * Takes request states from the table and processes them until the pool wants fewer threads.
 */
public class WorkerThread extends Thread
{
	private final WorkerThreadPool mPool;
	private final Scheduler mScheduler;
	private volatile RequestState mRequestState;

	WorkerThread(ThreadGroup aGroup, String aName, WorkerThreadPool aPool, Scheduler aScheduler)
	{
		super(aGroup, aName);
		mPool = aPool;
		mScheduler = aScheduler;
	}

	boolean isWanted()
	{
		return mPool.isWanted(this);
	}

	/**
	 * @return true while the thread runs a request
	 */
	boolean isActive()
	{
		// mRequestState is volatile so the pool's thread sees it when it looks for busy workers to
		// stop.
		return mRequestState != null;
	}

	public void run()
	{
		boolean wanted = true;
		while (wanted)
		{
			try
			{
				mRequestState = mScheduler.getRequestTable().take(this);
				wanted = mRequestState != null;
				if (wanted)
				{
					mRequestState.processRequest();
				}
			}
			catch (ThreadDeath e)
			{
				// A kill stopped this thread in a request: it goes on serving
			}
			finally
			{
				mRequestState = null;
			}
		}
	}
}
