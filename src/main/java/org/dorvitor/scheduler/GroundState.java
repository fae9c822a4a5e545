/*
 * Tracks the root request states that are alive; every method locks the instance, and getRoots
 * returns a copy that callers can iterate while roots come and go.
 */
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the live root request states.
 */
class GroundState
{
	private final List<RootState> mRoots = new ArrayList<RootState>();

	synchronized void declareSubrequestIssue(RequestState aRoot)
	{
		// The cast requires every state declared here to be a RootState.
		mRoots.add((RootState)aRoot);
	}

	synchronized void declareSubrequestComplete(RequestState aRoot)
	{
		mRoots.remove(aRoot);
	}

	synchronized int countRootRequests()
	{
		return mRoots.size();
	}

	synchronized List<RootState> getRoots()
	{
		return new ArrayList<RootState>(mRoots);
	}
}
