/*
 * Sends a command to a serial device and exposes the reply as a future that completes once. send
 * creates the result future. executeSend looks up the port's ReconSerialService, writes the
 * command and asks for a response of the expected length within a timeout chosen by device type,
 * and attachHandlers routes the outcome. A timeout goes to handleTimeout, which purges the port
 * and calls executeSend again with the same result future, so a command is written at most twice.
 * Lookup, write, cancellation and other errors complete the future exceptionally without retry.
 */
package MainMenu;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Provides a reusable path for issuing Serial Port commands whose responses are
 * delivered asynchronously.
 */
public final class SerialCommandExecutor {

    /**
     * This counts the first write plus retries. With 2, a timed-out command is written once more,
     * and a second timeout fails the result.
     */
    private static final int MAX_ATTEMPTS = 2;

    private SerialCommandExecutor() {
    }

    /**
     * Sends a serial command to the configured {@link SerialPort}.
     * <p>
     * The write operation and response gathering are queued on the
     * {@link ReconSerialService} for the port; a timed-out command is retried once.
     *
     * @param port               configured {@link SerialPort} instance
     * @param command            command to write
     * @param expectedByteLength number of bytes associated with the command response
     * @return a {@link CompletableFuture} that will complete with the device response
     */
    public static CompletableFuture<String> send(SerialPort port, String command, int expectedByteLength) {
        Objects.requireNonNull(port, "port");
        Objects.requireNonNull(command, "command");

        CompletableFuture<String> result = new CompletableFuture<>();
        // Attempt numbering starts at 1, and handleTimeout compares it against MAX_ATTEMPTS to
        // decide whether another write is allowed.
        executeSend(port, command, expectedByteLength, 1, result);
        return result;
    }

    private static void executeSend(SerialPort port,
                                    String command,
                                    int expectedByteLength,
                                    int attempt,
                                    CompletableFuture<String> result) {
        // A retry re-enters here with the caller's future, so if the caller has already completed
        // or cancelled it, nothing is written.
        if (result.isDone()) {
            return;
        }

        ReconSerialService service;
        try {
            // Failing to get the port's service ends the command at once without retry.
            service = ReconSerialService.forPort(port);
        } catch (IllegalStateException ex) {
            Logging.main("Unable to queue command on " + port.getPortName() + ": " + ex.getMessage());
            result.completeExceptionally(ex);
            return;
        }
        try {
            service.write(command);
        } catch (SerialPortException ex) {
            Logging.main("Unable to queue command on " + port.getPortName() + ": " + ex.getMessage());
            result.completeExceptionally(ex);
            return;
        }
        // The response is awaited only after the write succeeds.
        CompletableFuture<String> responseFuture = service.awaitResponse(expectedByteLength, determineTimeoutMillis());
        attachHandlers(port, responseFuture, command, expectedByteLength, attempt, result, true);
    }

    private static void attachHandlers(SerialPort port,
                                       CompletableFuture<String> responseFuture,
                                       String command,
                                       int expectedByteLength,
                                       int attempt,
                                       CompletableFuture<String> result,
                                       boolean allowRetry) {
        responseFuture.whenComplete((response, throwable) -> {
            // Completions that arrive after the result is already finished are ignored, so the
            // result is completed only once.
            if (result.isDone()) {
                return;
            }
            if (throwable == null) {
                if (response == null) {
                    Logging.main("Received null response from " + port.getPortName() + ".");
                } else {
                    Logging.main(response);
                }
                // A null response still counts as success; it is only logged differently.
                result.complete(response);
                return;
            }

            // Unwrapping CompletionException lets a TimeoutException wrapped by a dependent stage
            // still be recognised as a timeout and retried.
            Throwable cause = throwable instanceof CompletionException ? throwable.getCause() : throwable;
            Throwable causeToCheck = cause;
            if (causeToCheck instanceof TimeoutException timeout) {
                handleTimeout(port, command, expectedByteLength, attempt, result, allowRetry, timeout);
                return;
            }

            if (cause instanceof CancellationException) {
                Logging.main("Command on " + port.getPortName() + " was cancelled.");
            } else {
                String commandDescription = command == null ? "<unspecified>" : command.trim();
                Logging.main("Serial port exception encountered. Unable to read response for " + commandDescription + " on " + port.getPortName() + ": " + cause.getMessage());
            }
            // Cancellation and other errors are not retried; the unwrapped cause is passed to the
            // caller.
            result.completeExceptionally(cause);
        });
    }

    private static void handleTimeout(SerialPort port,
                                      String command,
                                      int expectedByteLength,
                                      int attempt,
                                      CompletableFuture<String> result,
                                      boolean allowRetry,
                                      TimeoutException cause) {
        Logging.main("Timed out waiting for response on " + port.getPortName() + ".");
        // Every shown call passes allowRetry as true, so the attempt count decides: attempt 1
        // retries, attempt 2 fails.
        if (allowRetry && attempt < MAX_ATTEMPTS && command != null) {
            Logging.main("No response from " + port.getPortName() + "... let's attempt write last command to this port one more time.");
            Logging.main("Confirm CommPort @ " + port + " / Confirm Byte Length = " + expectedByteLength);
            // Buffers are cleared before rewriting so that bytes left from the timed-out exchange
            // are not taken as the new response.
            purge(port);
            Logging.main("Attempting to issue the last written command: " + command.trim());
            // The same result future is passed on, so the caller's future covers both attempts.
            executeSend(port, command, expectedByteLength, attempt + 1, result);
            return;
        }
        if (attempt > 1 && allowRetry) {
            Logging.main("Timeout after retry on " + port.getPortName() + ".");
        }
        result.completeExceptionally(cause);
    }

    private static void purge(SerialPort port) {
        try {
            port.purgePort(SerialPort.PURGE_RXCLEAR);
            port.purgePort(SerialPort.PURGE_TXCLEAR);
            port.purgePort(SerialPort.PURGE_RXABORT);
            port.purgePort(SerialPort.PURGE_TXABORT);
        } catch (SerialPortException ex) {
            // Purge errors are only logged, and the retry goes ahead regardless.
            Logging.main("Attempted to purge " + port.getPortName() + " but encountered: " + ex.getMessage());
        }
    }

    private static long determineTimeoutMillis() {
        // When MainMenuUI.appUI is null, this returns 2 seconds without consulting
        // AppUI.deviceType.
        if (MainMenuUI.appUI == null) {
            return TimeUnit.SECONDS.toMillis(2);
        }
        switch (AppUI.deviceType) {
            case RECON:
            case RECONPLUS:
            case RPM:
            case NONE:
                return TimeUnit.SECONDS.toMillis(2);
            case CWLM:
                return TimeUnit.SECONDS.toMillis(3);
            default:
                // Device types not listed above get the longest wait, 4 seconds.
                return TimeUnit.SECONDS.toMillis(4);
        }
    }
}
