package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.g5rt.server.g5rt.http.webflux.ExchangeHandler;
import com.e1c.g5rt.server.g5rt.http.webflux.Interruptible;
import com.e1c.g5rt.server.g5rt.http.webflux.ResponseBodyWriter;
import com.e1c.g5rt.server.webflux.support.proxy.ApplicationsProxy;
import com.e1c.g5rt.server.webflux.support.proxy.CommonProxy;
import com.e1c.g5rt.server.webflux.support.proxy.DefaultProxy;
import com.e1c.g5rt.utils.common.time.ITimeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.PathContainer;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.scheduler.Scheduler;

@Component("Http.WebfluxToG5HttpTemplateFactory")
class WebfluxG5HttpTemplateFactory implements ExchangeHandler {

  /** The service settings. */
  private final IInstanceProperties instanceProperties;

  /** The request workers pool. */
  private final Scheduler scheduler;

  /** The time service. */
  private final ITimeService timeService;

  /** The HTTP request registry. */
  private final WebfluxRequestTracker registry;

  /** The common HTTP interfaces space normalizer. */
  private final CommonProxy commonProxy;

  /** The applications HTTP interface space normalizer. */
  private final ApplicationsProxy applicationsProxy;

  /** The HTTP interface space normalizer for all other paths. */
  private final DefaultProxy defaultProxy;

  /**
   * Constructs an instance of this class.
   *
   * @param settings the service settings (cannot be {@code null}).
   * @param scheduler the workers pool (cannot be {@code null}).
   * @param timeService the time service (cannot be {@code null}).
   * @param registry the HTTP request registry; used to register each request in order to be able to abort them.
   * @param commonProxy the common request URL normalizer (cannot be {@code null}).
   * @param applicationsProxy the applications HTTP interface URL normalizer (cannot be {@code null}).
   * @param v8Proxy the HTTP interface URL space normalizer for all other paths (cannot be {@code null}).
   */
  @Autowired
  WebfluxG5HttpTemplateFactory(final IInstanceProperties settings, final Scheduler scheduler,
    final ITimeService timeService, WebfluxRequestTracker registry, CommonProxy commonProxy,
    ApplicationsProxy applicationsProxy, DefaultProxy v8Proxy) {
    this.instanceProperties = settings;
    this.scheduler = scheduler;
    this.timeService = timeService;
    this.commonProxy = commonProxy;
    this.registry = registry;
    this.applicationsProxy = applicationsProxy;
    this.defaultProxy = v8Proxy;
  }

  /** {@inheritDoc} */
  @Override
  @Nonnull
  public ResponseBodyWriter handle(final ServerWebExchange serverWebExchange, final String rootContext,
    final WebSession session, final Interruptible interrupter) {
    validateArguments(serverWebExchange, rootContext, session, interrupter);
    // Create a request template.
    WebFluxHttpRequest template;
    // Only requests whose first path segment is exactly "applications" use the applications URL
    // normalizer; every other path, including an empty one, goes to the default normalizer.
    if ("applications".equals(getPathSegment(serverWebExchange))) {
      template = WebFluxHttpRequest.create(serverWebExchange, rootContext, timeService, commonProxy, applicationsProxy, session);
    } else {
      template = WebFluxHttpRequest.create(serverWebExchange, rootContext, timeService, commonProxy, defaultProxy, session);
    }
    // Create a request handler.
    return new WebfluxRequestHandler(template, scheduler, instanceProperties.showFailureDetailsToUser(), registry, interrupter);
  }

  @Nonnull
  private String getPathSegment(ServerWebExchange serverWebExchange) {
    // Takes the first path element after the application context, element 0 being the leading
    // separator. For "/applications/x" this gives "applications"; for "/" it gives "".
    PathContainer path = serverWebExchange.getRequest().getPath().pathWithinApplication();
    return path.subPath(Math.min(1, path.elements().size()), Math.min(2, path.elements().size())).value();
  }

  /**
   * Checks arguments to the {@link #handle(ServerWebExchange, String, WebSession, Interruptible)} method.
   *
   * @param serverWebExchange the Spring Web's request/response.
   * @param rootContext the root context value.
   * @param session session
   * @param interrupter interrupter
   * @throws IllegalArgumentException if any of the arguments are incorrect.
   */
  private void validateArguments(final ServerWebExchange serverWebExchange, final String rootContext,
    final WebSession session, final Interruptible interrupter) {
    if (serverWebExchange == null) {
      throw new IllegalArgumentException("serverWebExchange must not be null.");
    }
    // A blank root context is rejected; the root path is passed as "/" instead.
    if ((rootContext == null) || rootContext.isBlank()) {
      throw new IllegalArgumentException("endpointRootPath must not be null or empty (it may be \"/\").");
    }
    if (session == null) {
      throw new IllegalArgumentException("session must not be null.");
    }
    if (interrupter == null) {
      throw new IllegalArgumentException("interrupter must not be null.");
    }
    // A null method means Spring could not map the verb to a known HTTP method; the raw value is
    // put in the message to help diagnosis.
    if (serverWebExchange.getRequest().getMethod() == null) {
      throw new IllegalArgumentException("The unknown request method: "
        + serverWebExchange.getRequest().getMethodValue());
    }
  }

}
