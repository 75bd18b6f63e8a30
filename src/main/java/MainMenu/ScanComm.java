package MainMenu;

import java.util.concurrent.TimeUnit;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Finds the monitor: opens each serial port in turn, probes it with :RV and keeps the first port
 * that answers, with the device type its answer names.
 */
class ScanComm {

    public static SerialPort scannedPort;

    /** Forgets the cached port, closing it, so the next scan probes every port again. */
    public static void clearCachedReconPort() {
        if (scannedPort != null) {
            try {
                if (scannedPort.isOpened()) {
                    scannedPort.closePort();
                }
            } catch (SerialPortException ex) {
                Logging.main("Unable to close " + scannedPort.getPortName() + ": " + ex.getMessage());
            }
        }
        scannedPort = null;
    }

    /**
     * Probes the cached port first, then every listed port. Returns true when a device answered;
     * AppUI.deviceType and ReconProtocol.firmwareVersion then hold what it reported.
     */
    public static boolean main() {
        if (scannedPort != null && probe(scannedPort)) {
            return true;
        }
        clearCachedReconPort();
        for (String portName : SerialPortList.getPortNames()) {
            Logging.main("ScanComm: probing " + portName);
            SerialPort port;
            try {
                // The port object the serial service opens and listens on, so closing it here
                // closes the one that service uses
                port = ReconSerialService.forPort(new SerialPort(portName)).getSerialPort();
                port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (IllegalStateException | SerialPortException ex) {
                Logging.main("ScanComm: unable to open " + portName + ": " + ex.getMessage());
                continue;
            }
            if (probe(port)) {
                scannedPort = port;
                return true;
            }
            try {
                port.closePort();
            } catch (SerialPortException ex) {
                Logging.main("ScanComm: unable to close " + portName + ": " + ex.getMessage());
            }
        }
        AppUI.deviceType = AppUI.RDevice.NONE;
        return false;
    }

    private static boolean probe(SerialPort port) {
        AppUI.deviceType = AppUI.RDevice.NONE;
        try {
            String reply = SerialCommandExecutor.send(port, ":RV\n", 0).get(10, TimeUnit.SECONDS);
            String[] parsed = reply.replaceAll("[\\r\\n]", "").split(",");
            if (parsed.length < 3 || !parsed[0].equals("=RV")) {
                return false;
            }
            ReconProtocol.firmwareVersion = parsed[2].trim();
            AppUI.deviceType = deviceFromModel(parsed[1].trim(), ReconProtocol.firmwareVersion);
            Logging.main("ScanComm: found " + AppUI.deviceType.displayName() + " on " + port.getPortName());
            return AppUI.deviceType != AppUI.RDevice.NONE;
        } catch (Exception ex) {
            Logging.main("ScanComm: no answer on " + port.getPortName());
            return false;
        }
    }

    /** CRM, CRM+ and RPM name the radon family; TM firmware's first digit names the tamper monitor. */
    static AppUI.RDevice deviceFromModel(String model, String firmware) {
        switch (model) {
            case "CRM+":
                return AppUI.RDevice.RECONPLUS;
            case "CRM":
                return AppUI.RDevice.RECON;
            case "RPM":
                return AppUI.RDevice.RPM;
            case "TM":
                AppUI.RDevice tamper = RecoverFile.determineTamperDeviceType(firmware);
                return tamper != null ? tamper : AppUI.RDevice.NONE;
            default:
                return AppUI.RDevice.NONE;
        }
    }
}
