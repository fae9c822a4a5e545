/*
 * Demonstrates the library end to end: it builds a kernel from empty properties, starts a
 * scheduler, registers two endpoints in one scope and sends requests to them. res:/greet calls
 * res:/upper through a nested synchronous request. main asks synchronously, then asynchronously
 * through a future, then for an unregistered identifier whose exception it prints.
 */
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.dorvitor.container.config.impl.ConfigurationImpl;
import org.dorvitor.container.impl.KernelImpl;
import org.dorvitor.request.IEndpoint;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.request.IRequestor;
import org.dorvitor.scheduler.Scheduler;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.impl.IdentifierImpl;

/**
 * Plays the embedding program: builds a kernel and scheduler, registers two endpoints and sends
 * requests. Usage: java -cp target/classes example/Example.java [name]
 */
public class Example
{
	public static void main(String[] aArgs) throws Exception
	{
		String name = aArgs.length > 0 ? aArgs[0] : "world";
		Scheduler scheduler = new Scheduler(new KernelImpl(new ConfigurationImpl(new Properties())));
		scheduler.start(Thread.currentThread().getThreadGroup());
		RequestScopeLevelImpl scope = new RequestScopeLevelImpl();

		// Answers with the request's first value in upper case
		scope.register(new IdentifierImpl("res:/upper"), new IEndpoint()
		{
			public boolean isThreadSafe() { return true; }
			public void onRequest(IRequest aRequest)
			{
				// A value that is not a String fails this cast; processRequest catches the
				// ClassCastException and answers with it wrapped in a DorviTorError.
				String answer = ((String)aRequest.getValue(0)).toUpperCase();
				aRequest.getRequestor().receiveResponse(new ResponseImpl(aRequest, answer, MetaImpl.NEVER_EXPIRED));
			}
		});
		// Asks res:/upper in a synchronous subrequest and changes its answer
		scope.register(new IdentifierImpl("res:/greet"), new IEndpoint()
		{
			public boolean isThreadSafe() { return true; }
			public void onRequest(IRequest aRequest) throws Exception
			{
				IResponse upper = scheduler.synchronousRequest(request(scope, "res:/upper", aRequest, null, aRequest.getValue(0)));
				// Reusing the inner response's meta gives the greeting the same meta that
				// res:/upper answered with.
				aRequest.getRequestor().receiveResponse(new ResponseImpl(aRequest, "Hello, " + upper.getRepresentation() + "!", upper.getMeta()));
			}
		});

		System.out.println("sync res:/upper: " + scheduler.synchronousRequest(request(scope, "res:/upper", null, null, name)).getRepresentation());
		System.out.println("sync res:/greet: " + scheduler.synchronousRequest(request(scope, "res:/greet", null, null, name)).getRepresentation());
		CompletableFuture<IResponse> async = new CompletableFuture<IResponse>();
		// async::complete is the requestor, so the future completes with whatever response is
		// delivered, and get below blocks until then.
		scheduler.onAsyncRequest(request(scope, "res:/greet", null, async::complete, name));
		System.out.println("async res:/greet: " + async.get().getRepresentation());
		try
		{
			// No endpoint is registered for res:/nobody, so resolve returns null and the request
			// is answered with an exception built from the EX_UNRESOLVED and MSG_UNRESOLVED
			// messages.
			scheduler.synchronousRequest(request(scope, "res:/nobody", null, null, name));
		}
		catch (IDorviTorException e)
		{
			System.out.println("sync res:/nobody: " + e.getId() + ": " + e.getMessage());
		}
		scheduler.stop(false);
	}

	/**
	 * The arguments line up with RequestFactory.cloneWithRequestor: String.class is the
	 * representation class, then come the parent, the requestor, fresh headers and a one-element
	 * values array.
	 */
	static IRequest request(RequestScopeLevelImpl aScope, String aIdentifier, IRequest aParent, IRequestor aRequestor, Object aValue)
	{
		return new RequestImpl(1, new IdentifierImpl(aIdentifier), aScope, String.class, aParent, aRequestor, new RequestResponseFieldsImpl(0), new Object[] { aValue });
	}
}
