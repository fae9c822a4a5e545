/*
 * Drives the Scheduler end to end with a kernel whose relative clock only the tests move.
 * Endpoints are registered in one request scope, and requestors complete futures to capture
 * responses. start builds the kernel from key/value pairs and starts workers in a shared thread
 * group, and every test ends with a forced stop. The cases cover sync and async calls, parent and
 * sub-states and their timers, the depth limit, errors, live reconfiguration, queue order,
 * endpoints that are not thread safe, kill, and both kinds of stop.
 */
package org.dorvitor.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.dorvitor.container.config.impl.ConfigurationImpl;
import org.dorvitor.container.impl.KernelImpl;
import org.dorvitor.request.IEndpoint;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.impl.DorviTorError;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.urii.impl.IdentifierImpl;
import org.dorvitor.util.MultiMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SchedulerTest
{
	/**
	 * Lets endpoint lambdas throw checked exceptions such as InterruptedException from a latch.
	 */
	interface Body
	{
		void onRequest(IRequest aRequest) throws Exception;
	}

	/** A kernel whose relative clock only moves when a test moves it */
	static class ManualKernel extends KernelImpl
	{
		/**
		 * Volatile, since endpoints on worker threads advance it while the scheduler reads it on
		 * other threads.
		 */
		volatile long mNow;

		ManualKernel(Properties aProperties)
		{
			super(new ConfigurationImpl(aProperties));
		}

		public long getRelativeTime()
		{
			return mNow;
		}
	}

	/**
	 * Every worker is started here, so activeCount tells the pool size.
	 */
	final ThreadGroup mGroup = new ThreadGroup("test");
	final RequestScopeLevelImpl mScope = new RequestScopeLevelImpl();
	ManualKernel mKernel;
	Scheduler mScheduler;

	Scheduler start(String... aKeyValues)
	{
		Properties properties = new Properties();
		// Reads the arguments as key/value pairs; an odd count would index past the end.
		for (int i = 0; i < aKeyValues.length; i += 2)
		{
			properties.setProperty(aKeyValues[i], aKeyValues[i + 1]);
		}
		mKernel = new ManualKernel(properties);
		mScheduler = new Scheduler(mKernel);
		mScheduler.start(mGroup);
		return mScheduler;
	}

	@AfterEach
	void stop()
	{
		if (mScheduler != null)
		{
			// Forced, so workers still blocked in an endpoint do not outlive the test.
			mScheduler.stop(true);
		}
	}

	void register(String aIdentifier, boolean aThreadSafe, Body aBody)
	{
		mScope.register(new IdentifierImpl(aIdentifier), new IEndpoint()
		{
			public boolean isThreadSafe()
			{
				return aThreadSafe;
			}

			public void onRequest(IRequest aRequest) throws Exception
			{
				aBody.onRequest(aRequest);
			}
		});
	}

	static void answer(IRequest aRequest, Object aRepresentation)
	{
		// Sends a never-expiring response to whatever requestor the request carries, which may be
		// a future or scheduler state.
		aRequest.getRequestor().receiveResponse(new ResponseImpl(aRequest, aRepresentation, MetaImpl.NEVER_EXPIRED));
	}

	IRequest request(String aIdentifier, IRequest aParent, IRequestor aRequestor, Object aValue)
	{
		// Verb 1 and an empty header set, with the single value at index 0, where the endpoints
		// read it.
		return new RequestImpl(1, new IdentifierImpl(aIdentifier), mScope, Object.class, aParent, aRequestor, new RequestResponseFieldsImpl(0), new Object[] { aValue });
	}

	static Object representation(CompletableFuture<IResponse> aFuture) throws Exception
	{
		// Bounded wait, so a lost answer fails the test instead of hanging it.
		return aFuture.get(10, TimeUnit.SECONDS).getRepresentation();
	}

	static void waitFor(BooleanSupplier aCondition) throws InterruptedException
	{
		// Polls every 10 ms and fails after 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!aCondition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
			Thread.sleep(10);
		}
	}

	@Test
	void synchronousRequestReturnsTheAnswerOrThrowsTheCarriedException() throws Exception
	{
		start();
		register("res:/echo", true, r -> answer(r, r.getValue(0)));
		IRequest request = request("res:/echo", null, null, "hello");
		IResponse response = mScheduler.synchronousRequest(request);
		assertEquals("hello", response.getRepresentation());
		assertSame(request, response.getRequest());
		assertFalse(mScheduler.hasPendingRequests());

		// A representation that is itself an exception is thrown from synchronousRequest rather
		// than returned, for both DorviTorException and DorviTorError.
		IDorviTorException thrown = assertThrows(IDorviTorException.class, () -> mScheduler.synchronousRequest(request("res:/echo", null, null, new DorviTorException("Carried"))));
		assertEquals("Carried", thrown.getId());
		assertThrows(DorviTorError.class, () -> mScheduler.synchronousRequest(request("res:/echo", null, null, new DorviTorError(new RuntimeException()))));
	}

	@Test
	void asynchronousRequestIsAnsweredOnAWorkerThread() throws Exception
	{
		start();
		register("res:/thread", true, r -> answer(r, Thread.currentThread()));
		CompletableFuture<IResponse> future = new CompletableFuture<IResponse>();
		IRequest request = request("res:/thread", null, future::complete, null);
		mScheduler.onAsyncRequest(request);
		assertInstanceOf(WorkerThread.class, representation(future));
		assertSame(request, future.get().getRequest());
		// Pending state may clear after the requestor was called, hence waiting rather than
		// asserting at once.
		waitFor(() -> !mScheduler.hasPendingRequests());
	}

	@Test
	void subrequestsFindTheirParentStateWhichPausesDuringSyncSubrequests() throws Exception
	{
		start();
		CompletableFuture<IResponse> asyncAnswer = new CompletableFuture<IResponse>();
		register("res:/child", true, r ->
		{
			// Inside an endpoint the request's requestor is the scheduler's RequestState, which
			// links to its parent.
			RequestState state = (RequestState)r.getRequestor();
			RequestState parent = state.getParent();
			mKernel.mNow += 100;
			// Answers with the parent only if the parent lists this child among its sub-states, so
			// the checks prove both directions of the link.
			answer(r, parent != null && parent.getSubStates().contains(state) ? parent : null);
		});
		register("res:/parent", true, r ->
		{
			RequestState state = (RequestState)r.getRequestor();
			mKernel.mNow += 10;
			Object syncParent = mScheduler.synchronousRequest(request("res:/child", r, null, null)).getRepresentation();
			mScheduler.onAsyncRequest(request("res:/child", r, asyncAnswer::complete, null));
			// Reads the timer only after the async child's answer arrived, so the child's 100 ms
			// have already passed.
			answer(r, new Object[] { state, syncParent, representation(asyncAnswer), state.getTimer() });
		});
		Object[] seen = (Object[])mScheduler.synchronousRequest(request("res:/parent", null, null, null)).getRepresentation();
		assertSame(seen[0], seen[1]);
		assertSame(seen[0], seen[2]);
		// The async child's 100ms run while the parent ran, the sync child's did not count
		assertEquals(110L, seen[3]);
	}

	@Test
	void tooDeepSubrequestsThrowOrAreAnsweredWithTheException() throws Exception
	{
		// With a limit of 2, depths 0 to 2 run, and any subrequest from depth 2 exceeds it.
		start("dorvitor.scheduler.maxstackdepth", "2");
		CompletableFuture<IResponse> asyncAnswer = new CompletableFuture<IResponse>();
		register("res:/deep", true, r ->
		{
			int depth = (Integer)r.getValue(0);
			if (depth < 2)
			{
				answer(r, mScheduler.synchronousRequest(request("res:/deep", r, null, depth + 1)).getRepresentation());
				return;
			}
			// The async form is refused too, but its requestor receives the exception as the
			// representation instead of a throw.
			mScheduler.onAsyncRequest(request("res:/deep", r, asyncAnswer::complete, depth + 1));
			try
			{
				mScheduler.synchronousRequest(request("res:/deep", r, null, depth + 1));
				answer(r, "not thrown");
			}
			catch (IDorviTorException e)
			{
				answer(r, depth + " " + e.getId());
			}
		});
		// The sync failure at depth 2 is caught, turned into text and passed back up through
		// depths 1 and 0 as a plain answer.
		assertEquals("2 StackDepthExceeded", mScheduler.synchronousRequest(request("res:/deep", null, null, 0)).getRepresentation());
		assertEquals("StackDepthExceeded", ((IDorviTorException)representation(asyncAnswer)).getId());
	}

	@Test
	void unresolvedIdentifiersAndThrowingEndpointsGiveExceptions()
	{
		start();
		register("res:/refuse", true, r ->
		{
			throw new DorviTorException("Refused");
		});
		register("res:/fail", true, r ->
		{
			throw new IllegalStateException("broken");
		});
		// An unresolved identifier gives "Unresolved", and a DorviTorException thrown by an
		// endpoint keeps its id. Any other exception arrives wrapped in a DorviTorError with the
		// original as cause.
		assertEquals("Unresolved", assertThrows(IDorviTorException.class, () -> mScheduler.synchronousRequest(request("res:/nobody", null, null, null))).getId());
		assertEquals("Refused", assertThrows(IDorviTorException.class, () -> mScheduler.synchronousRequest(request("res:/refuse", null, null, null))).getId());
		DorviTorError error = assertThrows(DorviTorError.class, () -> mScheduler.synchronousRequest(request("res:/fail", null, null, null)));
		assertInstanceOf(IllegalStateException.class, error.getCause());
		assertFalse(mScheduler.hasPendingRequests());
	}

	@Test
	void configurationChangeResizesTheLivePoolAndReloadsTheDepthLimit() throws Exception
	{
		start("dorvitor.scheduler.threadcount", "3");
		assertEquals(3, mGroup.activeCount());
		Properties properties = new Properties();
		properties.setProperty("dorvitor.scheduler.threadcount", "1");
		properties.setProperty("dorvitor.scheduler.maxstackdepth", "7");
		mKernel.setConfiguration(new ConfigurationImpl(properties));
		// The depth limit applies at once, while shrinking the pool happens later, hence the wait.
		assertEquals(7, mScheduler.getMaxStackDepth());
		waitFor(() -> mGroup.activeCount() == 1);
		properties.setProperty("dorvitor.scheduler.threadcount", "5");
		mKernel.setConfiguration(new ConfigurationImpl(properties));
		// Growing the pool is already visible when setConfiguration returns.
		assertEquals(5, mGroup.activeCount());
		mScheduler.stop(false);
		assertTrue(mScheduler.isStopped());
		mKernel.setConfiguration(new ConfigurationImpl(new Properties()));
		// A stopped scheduler ignores configuration changes, so the limit stays 7.
		assertEquals(7, mScheduler.getMaxStackDepth());
	}

	@Test
	void queuedRequestsAreTakenByPriorityThenArrival() throws Exception
	{
		start("dorvitor.scheduler.threadcount", "1");
		CountDownLatch release = new CountDownLatch(1);
		List<Object> order = Collections.synchronizedList(new ArrayList<Object>());
		register("res:/block", true, r -> release.await());
		register("res:/record", true, r ->
		{
			order.add(r.getValue(0));
			answer(r, null);
		});
		// The only worker blocks here, so every later request stays queued.
		mScheduler.onAsyncRequest(request("res:/block", null, r -> {}, null));
		waitFor(() -> mScheduler.getActiveThreads().size() == 1);
		for (String value : new String[] { "a", "b3", "c1", "d3" })
		{
			IRequest request = request("res:/record", null, r -> {}, value);
			if (value.length() > 1)
			{
				// The digit after the letter becomes an int priority, 3 for b3 and d3 and 1 for
				// c1.
				request.getHeaders().put("priority", value.charAt(1) - '0');
			}
			mScheduler.onAsyncRequest(request);
		}
		List<Object> queued = new ArrayList<Object>();
		for (RequestState state : mScheduler.dumpRequestTable())
		{
			queued.add(state.getRequest().getValue(0));
		}
		// Higher priority first and arrival order among equals: b3 before d3, then a, which has no
		// header, before c1.
		List<String> expected = Arrays.asList("b3", "d3", "a", "c1");
		assertEquals(expected, queued);
		release.countDown();
		waitFor(() -> order.size() == 4);
		assertEquals(expected, order);
	}

	@Test
	void endpointsThatAreNotThreadSafeRunOneRequestAtATime() throws Exception
	{
		start();
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger running = new AtomicInteger();
		AtomicInteger mostRunning = new AtomicInteger();
		// Not thread safe, so mostRunning, the highest count seen inside the body, must stay at 1.
		register("res:/locked", false, r ->
		{
			mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			release.await();
			running.decrementAndGet();
			answer(r, r.getValue(0));
		});
		CompletableFuture<IResponse> a = new CompletableFuture<IResponse>();
		CompletableFuture<IResponse> b = new CompletableFuture<IResponse>();
		mScheduler.onAsyncRequest(request("res:/locked", null, a::complete, "a"));
		mScheduler.onAsyncRequest(request("res:/locked", null, b::complete, "b"));
		// A synchronous caller on another thread, so it blocks in the scheduler alongside the two
		// async requests.
		CompletableFuture<Object> c = CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return mScheduler.synchronousRequest(request("res:/locked", null, null, "c")).getRepresentation();
			}
			catch (IDorviTorException e)
			{
				return e;
			}
		});
		waitFor(() -> 
		{
			MultiMap busy = mScheduler.dumpBusyEndpoints();
			// Three requests listed against the one endpoint means one runs and two wait, so all
			// three compete before the release.
			return busy.keySet().size() == 1 && busy.get(busy.keySet().iterator().next()).size() == 3;
		});
		release.countDown();
		assertEquals("a", representation(a));
		assertEquals("b", representation(b));
		assertEquals("c", c.get(10, TimeUnit.SECONDS));
		assertEquals(1, mostRunning.get());
		waitFor(() -> mScheduler.dumpBusyEndpoints().keySet().isEmpty());
	}

	@Test
	void killAnswersTheRootsStatesAndStopsItsThreads() throws Exception
	{
		start("dorvitor.scheduler.threadcount", "3");
		CountDownLatch release = new CountDownLatch(1);
		CompletableFuture<IRequest> held = new CompletableFuture<IRequest>();
		Body blocked = r ->
		{
			release.await();
			answer(r, null);
		};
		// The same blocking body serves a non-thread-safe and a thread-safe endpoint.
		register("res:/locked", false, blocked);
		register("res:/block", true, blocked);
		register("res:/silent", true, r -> {});
		register("res:/hold", true, r ->
		{
			held.complete(r);
			// This latch is never counted down, so only kill ends the endpoint.
			new CountDownLatch(1).await();
		});
		register("res:/echo", true, r -> answer(r, r.getValue(0)));
		mScheduler.onAsyncRequest(request("res:/locked", null, r -> {}, null));
		CompletableFuture<IResponse> rootAnswer = new CompletableFuture<IResponse>();
		mScheduler.onAsyncRequest(request("res:/hold", null, rootAnswer::complete, null));
		IRequest rootRequest = held.get(10, TimeUnit.SECONDS);
		// The root request's requestor is its RootState, which carries the id used for kill.
		RootState root = (RootState)rootRequest.getRequestor();
		assertTrue(mScheduler.hasPendingRequests());

		CompletableFuture<IResponse> responseless = new CompletableFuture<IResponse>();
		mScheduler.onAsyncRequest(request("res:/silent", rootRequest, responseless::complete, null));
		// The silent endpoint returned without answering, so its state becomes responseless.
		waitFor(() -> root.getSubStates().stream().anyMatch(RequestState::isResponseless));
		CompletableFuture<IResponse> waiting = new CompletableFuture<IResponse>();
		IRequest lockedRequest = request("res:/locked", rootRequest, waiting::complete, null);
		mScheduler.onAsyncRequest(lockedRequest);
		// The second locked request waits behind the first without taking a worker, so the block
		// request can fill the third.
		waitFor(() -> mScheduler.dumpBusyEndpoints().get(mScope.resolve(lockedRequest)).size() == 2);
		mScheduler.onAsyncRequest(request("res:/block", null, r -> {}, null));
		waitFor(() -> mScheduler.getActiveThreads().size() == 3);
		CompletableFuture<IResponse> queued = new CompletableFuture<IResponse>();
		mScheduler.onAsyncRequest(request("res:/echo", rootRequest, queued::complete, null));
		// With all three workers busy, the echo subrequest stays queued.
		assertEquals(1, mScheduler.dumpRequestTable().length);

		// kill answers the responseless, waiting and queued sub-states with "Killed". The held
		// root's requestor instead gets a DorviTorError whose cause is ThreadDeath.
		assertTrue(mScheduler.kill(root.getId(), "Killed"));
		assertFalse(mScheduler.getRootRequestStates().contains(root));
		for (CompletableFuture<IResponse> answer : Arrays.asList(responseless, waiting, queued))
		{
			assertEquals("Killed", ((IDorviTorException)representation(answer)).getId());
		}
		assertInstanceOf(ThreadDeath.class, ((DorviTorError)representation(rootAnswer)).getCause());
		// Killing the same id again still returns true.
		assertTrue(mScheduler.kill(root.getId(), "Killed"));

		release.countDown();
		assertEquals("later", mScheduler.synchronousRequest(request("res:/echo", null, null, "later")).getRepresentation());
		// The killed worker was replaced, so the pool is back to three threads.
		assertEquals(3, mGroup.activeCount());
		waitFor(() -> !mScheduler.hasPendingRequests() && mScheduler.getActiveThreads().isEmpty());
	}

	@Test
	void gracefulStopAnswersEveryRootAndStartServesAgain() throws Exception
	{
		start();
		register("res:/silent", true, r -> {});
		register("res:/echo", true, r -> answer(r, r.getValue(0)));
		CompletableFuture<Object> caller = CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return mScheduler.synchronousRequest(request("res:/silent", null, null, null));
			}
			catch (IDorviTorException e)
			{
				return e;
			}
		});
		waitFor(() -> mScheduler.hasPendingRequests());
		// A graceful stop answers the caller still waiting on the silent endpoint with
		// "KilledOnStop".
		mScheduler.stop(false);
		assertTrue(mScheduler.isStopped());
		assertEquals("KilledOnStop", ((IDorviTorException)caller.get(10, TimeUnit.SECONDS)).getId());
		assertFalse(mScheduler.hasPendingRequests());

		// The same scheduler starts again in the same group and serves requests.
		mScheduler.start(mGroup);
		assertEquals("again", mScheduler.synchronousRequest(request("res:/echo", null, null, "again")).getRepresentation());
	}

	@Test
	void forcedStopEndsAWorkerBusyInAnEndpointThatNeverReturns() throws Exception
	{
		start("dorvitor.scheduler.threadcount", "1");
		register("res:/forever", true, r ->
		{
			while (true)
			{
				Thread.sleep(10);
			}
		});
		mScheduler.onAsyncRequest(request("res:/forever", null, r -> {}, null));
		waitFor(() -> mScheduler.getActiveThreads().size() == 1);
		// A forced stop ends even a worker stuck in an endpoint that never returns, leaving the
		// group empty.
		mScheduler.stop(true);
		assertTrue(mScheduler.isStopped());
		assertEquals(0, mGroup.activeCount());
	}
}
