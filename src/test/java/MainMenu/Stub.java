package MainMenu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs a stand-in of stubs/ for a test and keeps what it prints. */
final class Stub implements AutoCloseable {

    private final Process process;
    final List<String> output = new CopyOnWriteArrayList<>();
    // The first line: what it stands in for and where it listens
    final String started;

    /** The device stand-in, on a port name of its own. */
    static Stub device(String... options) throws Exception {
        return new Stub("stubs/device.py", "--link", "/dev/ttyUSB97", options);
    }

    /** An HTTP stand-in on a free loopback port. */
    static Stub server(String script, String... options) throws Exception {
        return server(script, 0, options);
    }

    static Stub server(String script, int port, String... options) throws Exception {
        return new Stub(script, "--port", Integer.toString(port), options);
    }

    /** The address an HTTP stand-in listens on. */
    String url() {
        return started.substring(started.indexOf("http://"));
    }

    private Stub(String script, String option, String value, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", script, option, value));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
        started = reader.readLine();
        if (started == null || !started.contains("listening")) {
            throw new IllegalStateException(script + " did not start: " + started);
        }
        Thread pump = new Thread(() -> reader.lines().forEach(output::add));
        pump.setDaemon(true);
        pump.start();
        ScanComm.clearCachedReconPort();
    }

    /** Ends the stand-in at once, as a device that is unplugged: the program's port stays open. */
    void unplug() throws Exception {
        process.destroyForcibly();
        process.waitFor();
    }

    @Override
    public void close() throws Exception {
        ScanComm.clearCachedReconPort();
        process.destroy();
        process.waitFor();
    }
}
