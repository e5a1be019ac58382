package com.e1c.g5rt.server.g5rt.http.webflux.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.rt.http.errors.StreamClosedException;
import com.e1c.g5rt.appengine.core.http.espi.HttpServerRequest;
import com.e1c.g5rt.server.g5rt.http.webflux.Interruptible;
import com.e1c.g5rt.server.g5rt.http.webflux.ResponseBodyWriter;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.netty.channel.AbortedException;

final class WebfluxRequestHandler implements ResponseBodyWriter {

  /** The logging facility. */
  private static final Logger log = LoggerFactory.getLogger(WebfluxRequestHandler.class);

  /** The "Content-Length" header name. */
  private static final String CONTENT_LENGTH_HEADER = "content-length";

  /** The request parent: a properly initialized {@link HttpServerRequest}. */
  private final WebFluxHttpRequest template;

  /** The scheduler. */
  private final Scheduler scheduler;

  /** The indicator whether to show the processing error details to user. */
  private final boolean showFailureDetails;

  /** The request registry. */
  private final WebfluxRequestTracker registry;

  /** The interrupter the request is bound to. */
  private final Interruptible interrupter;

  /**
   * Constructs an instance of this class.
   *
   * @param template the request parent: a properly initialized {@link HttpServerRequest}.
   * @param scheduler the scheduler.
   * @param showFailureDetails the flag whether to show the processing failure details to user.
   * @param registry the HTTP request registry.
   * @param interrupter the interrupter the request is bound to.
   */
  WebfluxRequestHandler(final WebFluxHttpRequest template, final Scheduler scheduler,
    final boolean showFailureDetails, final WebfluxRequestTracker registry, final Interruptible interrupter) {
    this.template = template;
    this.scheduler = scheduler;
    this.showFailureDetails = showFailureDetails;
    this.registry = registry;
    this.interrupter = interrupter;
  }

  /** {@inheritDoc} */
  @Override
  @Nonnull
  public Mono<Void> writeBody(final Consumer<HttpServerRequest> consumer) {
    if (consumer == null) {
      throw new IllegalArgumentException("function must not be null");
    }
    // Registered before scheduling so the interrupter can already be reached while the task waits
    // in the scheduler queue.
    registry.register(template.getBaseUri().toEncodedString(), interrupter);
    try {
      CompletableFuture<Void> result = new CompletableFuture<>();
      AtomicBoolean started = new AtomicBoolean(false);
      Disposable disposable =
        scheduler.schedule(new ScheduledRequestTask(Thread.currentThread(), started, consumer, result));
      // Only logs a warning; the cancellation path was checked against SchedulerTask, and another
      // Disposable type may react differently to dispose().
      if (log.isDebugEnabled() && !"reactor.core.scheduler.SchedulerTask".equals(disposable.getClass().getName())) {
        log.debug(
          "Disposable is of type {} instead {}. The cancellation logic could be compromised because it was tested with the latter.",
          disposable.getClass().getName(), "reactor.core.scheduler.SchedulerTask");
      }
      // Installed after scheduling, so a cancel() arriving between the two calls has no future to
      // act on yet.
      interrupter.setFuture(new ProcessingFuture(started, disposable, result));
      // Unregistration is tied to the end of the response stream, not to the task, so the request
      // can still be aborted until the response finishes.
      return template.getResponse().getWriteCompletion().doFinally(sig -> registry.unregister(interrupter));
    }
    catch (RejectedExecutionException e) {
      // The scheduler rejected the request processing.
      registry.unregister(interrupter);
      // Nothing was scheduled, so the registration made above is undone before the rejection is
      // passed on to the caller.
      throw e;
    }
  }

  /** Drains the request body quietly. */
  private void drainRequestBody() {
    if (!template.isBodyConsumed()) {
      try {
        // 64 KiB scratch buffer; its contents are thrown away, and only reaching end of stream
        // matters.
        byte[] buffer = new byte[65536];
        // Stops on a read of 0 as well as -1, so a stream that returns 0 bytes ends the drain
        // early.
        while (template.getRequestBody().read(buffer) > 0) {
          // Read and discard.
          // Read all until the end of stream...
        }
        template.getRequestBody().close();
      }
      catch (StreamClosedException | AbortedException ignore) {
        // The stream is already closed by client.
      }
      catch (IOException e) {
        // An IOException under interruption is expected during cancellation and is logged at debug
        // level instead of as a warning.
        if (Thread.currentThread().isInterrupted()) {
          log.debug("The request body read function has been interrupted (notwithstanding it has been read"
            + " and discarded).", e);
        }
        else {
          log.warn("Failed to read and close the request body stream.", e);
        }
      }
    }
  }

