package org.dorvitor.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SchedulerTest
{
	interface Body
	{
		void onRequest(IRequest aRequest) throws Exception;
	}

	/** A kernel whose relative clock only moves when a test moves it */
	static class ManualKernel extends KernelImpl
	{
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

	final ThreadGroup mGroup = new ThreadGroup("test");
	final RequestScopeLevelImpl mScope = new RequestScopeLevelImpl();
	ManualKernel mKernel;
	Scheduler mScheduler;

	Scheduler start(String... aKeyValues)
	{
		Properties properties = new Properties();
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
		aRequest.getRequestor().receiveResponse(new ResponseImpl(aRequest, aRepresentation, MetaImpl.NEVER_EXPIRED));
	}

	IRequest request(String aIdentifier, IRequest aParent, IRequestor aRequestor, Object aValue)
	{
		return new RequestImpl(1, new IdentifierImpl(aIdentifier), mScope, Object.class, aParent, aRequestor, new RequestResponseFieldsImpl(0), new Object[] { aValue });
	}

	static Object representation(CompletableFuture<IResponse> aFuture) throws Exception
	{
		return aFuture.get(10, TimeUnit.SECONDS).getRepresentation();
	}

	static void waitFor(BooleanSupplier aCondition) throws InterruptedException
	{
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
		waitFor(() -> !mScheduler.hasPendingRequests());
	}

	@Test
	void subrequestsFindTheirParentStateWhichPausesDuringSyncSubrequests() throws Exception
	{
		start();
		CompletableFuture<IResponse> asyncAnswer = new CompletableFuture<IResponse>();
		register("res:/child", true, r ->
		{
			RequestState state = (RequestState)r.getRequestor();
			RequestState parent = state.getParent();
			mKernel.mNow += 100;
			answer(r, parent != null && parent.getSubStates().contains(state) ? parent : null);
		});
		register("res:/parent", true, r ->
		{
			RequestState state = (RequestState)r.getRequestor();
			mKernel.mNow += 10;
			Object syncParent = mScheduler.synchronousRequest(request("res:/child", r, null, null)).getRepresentation();
			mScheduler.onAsyncRequest(request("res:/child", r, asyncAnswer::complete, null));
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
		assertEquals(7, mScheduler.getMaxStackDepth());
		waitFor(() -> mGroup.activeCount() == 1);
		properties.setProperty("dorvitor.scheduler.threadcount", "5");
		mKernel.setConfiguration(new ConfigurationImpl(properties));
		assertEquals(5, mGroup.activeCount());
		mScheduler.stop(false);
		assertTrue(mScheduler.isStopped());
		mKernel.setConfiguration(new ConfigurationImpl(new Properties()));
		assertEquals(7, mScheduler.getMaxStackDepth());
	}
}
