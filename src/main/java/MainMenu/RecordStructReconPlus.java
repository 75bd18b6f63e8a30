/*
 * Extends the CRM layout with five more columns, 26 to 30. These are read through getToken, so a
 * missing trailing column is parsed from "0" instead of throwing.
 */
package MainMenu;

/**
 * The Recon Plus record struct, which adds CO2, humidity, temperature, VOC and
 * NOx readings to the Recon (CRM) record
 */
public class RecordStructReconPlus extends RecordStructCRM {
    /** CO2 reading in parts-per-million */
    private int co2Ppm;
    /**
     * Separate from the inherited humidity and temperature averages, which come from columns 15
     * and 21.
     */
    private double reconPlusHumidityAvg, reconPlusTemperatureAvg;
    private long vocRawTicks, noxRawTicks;

    public RecordStructReconPlus(String[] readLine) {
        super(readLine);
        this.co2Ppm               = ParsingUtils.parseInt(getToken(readLine, 26));
        this.reconPlusHumidityAvg = ParsingUtils.parseDouble(getToken(readLine, 27));
        this.reconPlusTemperatureAvg = ParsingUtils.parseDouble(getToken(readLine, 28));
        this.vocRawTicks          = ParsingUtils.parseLong(getToken(readLine, 29));
        this.noxRawTicks          = ParsingUtils.parseLong(getToken(readLine, 30));
    }

    // Returns "0" when the token is missing
    private static String getToken(String[] readLine, int index) {
        // A null array and an out-of-range index both give the fallback. Through the factory every
        // index here exists, since it requires 31 tokens.
        if (readLine == null || index < 0 || index >= readLine.length) {
            return "0";
        }
        return readLine[index];
    }

    public int getCo2Ppm() {
        return co2Ppm;
    }

    public double getReconPlusHumidityAvg() {
        return reconPlusHumidityAvg;
    }

    public double getReconPlusTemperatureAvg() {
        return reconPlusTemperatureAvg;
    }

    public long getVocRawTicks() {
        return vocRawTicks;
    }

    public long getNoxRawTicks() {
        return noxRawTicks;
    }
}