  /** Closes the response body stream quietly. */
  private void closeResponseBody() {
    try {
      template.getResponse().content().close();
    }
    catch (StreamClosedException | AbortedException ignore) {
      // The stream is already closed by client.
    }
    catch (IOException e) {
      if (Thread.currentThread().isInterrupted()) {
        log.debug("The response body stream wasn't properly closed owing to interruption.", e);
      }
      else {
        log.warn("Failed to close the response body stream.", e);
      }
    }
  }

  /** Destroys the response body stream quietly. */
  private void destroyResponseBody() {
    try {
      template.getResponse().getResponseBuffer().cancel();
    }
    catch (Exception e) {
      if (Thread.currentThread().isInterrupted()) {
        log.debug("The response body stream was destroyed owing to interruption.", e);
      }
      else {
        log.warn("The response body stream was destroyed.", e);
      }
    }
  }

  /** The scheduled request processing task. */
  private class ScheduledRequestTask implements Runnable {

    /** The caller thread. */
    private final Thread callerThread;

    /** The flag indicating that the request processing has been started already. */
    private final AtomicBoolean started;

    /** The handler writing the response body. */
    private final Consumer<HttpServerRequest> function;

    /** The processing result handle. */
    private final CompletableFuture<Void> result;

    /**
     * Constructs an instance of this class.
     *
     * @param callerThread the thread prepared this task for execution.
     * @param started the flag indicating that the request processing has been started already.
     * @param function the response body writing handler.
     * @param result the request processing result handle.
     */
    ScheduledRequestTask(final Thread callerThread, final AtomicBoolean started,
      final Consumer<HttpServerRequest> function, final CompletableFuture<Void> result) {
      this.callerThread = callerThread;
      this.started = started;
      this.function = function;
      this.result = result;
    }

