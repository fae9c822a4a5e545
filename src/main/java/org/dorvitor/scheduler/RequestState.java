/*
 * Runs one request and carries its answer back. A worker calls processRequest, which resolves the
 * endpoint, takes the endpoint's lock if it is not thread safe, and invokes it with a copy of the
 * request whose requestor is this state. The endpoint's answer, or what it throws, goes through
 * respond, which keeps only the first response. Delivery removes this state from its parent's or
 * the ground state's live list and then passes the response to the original requestor. Running
 * time is measured without paused intervals.
 */
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.request.IEndpoint;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.impl.DorviTorError;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.Utils;

/**
 * The state of one request: its place in the tree, its response and where and how long it runs.
 * It is the requestor of the request its endpoint is given, so the endpoint's answer comes back
 * here and its subrequests find this state as their parent.
 */
public class RequestState implements IRequestState, IRequestor
{
	private final Scheduler mScheduler;
	private final RequestState mParent;
	private final IRequest mRequest;
	/**
	 * States of outstanding subrequests, guarded by locking the list itself rather than this
	 * state.
	 */
	private final List<RequestState> mSubStates = new ArrayList<RequestState>();
	// The first response wins; later ones are dropped
	private IResponse mResponse;
	// Set only while the endpoint runs on a thread
	private volatile Thread mExecutionThread;
	/**
	 * Set once onRequest has returned, whether or not it answered; isResponseless reads it with
	 * mResponse.
	 */
	private volatile boolean mReturned;
	// When the state last started running, and its running time up to then
	private long mTimestamp;
	private long mTimer;
	private boolean mTimerRunning;

	RequestState(RequestState aParent, IRequest aRequest)
	{
		this(aParent.mScheduler, aParent, aRequest);
	}

	RequestState(Scheduler aScheduler, RequestState aParent, IRequest aRequest)
	{
		mScheduler = aScheduler;
		mParent = aParent;
		mRequest = aRequest;
	}

	public RequestState getParent()
	{
		return mParent;
	}

	IRequest getRequest()
	{
		return mRequest;
	}

	RequestState getRoot()
	{
		RequestState root = this;
		while (root.mParent != null)
		{
			root = root.mParent;
		}
		return root;
	}

	void declareSubrequestIssue(RequestState aState)
	{
		synchronized (mSubStates)
		{
			mSubStates.add(aState);
		}
	}

	void declareSubrequestComplete(RequestState aState)
	{
		synchronized (mSubStates)
		{
			mSubStates.remove(aState);
		}
	}

	List<RequestState> getSubStates()
	{
		synchronized (mSubStates)
		{
			return new ArrayList<RequestState>(mSubStates);
		}
	}

	Thread getExecutionThread()
	{
		return mExecutionThread;
	}

	synchronized long getTimestamp()
	{
		return mTimestamp;
	}

	/**
	 * @return true when the endpoint has returned without answering
	 */
	synchronized boolean isResponseless()
	{
		// E.g. an endpoint that keeps the request to answer later from another thread is
		// responseless from its return until that answer arrives.
		return mReturned && mResponse == null;
	}

	synchronized void pauseTimer()
	{
		if (mTimerRunning)
		{
			// E.g. resumed at 1000 ms and paused at 1250 ms with mTimer 40, this leaves mTimer at
			// 290.
			mTimer += mScheduler.getRelativeTime() - mTimestamp;
			mTimerRunning = false;
		}
	}

	synchronized void resumeTimer()
	{
		mTimestamp = mScheduler.getRelativeTime();
		mTimerRunning = true;
	}

	/**
	 * @return the running time in milliseconds, less the time paused in synchronous subrequests
	 */
	synchronized long getTimer()
	{
		return mTimerRunning ? mTimer + mScheduler.getRelativeTime() - mTimestamp : mTimer;
	}

	void processRequest()
	{
		// setExceptionResponse stores a response without delivering it, so such a response reaches
		// the requestor here.
		if (mResponse != null)
		{
			// A response was set before the state was queued
			deliver();
			return;
		}
		IEndpoint endpoint = mRequest.getRequestScope().resolve(mRequest);
		if (endpoint == null)
		{
			respond(Utils.createFormattedException("EX_UNRESOLVED", "MSG_UNRESOLVED", mScheduler.getKernel().getLogger(), mRequest.getIdentifier()), MetaImpl.EXPIRED);
			return;
		}
		// Thread-safe endpoints skip the table, so any number of workers may run them at once.
		LockedEndpointTable locks = endpoint.isThreadSafe() ? null : mScheduler.getLockedEndpoints();
		if (locks != null && !locks.lock(endpoint, this))
		{
			// The endpoint is busy: this state waits in the table and is queued again when it frees
			return;
		}
		// The timer and execution thread are set only once the lock is held, so time spent waiting
		// for the endpoint is not counted.
		resumeTimer();
		mExecutionThread = Thread.currentThread();
		try
		{
			// An answer given during the call or later from another thread arrives in
			// receiveResponse on this state.
			endpoint.onRequest(RequestFactory.cloneWithRequestor(mRequest, this));
		}
		catch (IDorviTorException e)
		{
			respond(e, MetaImpl.EXPIRED);
		}
		catch (Throwable e)
		{
			// Any other throwable, errors included, is wrapped so the requestor gets a response
			// instead of the worker seeing it.
			respond(new DorviTorError(e), MetaImpl.EXPIRED);
		}
		finally
		{
			mExecutionThread = null;
			pauseTimer();
			// After the timer pauses, the endpoint is unlocked and each waiting state is queued to
			// retry processRequest from the start.
			mReturned = true;
			if (locks != null)
			{
				for (RequestState waiting : locks.unlock(endpoint))
				{
					mScheduler.getRequestTable().put(waiting);
				}
			}
		}
	}

	public void receiveResponse(IResponse aResponse)
	{
		// Only the representation and meta are kept; the new response carries this state's request
		// instead.
		respond(aResponse.getRepresentation(), aResponse.getMeta());
	}

	void kill(String aKillExId)
	{
		respond(new DorviTorException(aKillExId), MetaImpl.EXPIRED);
	}

	/**
	 * Sets the response unless one is set already; it is delivered when the state is processed.
	 * @return true if it was set
	 */
	synchronized boolean setExceptionResponse(Object aRepresentation, IResponseMeta aMeta)
	{
		boolean set = mResponse == null;
		if (set)
		{
			mResponse = new ResponseImpl(mRequest, aRepresentation, aMeta);
		}
		return set;
	}

	private void respond(Object aRepresentation, IResponseMeta aMeta)
	{
		if (setExceptionResponse(aRepresentation, aMeta))
		{
			deliver();
		}
	}

	private void deliver()
	{
		// The state leaves the live list before the requestor is called, so a caller holding its
		// answer no longer finds the state counted.
		if (mParent != null)
		{
			mParent.declareSubrequestComplete(this);
		}
		else
		{
			mScheduler.getGroundState().declareSubrequestComplete(this);
		}
		mRequest.getRequestor().receiveResponse(mResponse);
	}

	public String toString()
	{
		return RequestFactory.toShortString(mRequest) + " " + getTimer() + "ms";
	}
}
