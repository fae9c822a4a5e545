package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ITimer;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.impl.DorviTorError;
import org.dorvitor.util.MultiMap;
import org.dorvitor.util.SynchronousRequestee;
import org.dorvitor.util.Utils;

/**
 * Tracks every request as a RequestState tree under one GroundState. Roots are requests with no
 * RequestState among their ancestors. The locked-endpoint table is rebuilt on every start().
 */
public class Scheduler implements IConfigurationListener 
{

	private final IKernel mKernel;
	private final PriorityRequestTable mRequestTable;
	private WorkerThreadPool mThreadPool;
	private int mMaxStackDepth;
	private LockedEndpointTable mLockedEndpoints;
	private int mSetThreadCount;
	private ITimer mTimer;
	
	private final GroundState mGroundState = new GroundState();
	
	
	public Scheduler(IKernel aKernel) 
	{
		mKernel = aKernel;
		mKernel.addConfigurationListener(this);
		mRequestTable = new PriorityRequestTable();
	}
	

	public void start(ThreadGroup aRootThreadGroup) 
	{
		mLockedEndpoints = new LockedEndpointTable();
		
		// Load configuration and adjust the running properties of the scheduler
		innerLoadConfiguration();
		
		// If the thread pool does not exist yet then create it with the new configuration
		if (mThreadPool == null)
		{
			mThreadPool = new WorkerThreadPool(mKernel.getLogger().format("SCHEDULER_THREADPOOL"), mSetThreadCount, aRootThreadGroup, this);
		}
		else
		{
			mThreadPool.setCount(mSetThreadCount);
		}
		mThreadPool.start();
	}

	public void configurationChanged(IConfiguration aConfiguration) 
	{
		// Configuration changes are only applied while the scheduler is running
		if (!isStopped())
		{
			innerLoadConfiguration();
		}
	}
	
	private void innerLoadConfiguration()
	{
		IConfiguration c = mKernel.getConfiguration();
		mMaxStackDepth = c.getInt("dorvitor.scheduler.maxstackdepth", 32);
		int lastSetThreadCount = mSetThreadCount; 
		mSetThreadCount = c.getInt("dorvitor.scheduler.threadcount", 4);
		// A live pool is resized only when the count actually changes. Before start() the pool is
		// null, and start() applies the count itself.
		if (mThreadPool != null && lastSetThreadCount != mSetThreadCount)
		{
			mThreadPool.setCount(mSetThreadCount);
			mRequestTable.interrupt();
		}

		mTimer = mKernel.getTimer();
	}

	public boolean hasPendingRequests()
	{
		return mGroundState.countRootRequests() > 0;
	}
	
	public void stop(boolean aForce) 
	{
		if (!aForce)
		{
			// A graceful stop kills every root first so no request is left waiting. A forced stop
			// goes straight to stopping the pool.
			List<RootState> roots = getRootRequestStates();
			if (roots.isEmpty() == false)
			{
				String killExId = getKernel().getLogger().format("EX_KILL_ON_STOP");
				
				for (RootState root : roots)
				{
					kill(root.getId(), killExId);
				}
			}
			// Interrupt anything on the request table
			mRequestTable.interrupt();
		}
		
		
		// Shutdown the thread pool
		mThreadPool.stop(aForce);
	}

	public boolean isStopped() 
	{
		// This is true before start() has ever run, so configuration changes are ignored until
		// then. start() loads the configuration itself.
		return mThreadPool == null || mThreadPool.threadCount() == 0;
	}

	public IKernel getKernel() 
	{
		return mKernel;
	}

	PriorityRequestTable getRequestTable()
	{
		return mRequestTable;
	}
	
	LockedEndpointTable getLockedEndpoints()
	{
		return mLockedEndpoints;
	}
	
	final long getRelativeTime()
	{
		return mTimer.getRelativeTime();
	}
	
	final long getAbsoluteTime()
	{
		return mTimer.getAbsoluteTime();
	}
	
	final long getApproximateTime()
	{
		return mTimer.getApproximateTime();
	}
	
	final int getMaxStackDepth()
	{
		return mMaxStackDepth;
	}
	
	/**
	 * Adds a new asynchronous request to the request table, giving it an exception response if the stack depth is exceeded
	 * @param aRequest
	 */
	public void onAsyncRequest (IRequest aRequest)
	{
		RequestState parentState = getParentState(aRequest);
		
		RequestState newState; 
		if (parentState != null)
		{
			newState = new RequestState(parentState, aRequest);
			parentState.declareSubrequestIssue(newState);
			
			// Depth is checked after the new state is declared. An over-deep request is still
			// queued, carrying an exception response rather than failing the caller.
			IDorviTorException sdep = isStackDepthExceeded(parentState);
			if (sdep != null)
			{
				newState.setExceptionResponse(sdep, MetaImpl.DEPENDENT_EXPIRY);
			}
		}
		else
		{
			newState = new RootState(this, aRequest, aRequest);
			mGroundState.declareSubrequestIssue(newState);
		}

		mRequestTable.put(newState);
	}
	
