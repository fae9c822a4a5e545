/*
 * A root request state that also carries a sequence id and the request its caller issued, kept
 * apart from the request the state runs.
 */
package org.dorvitor.scheduler;

import java.util.concurrent.atomic.AtomicLong;

import org.dorvitor.request.IRequest;

/**
 * The state of a request that has no request state among its ancestors.
 */
public class RootState extends RequestState
{
	private static final AtomicLong sNextId = new AtomicLong();
	/**
	 * All roots share one counter, so the first root gets 1 and each later root gets the next
	 * number.
	 */
	private final long mId = sNextId.incrementAndGet();
	private final IRequest mRequestIn;

	RootState(Scheduler aScheduler, IRequest aRequest, IRequest aRequestIn)
	{
		super(aScheduler, null, aRequest);
		mRequestIn = aRequestIn;
	}

	public long getId()
	{
		return mId;
	}

	/**
	 * @return the request as the caller issued it
	 */
	public IRequest getRequestIn()
	{
		return mRequestIn;
	}

	public String toString()
	{
		return mId + ": " + super.toString();
	}
}
