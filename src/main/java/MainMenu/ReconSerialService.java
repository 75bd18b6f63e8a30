/*
 * Runs command-and-response exchanges over one jssc serial port, with a single shared instance for
 * each port name kept in a static map. write records the command as the one pending request and
 * sends it on a per-port writer thread. It returns a future that the RXCHAR listener completes
 * once buffered input forms a full response. awaitResponse sets how a response is recognised (a
 * character count or a trailing newline) and arms a read timeout on the shared scheduler thread.
 * One lock guards all request and buffer state, and a write that stalls past two seconds closes
 * the port and drops the instance from the map.
 */
package MainMenu;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public final class ReconSerialService implements SerialPortEventListener {
    /**
     * One daemon thread shared by every instance runs both write and read timeouts, so a slow
     * timeout handler delays all ports' timers, and being a daemon it never keeps the JVM alive.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ReconSerialServiceScheduler");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Limit for writeString to return; on expiry handleWriteTimeout tears the whole instance down,
     * whereas a read timeout only fails the request.
     */
    private static final long WRITE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(2);
    /**
     * Keyed by port name, so two SerialPort objects with the same name share one service;
     * disposeAfterWriteTimeout removes the entry so the next forPort call builds a new one.
     */
    private static final Map<String, ReconSerialService> SERVICES = new ConcurrentHashMap<>();

    private final SerialPort serialPort;
    private final ExecutorService writeExecutor;
    /**
     * Guards pendingRequest, lastRequest and responseBuffer, which callers of write and
     * awaitResponse, the jssc event thread and the scheduler thread all touch.
     */
    private final Object lock = new Object();
    /**
     * The request incoming data is matched against; when null, received data is logged and
     * discarded.
     */
    private PendingRequest pendingRequest;
    /**
     * Kept after the request finishes, so an awaitResponse call made after the response already
     * arrived returns that completed future instead of waiting again.
     */
    private PendingRequest lastRequest;
    /**
     * Collects chunks from serialEvent until finalizeRequestLocked sees a complete response; it is
     * cleared whenever the pending request changes or ends.
     */
    private final StringBuilder responseBuffer = new StringBuilder();

    private ReconSerialService(SerialPort serialPort) throws SerialPortException {
        this.serialPort = serialPort;
        // One writer thread per instance keeps writes in order and lets a blocked writeString be
        // abandoned without blocking the caller or the scheduler.
        this.writeExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                String portName = serialPort.getPortName();
                Thread thread = new Thread(r, portName == null ? "ReconSerialServiceWriter" : "ReconSerialServiceWriter-" + portName);
                thread.setDaemon(true);
                return thread;
            }
        });
        ensureOpen();
        registerListener();
    }

    /**
     * Returns the shared service for the port's name, creating it on first use. A port without a
     * name is rejected because the name is the map key. Failures to create or reopen are both
     * rethrown as IllegalStateException, so callers see no checked exception.
     */
    public static ReconSerialService forPort(final SerialPort serialPort) {
        Objects.requireNonNull(serialPort, "serialPort");
        String portName = serialPort.getPortName();
        if (portName == null) {
            throw new IllegalStateException("Serial port does not provide a name.");
        }
        // If the stored service was built from a different SerialPort object with the same name,
        // that stored object is the one reopened and used, not the argument.
        ReconSerialService service = SERVICES.computeIfAbsent(portName, key -> createService(serialPort));
        try {
            service.ensureOpen();
            service.registerListener();
            return service;
        } catch (SerialPortException ex) {
            throw new IllegalStateException("Unable to reinitialize serial service for " + portName, ex);
        }
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    private static ReconSerialService createService(final SerialPort serialPort) {
        try {
            return new ReconSerialService(serialPort);
        } catch (SerialPortException ex) {
            throw new IllegalStateException("Unable to initialize serial service for " + serialPort.getPortName(), ex);
        }
    }

    private void ensureOpen() throws SerialPortException {
        if (!serialPort.isOpened()) {
            serialPort.openPort();
        }
    }

    private void registerListener() throws SerialPortException {
        try {
            // jssc reports a repeated listener registration as a SerialPortException of this type.
            // Ignoring just that type makes the call repeatable on every forPort lookup, while
            // other failures still propagate.
            serialPort.addEventListener(this, SerialPort.MASK_RXCHAR);
        } catch (SerialPortException ex) {
            if (!"Event listener already added".equals(ex.getExceptionType())) {
                throw ex;
            }
        }
    }

    /**
     * Any unfinished earlier request is failed with IllegalStateException, so each port has one
     * command in flight. The returned future ends with the response text, or exceptionally on
     * write failure, write timeout, read timeout or port error. Without an awaitResponse call it
     * still completes on a newline-terminated response, but no read timeout is armed.
     */
    public CompletableFuture<String> write(String command) throws SerialPortException {
        // The port is opened before the request is stored, so a failed open leaves none pending.
        ensureOpen();
        PendingRequest request = new PendingRequest(command);
        synchronized (lock) {
            if (pendingRequest != null && !pendingRequest.future.isDone()) {
                Logging.main("Replacing pending command on " + serialPort.getPortName() + " before a response was received.");
                pendingRequest.future.completeExceptionally(new IllegalStateException("Command replaced before response."));
            }
            pendingRequest = request;
            lastRequest = request;
            // Leftover bytes from an earlier exchange are dropped so they cannot become part of
            // this command's response.
            responseBuffer.setLength(0);
        }
        // A SerialPortException is wrapped so the future completes exceptionally; whenComplete
        // unwraps it again before failing the request.
        CompletableFuture<Boolean> writeFuture = CompletableFuture.supplyAsync(() -> {
            try {
                return serialPort.writeString(command);
            } catch (SerialPortException ex) {
                throw new CompletionException(ex);
            }
        }, writeExecutor);
        // A single-element array lets the completion callback reach the timer. It is filled before
        // whenComplete is registered, so the callback always sees it.
        final ScheduledFuture<?>[] writeTimeoutHolder = new ScheduledFuture<?>[1];
        writeTimeoutHolder[0] = SCHEDULER.schedule(() -> {
            handleWriteTimeout(request, writeFuture);
        }, WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // Cancelling the write timer first keeps a finished write from being torn down later. A
        // false return from writeString is turned into a SerialPortException failure.
        writeFuture.whenComplete((success, throwable) -> {
            ScheduledFuture<?> timeout = writeTimeoutHolder[0];
            if (timeout != null) {
                timeout.cancel(false);
            }
            // A cancelled write is one that timed out; handleWriteTimeout fails the request.
            if (throwable != null) {
                if (!request.future.isDone() && !(throwable instanceof CancellationException)) {
                    Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null
                            ? throwable.getCause() : throwable;
                    handleWriteFailure(request, cause);
                }
                return;
            }
            if (!Boolean.TRUE.equals(success)) {
                handleWriteFailure(request, new SerialPortException(serialPort.getPortName(), "writeString", "Unable to send command"));
                return;
            }
            AppUI.lastSentCommand = command;
            Logging.main("Sent command on " + serialPort.getPortName() + ": " + command.trim());
        });
        return request.future;
    }

    /**
     * Sets the response rule on the current request. A value above zero completes once the buffer
     * holds that many characters, and zero or less needs a trailing newline. Data that arrived
     * before this call is checked at once, so an early response still completes; otherwise the
     * read timer is armed. With no request at all, a placeholder with a null command is created to
     * catch unsolicited output.
     */
    public CompletableFuture<String> awaitResponse(int expectedByteLength, long timeoutMillis) {
        PendingRequest request;
        String response = null;
        synchronized (lock) {
            request = pendingRequest;
            if (request == null) {
                request = lastRequest;
            }
            if (request == null) {
                request = new PendingRequest(null);
                pendingRequest = request;
                lastRequest = request;
            }
            request.expectedByteLength = expectedByteLength;
            if (!request.future.isDone()) {
                response = finalizeRequestLocked(request);
                if (response == null) {
                    scheduleTimeout(request, timeoutMillis);
                }
            }
        }
        if (response != null) {
            Logging.main("Received response from " + serialPort.getPortName() + ": " + response.trim());
            // Completed outside the lock so dependent stages do not run while it is held.
            request.future.complete(response);
        }
        return request.future;
    }

    /**
     * A timeout of zero or less arms nothing, so the request waits until answered or replaced.
     * Re-arming cancels the earlier timer, so repeated calls measure the wait from the latest one.
     */
    private void scheduleTimeout(PendingRequest request, long timeoutMillis) {
        if (timeoutMillis <= 0L) {
            return;
        }
        synchronized (lock) {
            if (request.future.isDone()) {
                return;
            }
            if (request.timeoutFuture != null) {
                request.timeoutFuture.cancel(false);
            }
            request.timeoutFuture = SCHEDULER.schedule(() -> {
                handleTimeout(request, timeoutMillis);
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void handleTimeout(PendingRequest request, long timeoutMillis) {
        synchronized (lock) {
            // A request that was replaced, answered or failed meanwhile is left alone, so a late
            // timer never fails a newer command.
            if (pendingRequest != request || request.future.isDone()) {
                return;
            }
            pendingRequest = null;
            responseBuffer.setLength(0);
        }
        String commandDescription = request.command == null ? "<unsolicited>" : request.command.trim();
        Logging.main("Timeout after " + timeoutMillis + " ms waiting for response on " + serialPort.getPortName() + " (command: " + commandDescription + ")");
        request.future.completeExceptionally(new TimeoutException("Timeout waiting for response on " + serialPort.getPortName()));
    }

    /**
     * CompletableFuture.cancel does not interrupt the running task; the later shutdownNow in
     * disposeAfterWriteTimeout interrupts the writer thread.
     */
    private void handleWriteTimeout(PendingRequest request, final CompletableFuture<Boolean> writeFuture) {
        if (writeFuture != null) {
            writeFuture.cancel(true);
        }
        String commandDescription = request.command == null ? "<unsolicited>" : request.command.trim();
        Logging.main("Timeout after " + WRITE_TIMEOUT_MILLIS + " ms waiting to write on " + serialPort.getPortName()
                + " (command: " + commandDescription + ")");
        try {
            if (serialPort.isOpened()) {
                serialPort.closePort();
            }
        } catch (SerialPortException closeEx) {
            Logging.main("Unable to close port " + serialPort.getPortName() + " after write timeout: " + closeEx.getMessage());
        }
        disposeAfterWriteTimeout();
        // Failed only once the service is gone, so a caller that retries opens a new one.
        handleWriteFailure(request, new TimeoutException("Timeout writing to " + serialPort.getPortName()));
    }

    /**
     * State is cleared only if this is still the pending request, so failing an old write cannot
     * wipe a newer command's buffer. The future is failed either way unless it is already done.
     */
    private void handleWriteFailure(PendingRequest request, Throwable throwable) {
        if (request == null || throwable == null) {
            return;
        }
        synchronized (lock) {
            if (pendingRequest == request) {
                if (request.timeoutFuture != null) {
                    request.timeoutFuture.cancel(false);
                }
                pendingRequest = null;
                responseBuffer.setLength(0);
            }
        }
        if (!request.future.isDone()) {
            request.future.completeExceptionally(throwable);
        }
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        // getEventValue is the number of bytes waiting for an RXCHAR event, and all of them are
        // read at once.
        if (!event.isRXCHAR() || event.getEventValue() <= 0) {
            return;
        }
        try {
            String payload = serialPort.readString(event.getEventValue());
            if (payload == null || payload.isEmpty()) {
                return;
            }
            handleIncomingData(payload);
        } catch (SerialPortException ex) {
            // A read error fails whichever request is pending instead of escaping on the jssc
            // event thread.
            failPending(ex);
        }
    }

    private void handleIncomingData(String payload) {
        String response;
        PendingRequest request;
        synchronized (lock) {
            // Data is appended before the request check and then cleared if nobody waits, so
            // unsolicited bytes never leak into the next response.
            responseBuffer.append(payload);
            request = pendingRequest;
            if (request == null) {
                Logging.main("Received unsolicited data on " + serialPort.getPortName() + ": " + payload.trim());
                responseBuffer.setLength(0);
                return;
            }
            response = finalizeRequestLocked(request);
            if (response == null) {
                return;
            }
        }
        Logging.main("Received response from " + serialPort.getPortName() + ": " + response.trim());
        request.future.complete(response);
    }

    /**
     * Must be called holding lock. Returns the full buffered text and ends the request, or null to
     * keep waiting. Example: with expected length 10, "OK\r" (3 chars) completes on the carriage
     * return, and 10 characters without a newline complete on length. With -1, "OK" waits and
     * "OK\n" completes. Line endings and extra characters stay in the result.
     */
    private String finalizeRequestLocked(PendingRequest request) {
        if (request == null || request.future.isDone()) {
            return null;
        }
        if (pendingRequest != request) {
            return null;
        }
        if (responseBuffer.length() == 0) {
            return null;
        }
        boolean requiresNewline = request.expectedByteLength <= 0;
        boolean hasExpectedLength = request.expectedByteLength > 0 && responseBuffer.length() >= request.expectedByteLength;
        boolean isTerminatedByNewline = false;
        if (!hasExpectedLength) {
            // Only the final character is checked, so a newline inside a chunk that is followed by
            // more data does not end the response.
            char lastChar = responseBuffer.charAt(responseBuffer.length() - 1);
            isTerminatedByNewline = (lastChar == '\n' || lastChar == '\r');
            if (!isTerminatedByNewline && requiresNewline) {
                Logging.main("Waiting for newline-terminated response on " + serialPort.getPortName() + " (collected " + responseBuffer.length() + " bytes)");
                return null;
            }
            if (!isTerminatedByNewline) {
                return null;
            }
        }
        String response = responseBuffer.toString();
        if (request.timeoutFuture != null) {
            request.timeoutFuture.cancel(false);
        }
        pendingRequest = null;
        responseBuffer.setLength(0);
        return response;
    }

    private void failPending(Exception ex) {
        PendingRequest request;
        synchronized (lock) {
            request = pendingRequest;
            if (request == null) {
                return;
            }
            if (request.timeoutFuture != null) {
                request.timeoutFuture.cancel(false);
            }
            pendingRequest = null;
            responseBuffer.setLength(0);
        }
        String commandDescription = request.command == null ? "<unsolicited>" : request.command.trim();
        Logging.main("Serial error on " + serialPort.getPortName() + " for command " + commandDescription + ": " + ex.getMessage());
        request.future.completeExceptionally(ex);
    }

    private void disposeAfterWriteTimeout() {
        writeExecutor.shutdownNow();
        try {
            serialPort.removeEventListener();
        } catch (SerialPortException listenerEx) {
            Logging.main("Unable to remove event listener for " + serialPort.getPortName() + " after write timeout: " + listenerEx.getMessage());
        }
        String portName = serialPort.getPortName();
        // The entry is removed only if it still maps to this instance, so a newer service under
        // the same name is kept.
        if (portName != null && SERVICES.remove(portName, this)) {
            Logging.main("Disposed ReconSerialService for " + portName + " after write timeout.");
        }
    }

    /**
     * expectedByteLength starts at -1, meaning newline-terminated, until awaitResponse sets it.
     */
    private static final class PendingRequest {
        private final String command;
        private final CompletableFuture<String> future = new CompletableFuture<>();
        private volatile int expectedByteLength = -1;
        private volatile ScheduledFuture<?> timeoutFuture;

        private PendingRequest(String command) {
            this.command = command;
        }
    }
}