	public IResponse synchronousRequest(IRequest aRequest) throws IDorviTorException
	{
		SynchronousRequestee sr = new SynchronousRequestee();

		// The clone's requestor is sr, so the response lands there. aRequest is kept for finding
		// the parent and for building the returned response.
		IRequest request = RequestFactory.cloneWithRequestor(aRequest, sr);
		
		RequestState newState;
		IResponse result;
		
		RequestState parentState = getParentState(aRequest);
		
		if (parentState != null)
		{
			// Throw an exception if the current request is too deep
			IDorviTorException sdep = isStackDepthExceeded(parentState);
			if (sdep != null)
			{
				throw sdep;
			}
			
			// The parent's timer does not run while this thread blocks on the callee. It resumes
			// once the response arrives.
			parentState.pauseTimer();
			
			// create the subrequest to the callee
			newState = new RequestState(parentState, request);

			// Record the subrequest in the RequestState hierarchy
			parentState.declareSubrequestIssue(newState);
		}
		else
		{
			newState = new RootState(this, request, aRequest);
			mGroundState.declareSubrequestIssue(newState);
		}
		
		
		// Save the old classloader for later restoration
		Thread currentThread = Thread.currentThread();
		ClassLoader contextClassLoader = currentThread.getContextClassLoader();

		// Issue the subrequest down to the callee
		newState.processRequest();			
		
		// Wait (forever) for the response to be set.
		result = null;
		// Interrupts are swallowed and the wait resumes. There is no timeout, so this returns only
		// once a response is set.
		do
		{
			result = sr.getResponse();
			try 
			{
				if (result == null)
				{
					result = sr.waitForResponse();
				}
			} 
			catch (InterruptedException e) 
			{
				// Don't care about this
			}
		} 
		while (result == null);

		// Processing may change this thread's context class loader, so the caller's is restored
		// before returning or rethrowing.
		currentThread.setContextClassLoader(contextClassLoader);
		
		if (parentState != null)
		{
			// Resume the timer on the parent
			parentState.resumeTimer();
		}		

		Object representation = result.getRepresentation();
		if (representation instanceof IDorviTorException)
		{
			// Rethrow a client exception
			throw (IDorviTorException)representation;
		}
		else if (representation instanceof DorviTorError)
		{
			// Rethrow a kernel exception
			throw (DorviTorError)representation;
		}
		
		// The response is rebuilt against the caller's original request rather than the internal
		// clone.
		result = new ResponseImpl(aRequest, result.getRepresentation(), result.getMeta());

		return result;
	}

	private IDorviTorException isStackDepthExceeded(IRequestState aState)
	{
		IRequestState rs = aState;
		int depth = 0;

		// Counts aState and each of its ancestors. For example, a parent with two ancestors gives
		// depth 3. With the default limit of 32, parents up to depth 32 pass.
		do
		{
			depth ++;
			rs = rs.getParent();
		}
		while (rs != null);
		
		if (depth > mMaxStackDepth)
		{
			return Utils.createFormattedException("EX_STACK_DEPTH", "MSG_STACK_DEPTH", mKernel.getLogger(), mMaxStackDepth);
		}
		
		return null;
	}

	
	/**
	 * Recurses up the request hierarchy checking each requestor in aRequest until it finds a RequestState.
	 * If it does not find one before hitting a root request then return null.
	 */
	RequestState getParentState(IRequest aRequest)
	{
		IRequest parent = aRequest.getParent();
		RequestState result = null;
		
		// The search starts at aRequest's parent, so aRequest's own requestor is never returned.
		// Requestors that are not a RequestState are skipped.
		for (;parent != null; parent = parent.getParent())
		{			
			IRequestor requestor = parent.getRequestor();
			if (requestor instanceof RequestState)
			{
				result = (RequestState)requestor;
				break;
			}
		}
		return result;
	}

	GroundState getGroundState()
	{
		return mGroundState;
	}

	public MultiMap dumpBusyEndpoints()
	{
		return mLockedEndpoints.dump();
	}
	
	public RequestState[] dumpRequestTable()
	{
		return mRequestTable.dump();
	}
	
	public List<WorkerThread> getActiveThreads()
	{
		return mThreadPool.getActiveThreads();
	}
	
	public List<RootState> getRootRequestStates()
	{
		return mGroundState.getRoots();
	}

