package MainMenu;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Sends commands through the shared {@link ReconSerialService} for a port.
 */
public final class WriteComm {

	private WriteComm() {
	}

	/**
	 * Writes a command to the supplied port and returns a future that will be
	 * completed with the device response.
	 *
	 * @param commPort target serial port (non-null)
	 * @param input    command string to write (non-null)
	 * @return a {@link CompletableFuture} that contains the instrument response or an exception
	 */
	public static CompletableFuture<String> send(SerialPort commPort, String input) {
		// Both arguments are checked before any port lookup, so a null fails fast instead of
		// inside the serial service.
		Objects.requireNonNull(commPort, "commPort");
		Objects.requireNonNull(input, "input");
		ReconSerialService service;
		// Lookup and write failures are returned as already-failed futures rather than thrown, so
		// callers handle every error through the future.
		try {
			service = ReconSerialService.forPort(commPort);
		} catch (IllegalStateException ex) {
			Logging.main("Unable to queue command on " + commPort.getPortName() + ": " + ex.getMessage());
			return failedFuture(ex);
		}
		try {
			service.write(input);
		} catch (SerialPortException ex) {
			Logging.main("Unable to queue command on " + commPort.getPortName() + ": " + ex.getMessage());
			return failedFuture(ex);
		}
		// The response wait starts only after the write succeeded; a failed write never leaves a
		// pending wait behind.
		CompletableFuture<String> pending = service.awaitResponse(0, determineTimeoutMillis());
		pending.whenComplete((response, throwable) -> {
			if (throwable != null) {
				// Dependent stages wrap failures in CompletionException, so the cause is unwrapped
				// before testing for a timeout.
				Throwable cause = (throwable instanceof CompletionException && throwable.getCause() != null)
						? throwable.getCause()
						: throwable;
				// Only a timeout drops the cached Recon port; other failures are logged but keep
				// the cache.
				if (cause instanceof TimeoutException) {
					Logging.main("Write timed out on " + commPort.getPortName() + "; clearing cached Recon port.");
					ScanComm.clearCachedReconPort();
				}
				Logging.main("Write failure on " + commPort.getPortName() + ": " + cause.getMessage());
			}
		});
		return pending;
	}

	private static CompletableFuture<String> failedFuture(Exception ex) {
		CompletableFuture<String> future = new CompletableFuture<>();
		future.completeExceptionally(ex);
		return future;
	}

	/**
	 * Resolves the response timeout for the active device.
	 *
	 * @return timeout to apply to the current command in milliseconds
	 */
	private static long determineTimeoutMillis() {
		// With no UI yet, the 2 second default applies.
		if (MainMenuUI.appUI == null) {
			return TimeUnit.SECONDS.toMillis(2);
		}
		switch (AppUI.deviceType) {
			case CWLM:
				return TimeUnit.SECONDS.toMillis(3);
			case RECON:
			case RECONPLUS:
			case RPM:
			case NONE:
				return TimeUnit.SECONDS.toMillis(2);
			default:
				// Device types not listed get the longest wait, 4 seconds.
				return TimeUnit.SECONDS.toMillis(4);
		}
	}
}