    @Override
    public void run() {
      try {
        // The cancellation logic relies on the task running on a different thread than the one
        // that scheduled it; running inline would let the task finish before the ProcessingFuture
        // is installed, so the caller would never get a future able to cancel it.
        if (callerThread == Thread.currentThread()) {
          throw new UnsupportedOperationException(
            "scheduler cannot use a calling thread for the scheduled task execution owing to the cancellation logic."
          );
        }
        // The "started" flag is the single arbitration point with ProcessingFuture#cancel():
        // whichever side flips it from false to true first owns writing the response, so the
        // response is never written twice.
        if (!started.compareAndSet(false, true)) {
          // The request got cancelled even before it was started.
          return;
        }
        // Parse the request: attributes, forms, etc.
        template.parseFormBody();
        // Call client's handler.
        function.accept(template);
        // Drain the request body (quietly).
        drainRequestBody();
        // Close the response body (quietly).
        closeResponseBody();
        result.complete(null);
      }
      catch (Exception e) {
        // Note: we need to know whether the request processing was interrupted in order to realize whether the task
        // was cancelled (by a ProcessingFuture#cancel() below).
        boolean interrupted = Thread.interrupted();
        // First of all, drain the request body (quietly).
        drainRequestBody();
        // Second, read the "interrupted" flag once again as the Reactor code may have thrown it while draining the
        // request body.
        interrupted |= Thread.interrupted();
        // If there's nowhere to write the response failure details to, just destroy the response body.
        if (!template.getResponse().isCommitted()) {
          // Discards whatever the handler had put in the response so far, so the error status and
          // body are not mixed with partial output.
          if (template.getResponse().isUnframed()) {
            template.getResponse().resetBuffered();
          }
          else {
            template.getResponse().reset();
          }
          int status;
          String errorMessage;
          if (e instanceof HttpErrorException) {
            HttpErrorException httpException = (HttpErrorException) e;
            status = httpException.status();
            if (showFailureDetails) {
              errorMessage = Throwables.getStackTraceAsString(httpException);
            }
            else {
              // With details hidden, only the exception's own message is sent; a null message
              // becomes an empty body with a zero Content-Length.
              errorMessage = (httpException.getLocalizedMessage() != null) ? httpException.getLocalizedMessage() : "";
            }
            template.getResponse().headers().add(httpException.headers());
          }
          else {
            status = 500;
            if (showFailureDetails) {
              errorMessage = Throwables.getStackTraceAsString(e);
            }
            else {
              // For non-HTTP failures nothing is disclosed without the details flag: a bare 500
              // with an empty body.
              errorMessage = "";
            }
          }
          template.getResponse().setStatusCode(status);
          try {
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              byte[] response = errorMessage.getBytes(StandardCharsets.UTF_8);
              // Content-Length must be the UTF-8 byte count, not the character count; for example
              // "é" is 1 character but 2 bytes.
              template.getResponse().headers().set(CONTENT_LENGTH_HEADER, response.length);
              template.getResponse().getResponseBuffer().write(response);
            }
            else {
              template.getResponse().headers().set(CONTENT_LENGTH_HEADER, 0);
            }
          }
          catch (IOException e2) {
            // A failure to write the error body is kept on the original exception, so the logged
            // and propagated error still shows the root cause.
            e.addSuppressed(e2);
          }
          finally {
            closeResponseBody();
          }
        }
        else {
          // Headers are already on the wire, so a status cannot be sent; destroying the body tells
          // the client the response is broken rather than ending it as if it were complete.
          destroyResponseBody();
        }
        if (e instanceof HttpErrorException) {
          log.trace("Request processing resulted in the HTTP error.", e);
        }
        else if (interrupted) {
          log.trace("Request processing has been interrupted.", e);
        }
        else {
          log.warn(IMessageList.Messages.requestProcessingFunctionFailure(), e);
        }
        // Interruption, whether raised or only flagged, is reported as a cancellation of the
        // result rather than as an execution failure.
        if (e instanceof InterruptedException || interrupted) {
          Thread.currentThread().interrupt(); // Restore the interrupted status as it gets cleared upon InterruptedException is thrown.
          result.cancel(true);
        }
        else {
          result.completeExceptionally(e);
        }
      }
    }

  }

  /** The processing result handle. */
  private class ProcessingFuture implements Future<Void> {

    /** The flag indicating that the request processing has been started already. */
    private final AtomicBoolean started;

    /** The scheduled request processing task disposable. */
    private final Disposable disposable;

    /** The real task processing result. Used, for example, to react on the task termination. */
    private final CompletableFuture<Void> result;

    /**
     * Constructs an instance of this class.
     *
     * @param started the flag indicating that the request processing has been started already.
     * @param disposable the request processing task handle.
     * @param result the task execution result holder.
     */
    ProcessingFuture(final AtomicBoolean started, final Disposable disposable, final CompletableFuture<Void> result) {
      this.started = started;
      this.disposable = disposable;
      this.result = result;
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
      if (!result.isDone()) {
        // Remove the task from the scheduler.
        disposable.dispose();
        // If the scheduler hasn't scheduled the task yet and never will, complete the response.
        // Note the "started" flag cannot be changed by the scheduled task after this while the "disposable" is not
        // "discarded" yet.
        if (started.compareAndSet(false, true)) {
          // Drain the request body (quietly).
          drainRequestBody();
          // Write the error indication into the response if not written yet.
          try {
            template.getResponse().setStatusCode(500);
            if (showFailureDetails) {
              String message = "The request processing has been cancelled by the administrator.";
              template.getResponse().setContentType(ContentType.parse("text/plain"));
              // message.length() equals the byte count here only because the text is pure ASCII; a
              // non-ASCII message would need the UTF-8 byte length.
              template.getResponse().headers().set(CONTENT_LENGTH_HEADER, message.length());
              template.getResponse().getResponseBuffer().write(message.getBytes(StandardCharsets.UTF_8));
              template.getResponse().getResponseBuffer().close();
            }
            else {
              template.getResponse().headers().set(CONTENT_LENGTH_HEADER, 0);
              template.getResponse().getResponseBuffer().close();
            }
          }
          catch (Exception e) {
            log.warn(IMessageList.Messages.failedToWriteResponseOnCancellation(), e);
          }
          result.cancel(true);
        }
        // Reports success even if the task was already running; that task then sees the
        // interruption and cancels the result itself.
        return true;
      }
      else {
        // Once done, cancel() changes nothing and only reports whether the earlier outcome was a
        // cancellation.
        return result.isCancelled();
      }
    }

    @Override
    public boolean isCancelled() {
      return result.isCancelled();
    }

    @Override
    public boolean isDone() {
      return result.isDone();
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
      return awaitResult();
    }

    @Override
    public Void get(final long timeout, final TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
      return awaitResultWithTimeout(timeout, unit);
    }

    /**
     * Awaits the task completion and returns the result.
     *
     * @return the task result.
     * @throws InterruptedException if the waiting thread is interrupted.
     * @throws ExecutionException if the task execution throws an exception.
     */
    public Void awaitResult() throws InterruptedException, ExecutionException {
      return result.get();
    }

    /**
     * Awaits the task completion within the specified timeout.
     *
     * @param timeout the maximum time to wait for the task completion.
     * @param unit the timeout unit.
     * @return the task result, or {@code null} if there is no such.
     * @throws InterruptedException if the waiting thread is interrupted.
     * @throws ExecutionException if the task execution throws an exception.
     * @throws TimeoutException if the timeout expires before the result becomes available.
     */
    public Void awaitResultWithTimeout(final long timeout, final TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
      return result.get(timeout, unit);
    }

  }

}