	/**
	 * Attempts to kill the root request state with the given id by killing its queued, locked and responseless
	 * sub-states and stopping the threads executing its states.
	 * 
	 * @param aRootId
	 * @param aKillExId
	 * @return true if no root request state with the given id remains
	 */
	public boolean kill (long aRootId, String aKillExId)
	{
		boolean result = false;
		
		RootState root = getRootState(aRootId);
		
		if (root != null)
		{
			getKernel().getLogger().log(1, this, "MSG_KILL_ROOT", aRootId, RequestFactory.toShortString(root.getRequestIn()), aKillExId);
			// Kill all queued requests
				
			List<RequestState> queued = clearQueue(root);
			for(RequestState rs : queued)
			{
				rs.kill(aKillExId);
			}

			// Kill all requests on locked endpoints
			
			List<RequestState> locked = clearLockedEndpoints(root);
			for(RequestState rs : locked)
			{
				rs.kill(aKillExId);
			}
			
			List<RequestState> responseless = getResponselessEndpoints(root);
			for(RequestState rs : responseless)
			{
				rs.kill(aKillExId);
			}

			// Wait for a tenth of a second to let the queue and the responseless stop
			if (queued.size() > 0 || locked.size() > 0 || responseless.size() > 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					// Ignored
				}
			}
			
			// Collect every thread executing a state under this root request
			
			Set<Thread> threads = new HashSet<Thread>();
			recurseStateForThreads(root, threads);
		
			for (Thread t : threads)
			{
				// Skip threads that are waiting in the request table
				StackTraceElement[] stes = t.getStackTrace();
				
				// Index 4 assumes the fixed call depth of a thread blocked inside
				// PriorityRequestTable. The length check guards against shorter stacks.
				if (stes.length > 4 && stes[4].getClassName().endsWith("PriorityRequestTable"))
					continue;
				
				getKernel().getLogger().log(1, this, "MSG_KILL_THREAD", t.getName());
				t.stop();
			}
			
			if (threads.size() > 0)
			{
				// Wait for a tenth of a second to let the threads have a chance to start dying
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					// Ignored
				}
			}

			// If root request still in table then return false otherwise return true.
			root = getRootState(aRootId);
			// Also returns true when the root was already gone. False means the root survived both
			// pauses.
			result = root == null;
		}
		else
		{
			result = true;
		}
			
		return result;
	}
	
	private void recurseStateForThreads(RequestState aState, Set<Thread> aThreads)
	{
		// The set drops duplicates when one thread executed several states of the tree.
		Thread t = aState.getExecutionThread();
		if (t != null)
		{
			aThreads.add(t);
		}
	
		List<RequestState> substates = aState.getSubStates();
		for (RequestState substate : substates)
		{
			recurseStateForThreads(substate, aThreads);
		}
	}

	private RootState getRootState(long aId)
	{
		RootState result = null;
		List<RootState> rootStates = getRootRequestStates();
		for (RootState rs : rootStates)
		{
			if (rs.getId() == aId)
			{
				result = rs;
				break;
			}
		}
		return result;
	}

	private List<RequestState> clearQueue(RootState aRoot)
	{
		return mRequestTable.clear(aRoot);
	}
	
	private List<RequestState> clearLockedEndpoints(RootState aRoot)
	{
		return mLockedEndpoints.clear(aRoot);
	}

	/**
	 * This method finds all responseless subrequests under the given root and stores them in a list.
	 * @param aRoot
	 * @return
	 */
	private List<RequestState> getResponselessEndpoints(RootState aRoot)
	{
		List<RequestState> result = new ArrayList<RequestState>();
		
		recurseGetResponselessEndpoints(aRoot, result);
		
		Map<Long, RequestState> lastStateOnThread = new HashMap<Long, RequestState>();
		
		for (RootState root : getRootRequestStates())
		{
			recurseStateForThreads(root, lastStateOnThread);
		}

		return result;
	}

	private void recurseStateForThreads(RequestState aState, Map<Long, RequestState> aLastStateOnThread)
	{
		Thread t = aState.getExecutionThread();
		if (t != null)
		{
			Long id = t.getId();
			
			// Get the last state on this thread we have seen so far
			RequestState latest = aLastStateOnThread.get(id);
			if (latest != null)
			{
				// Keeps the state with the latest timestamp for each thread id. On equal
				// timestamps, the state visited later wins.
				if (latest.getTimestamp() <= aState.getTimestamp())
				{
					// if the this state came before aState then replace the state in the map with aState
					aLastStateOnThread.put(id, aState);
				}
			}
			else
			{
				// First state seen on this thread
				aLastStateOnThread.put(id, aState);
			}
		}

		List<RequestState> substates = aState.getSubStates();
		for (RequestState substate : substates)
		{
			recurseStateForThreads(substate, aLastStateOnThread);
		}
		
	}

	private void recurseGetResponselessEndpoints(RequestState aState, List<RequestState> aResponseless)
	{
		if (aState.isResponseless())
		{
			aResponseless.add(aState);
		}
		
		for (RequestState state : aState.getSubStates())
		{
			recurseGetResponselessEndpoints(state, aResponseless);
		}
	}
}
