package MainMenu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs stubs/device.py for a test and keeps what it prints. */
final class DeviceStub implements AutoCloseable {

    private final Process process;
    final List<String> output = new CopyOnWriteArrayList<>();

    DeviceStub(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/device.py", "--link", "/dev/ttyUSB97"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
        String first = reader.readLine();
        if (first == null || !first.contains("listening")) {
            throw new IllegalStateException("device stand-in did not start: " + first);
        }
        Thread pump = new Thread(() -> reader.lines().forEach(output::add));
        pump.setDaemon(true);
        pump.start();
        ScanComm.clearCachedReconPort();
    }

    @Override
    public void close() throws Exception {
        ScanComm.clearCachedReconPort();
        process.destroy();
        process.waitFor();
    }
}
