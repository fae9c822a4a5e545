package org.dorvitor.scheduler;

/**
 * A node of the scheduler's request state tree.
 */
interface IRequestState
{
	/**
	 * @return the state of the request that issued this one, or null for a root
	 */
	IRequestState getParent();
}
