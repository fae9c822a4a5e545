/*
 * A blocking queue of request states for the worker threads. States are grouped by request
 * priority in a reverse-sorted map, so firstEntry holds the highest priority, and each group is a
 * FIFO deque. put adds a state and wakes waiters. take returns the head of the top group or waits,
 * rechecking after each wake whether the pool still wants the worker.
 */
package org.dorvitor.scheduler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The queued request states, taken highest priority first and in arrival order within one priority.
 */
class PriorityRequestTable
{
	/**
	 * E.g. with priorities 5, 0 and -2 queued, reverseOrder makes 5 the first key.
	 */
	private final TreeMap<Integer, ArrayDeque<RequestState>> mQueues = new TreeMap<Integer, ArrayDeque<RequestState>>(Collections.reverseOrder());

	synchronized void put(RequestState aState)
	{
		mQueues.computeIfAbsent(aState.getRequest().getPriority(), p -> new ArrayDeque<RequestState>()).add(aState);
		notifyAll();
	}

	/**
	 * Blocks until a state is queued and takes it.
	 * @return the state, or null once the pool no longer wants aWorker
	 */
	synchronized RequestState take(WorkerThread aWorker)
	{
		while (aWorker.isWanted())
		{
			Map.Entry<Integer, ArrayDeque<RequestState>> first = mQueues.firstEntry();
			if (first != null)
			{
				RequestState state = first.getValue().poll();
				if (first.getValue().isEmpty())
				{
					// An emptied group is removed so firstEntry never yields an empty deque.
					mQueues.remove(first.getKey());
				}
				return state;
			}
			try
			{
				// put and interrupt both call notifyAll, so a waiting worker wakes on new work or
				// on a pool change and loops to recheck isWanted.
				wait();
			}
			catch (InterruptedException e)
			{
				// The worker only looks at its pool again
			}
		}
		return null;
	}

	/**
	 * Wakes the waiting workers so that they look at the pool again.
	 */
	synchronized void interrupt()
	{
		notifyAll();
	}

	synchronized RequestState[] dump()
	{
		List<RequestState> states = new ArrayList<RequestState>();
		for (ArrayDeque<RequestState> queue : mQueues.values())
		{
			states.addAll(queue);
		}
		return states.toArray(new RequestState[states.size()]);
	}

	/**
	 * Removes the states under aRoot.
	 * @return the removed states
	 */
	synchronized List<RequestState> clear(RootState aRoot)
	{
		List<RequestState> result = new ArrayList<RequestState>();
		for (Iterator<ArrayDeque<RequestState>> queues = mQueues.values().iterator(); queues.hasNext();)
		{
			ArrayDeque<RequestState> queue = queues.next();
			for (Iterator<RequestState> states = queue.iterator(); states.hasNext();)
			{
				RequestState state = states.next();
				if (state.getRoot() == aRoot)
				{
					result.add(state);
					states.remove();
				}
			}
			if (queue.isEmpty())
			{
				queues.remove();
			}
		}
		return result;
	}
}
