/*
 * Serializes endpoints that are not thread safe. Each such endpoint has a list, in arrival order,
 * holding first the state running it and then the states waiting behind it. lock appends and
 * reports whether the caller came first. unlock drops the entry and returns the waiting states,
 * which RequestState puts back on the request table. clear removes one root's waiting states, and
 * dump copies the table for inspection.
 */
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.request.IEndpoint;
import org.dorvitor.util.MultiMap;

/**
 * For each endpoint that is not thread safe and is running, the state that holds it followed by
 * the states waiting for it.
 */
class LockedEndpointTable
{
	private final Map<IEndpoint, List<RequestState>> mLocks = new LinkedHashMap<IEndpoint, List<RequestState>>();

	/**
	 * @return true if aState now holds aEndpoint, false if it waits for it
	 */
	synchronized boolean lock(IEndpoint aEndpoint, RequestState aState)
	{
		List<RequestState> states = mLocks.computeIfAbsent(aEndpoint, e -> new ArrayList<RequestState>());
		states.add(aState);
		// E.g. the first state on an idle endpoint makes a list of size 1 and runs; a second makes
		// it size 2 and waits.
		return states.size() == 1;
	}

	/**
	 * Frees aEndpoint.
	 * @return the states that were waiting for it
	 */
	synchronized List<RequestState> unlock(IEndpoint aEndpoint)
	{
		List<RequestState> states = mLocks.remove(aEndpoint);
		// Requeued states call lock again from scratch: the first recreates the entry and runs,
		// and the rest wait again. An endpoint that was never locked gives an empty list.
		return states == null ? Collections.<RequestState>emptyList() : states.subList(1, states.size());
	}

	synchronized MultiMap dump()
	{
		MultiMap result = new MultiMap();
		for (Map.Entry<IEndpoint, List<RequestState>> entry : mLocks.entrySet())
		{
			for (RequestState state : entry.getValue())
			{
				result.put(entry.getKey(), state);
			}
		}
		return result;
	}

	/**
	 * Removes the waiting states under aRoot.
	 * @return the removed states
	 */
	synchronized List<RequestState> clear(RootState aRoot)
	{
		List<RequestState> result = new ArrayList<RequestState>();
		for (List<RequestState> states : mLocks.values())
		{
			// The first state holds the endpoint and is not waiting
			for (Iterator<RequestState> waiting = states.listIterator(1); waiting.hasNext();)
			{
				RequestState state = waiting.next();
				if (state.getRoot() == aRoot)
				{
					result.add(state);
					waiting.remove();
				}
			}
		}
		return result;
	}
}
