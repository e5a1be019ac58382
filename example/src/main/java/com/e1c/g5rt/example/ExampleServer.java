// Stands in for the application server that loads the module: it gives the beans the server gives, serves HTTP on
// localhost with Reactor Netty, hands each exchange to the module's ExchangeHandler with a small echo application,
// and calls the beans' @Deactivate methods when the JVM stops.
package com.e1c.g5rt.example;

import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.Cookie;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5rt.appengine.core.http.espi.HttpServerRequest;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpSession;
import com.e1c.g5rt.server.g5rt.http.webflux.ExchangeHandler;
import com.e1c.g5rt.server.g5rt.http.webflux.FutureInterrupter;
import com.e1c.g5rt.server.webflux.support.proxy.ApplicationsProxy;
import com.e1c.g5rt.server.webflux.support.proxy.CommonProxy;
import com.e1c.g5rt.server.webflux.support.proxy.DefaultProxy;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.server.WebHandler;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/** Starts the server; system properties: example.port (8080), example.showFailureDetails (false). */
public final class ExampleServer {

	private static final Logger log = LoggerFactory.getLogger(ExampleServer.class);

	private ExampleServer() {
	}

	public static void main(String[] args) {
		// Boolean.getBoolean yields false when example.showFailureDetails is absent or is anything
		// but "true", so failure details stay hidden unless asked for.
		boolean showDetails = Boolean.getBoolean("example.showFailureDetails");
		// One bounded elastic scheduler serves two roles: it is the Scheduler bean the module runs
		// processing on, and it runs each interrupter call off the server's threads below.
		Scheduler scheduler = Schedulers.boundedElastic();
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The outer lambda is the bean supplier. The inner lambda is the IInstanceProperties
		// itself, whose single method answers showDetails.
		context.registerBean(IInstanceProperties.class, () -> () -> showDetails);
		context.registerBean(Scheduler.class, () -> scheduler);
		// The time service answers the current instant on each call. The tests fix it instead, so
		// their cookie max-ages come out exact.
		context.registerBean(ITimeService.class, () -> Instant::now);
		// The three proxies are registered by class so Spring builds them. Registering them before
		// refresh lets the scanned components take them as dependencies.
		context.registerBean(CommonProxy.class);
		context.registerBean(ApplicationsProxy.class);
		context.registerBean(DefaultProxy.class);
		// The scan must come before refresh, which builds every bean. getBean by type then needs
		// exactly one ExchangeHandler among them, or Spring throws.
		context.scan("com.e1c.g5rt.server.g5rt.http.webflux.internal");
		context.refresh();
		ExchangeHandler handler = context.getBean(ExchangeHandler.class);

		// Each exchange first resolves its WebSession and passes it on, so session attributes such
		// as "visits" carry over between requests of one client.
		WebHandler webHandler = exchange -> exchange.getSession().flatMap(session -> {
			String path = exchange.getRequest().getPath().pathWithinApplication().value();
			// The root is "/applications" for "/applications" and for "/applications/app/x", but
			// "/" for "/applicationsX", because the prefix must end the path or be followed by a
			// slash.
			String root = path.equals("/applications") || path.startsWith("/applications/") ? "/applications" : "/";
			// A fresh interrupter per exchange receives that exchange's processing future from the
			// handler, so a cancelled exchange can interrupt only its own request.
			FutureInterrupter interrupter = new FutureInterrupter();
			// The interrupter may wait for the processing to start, so it runs off the server's threads.
			return handler.handle(exchange, root, session, interrupter).writeBody(ExampleServer::application)
					.doOnCancel(() -> scheduler.schedule(interrupter::interrupt));
		});
		// Integer.getInteger falls back to 8080 when example.port is absent or not a number.
		// bindNow blocks until the port is bound and throws if it cannot bind. Binding to
		// localhost keeps other hosts out.
		DisposableServer server = HttpServer.create().host("localhost").port(Integer.getInteger("example.port", 8080))
				.handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.webHandler(webHandler).build())).bindNow();
		// The beans are deactivated before the server is disposed, so they get their stop while
		// requests in flight can still complete.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			deactivate(context);
			server.disposeNow();
		}));
		log.info("Serving http://localhost:{}/", server.port());
		// Blocks main until the server is disposed, which only the shutdown hook does, so main
		// returns only when the JVM stops.
		server.onDispose().block();
	}

	/** Calls each bean's @Deactivate method with a stop that is not fast. */
	private static void deactivate(AnnotationConfigApplicationContext context) {
		// The lambda answers false to ShutdownRequest's single method. The Javadoc above calls
		// this a stop that is not fast.
		ShutdownRequest notFast = () -> false;
		for (String name : context.getBeanDefinitionNames()) {
			Object bean = context.getBean(name);
			// getDeclaredMethods sees only methods declared on the bean's own class, not inherited
			// ones, but it does include private ones. That is why setAccessible is called first.
			for (Method method : bean.getClass().getDeclaredMethods()) {
				if (method.isAnnotationPresent(Deactivate.class)) {
					try {
						method.setAccessible(true);
						// Each @Deactivate method is called with the one ShutdownRequest argument.
						// An exception thrown inside it arrives as InvocationTargetException,
						// which is a ReflectiveOperationException, so it is logged and the loop
						// moves on.
						method.invoke(bean, notFast);
					} catch (ReflectiveOperationException e) {
						log.warn("Failed to deactivate {}", name, e);
					}
				}
			}
		}
	}

	/** Stands for the server's applications: echoes the request. */
	static void application(HttpServerRequest request) {
		ResourcePath path = request.getResourcePath();
		// The last segment is taken: for /app/redirect, size is 2 and skip(1) leaves /redirect. An
		// empty path counts as "/".
		String last = path.size() == 0 ? "/" : path.skip(path.size() - 1).toString();
		IServerHttpResponse response = request.getServerResponse();
		if (last.equals("/redirect")) {
			// A redirect uses the "to" query option as its target and leaves the session and body
			// untouched. RequestResponseTest shows sendRedirect answers 303 with Location.
			response.sendRedirect(request.getQueryOptions().get("to"));
			return;
		}
		IServerHttpSession session = request.getSession();
		// The attribute is null on a session's first request, so the count starts at 1 and then
		// grows by one per request in that session.
		Integer visits = session.getAttribute("visits");
		visits = visits == null ? 1 : visits + 1;
		session.setAttribute("visits", visits);
		response.setContentType(ContentType.parse("text/plain;charset=UTF-8"));
		response.addCookie(new Cookie("example", "visited"));
		String text = "method: " + request.getMethod() + "\nrequest URI: " + request.getRequestUri() + "\nbase URI: "
				+ request.getBaseUri() + "\napplication URI: " + request.getApplicationUri() + "\nresource path: " + path
				+ "\nquery options: " + request.getQueryOptions() + "\ncookies: " + request.getCookies() + "\nsession: "
				+ session.getId() + "\nvisits: " + visits + "\nbody:\n";
		try {
			// The body is read before the response is written: sending the response ends the request body.
			byte[] body = request.getInputStream().readAllBytes();
			OutputStream out = response.content();
			out.write(text.getBytes(StandardCharsets.UTF_8));
			// "/fail" throws after the header text is already written. RequestResponseTest shows
			// an error replaces such a part body with a 500, carrying the stack trace only when
			// details are shown.
			if (last.equals("/fail")) {
				throw new IllegalStateException("The application failed.");
			}
			out.write(body);
			out.close();
		} catch (IOException e) {
			// The application is a Consumer, which cannot throw checked exceptions, so the
			// IOException is wrapped and reaches the handler as an ordinary failure.
			throw new UncheckedIOException(e);
		}
	}
}
