/*
 * Turns the shared leading columns of a comma-split record line into typed fields and exposes them
 * read-only. Subclasses call this constructor first, then fill the averaged sensor readings
 * through the protected setters, because each device layout puts those at different columns. The
 * constructor also checks the last two tokens for count-limiter markers.
 */
package MainMenu;

/**
 * Base representation of a Recon data record, holding the fields shared by the
 * device-specific record structs.
 */
public class RecordStructBaseRecon {
    /** Record # */
    private int recordNumber;
    /** Record type flag */
    private String typeFlag;
    /** Date year, month, day, and time hour, minute, second */
    private int year, month, day, hour, minute, second;
    /** Number of motion events recorded */
    private int motionCount;
    /** Chamber 1, 2 counts */
    private int chamber1Counts, chamber2Counts;
    /**
     * Count-limiter markers for chamber 1, 2 ("false" or "true(n)") taken from the
     * last two tokens of the line, otherwise null
     */
    private String rawChamber1Counts, rawChamber2Counts;
    /** The amount of main input voltage */
    private double mainInputVoltage;
    /** The amount of main battery voltage */
    private double batteryVoltage;
    /** Humidity (avg or last sample reading), pressure (avg or last sample reading), temperature (avg or last sample reading) */
    private double humidityAvg, pressureAvg, temperatureAvg;
    /** Avg current sensed into the Recon, voltage supply output */
    private int avgCurrent, hvSupplyOutput;
    /** Number of sensor readings taken */
    private int numRecordsInSample;

    /**
     * Constructor that initializes the base Recon record struct using a line of
     * File data (which has been parsed) as the argument
     * 
     * @param readLine A line of Recon data as read from a File
     */
    public RecordStructBaseRecon(String[] readLine) {
        // Token 0 is never read. Columns 1 to 13 are fixed for every device, so readLine needs at
        // least 14 entries or the array access throws.
        recordNumber = ParsingUtils.parseInt(readLine[1]);
        typeFlag     = readLine[2];
        year         = ParsingUtils.parseInt(readLine[3]);
        month        = ParsingUtils.parseInt(readLine[4]);
        day          = ParsingUtils.parseInt(readLine[5]);
        hour         = ParsingUtils.parseInt(readLine[6]);
        minute       = ParsingUtils.parseInt(readLine[7]);
        second       = ParsingUtils.parseInt(readLine[8]);
        motionCount  = ParsingUtils.parseInt(readLine[9]);
        chamber1Counts = ParsingUtils.parseInt(readLine[10]);
        chamber2Counts = ParsingUtils.parseInt(readLine[11]);
        mainInputVoltage = ParsingUtils.parseDouble(readLine[12]);
        batteryVoltage   = ParsingUtils.parseDouble(readLine[13]);
        // The markers are found from the end of the line, apart from any column layout, so the
        // same check serves every subclass.
        assignRawChamberCounts(readLine);
    }

    /**
     * Both markers are stored only when both trailing tokens match; otherwise both stay null.
     * Example: a line ending in false,true(12) stores "false" and "true(12)", while one ending in
     * 0,false stores neither.
     */
    private void assignRawChamberCounts(String[] readLine) {
        if (readLine.length < 2) {
            return;
        }

        String chamber1Token = readLine[readLine.length - 2];
        String chamber2Token = readLine[readLine.length - 1];

        if (isCountLimiterMarker(chamber1Token) && isCountLimiterMarker(chamber2Token)) {
            rawChamber1Counts = chamber1Token;
            rawChamber2Counts = chamber2Token;
        }
    }

    private boolean isCountLimiterMarker(String token) {
        // matches tests the whole string, so "true(5)x", "TRUE(5)" and "true()" are all rejected;
        // \d+ needs at least one digit.
        return "false".equals(token) || token.matches("true\\(\\d+\\)");
    }

    /**
     * @return The record # of this record
     */
    public int getRecordNumber() {
        return recordNumber;
    }

    /**
     * @return The type flag of this record
     */
    public String getTypeFlag() {
        return typeFlag;
    }

    /**
     * @return The year timestamp of this record
     */
    public int getYear() {
        return year;
    }

    /**
     * @return The month timestamp of this record
     */
    public int getMonth() {
        return month;
    }

    /**
     * @return The day timestamp of this record
     */
    public int getDay() {
        return day;
    }

    /**
     * @return The hour timestamp of this record
     */
    public int getHour() {
        return hour;
    }

    /**
     * @return The minute timestamp of this record
     */
    public int getMinute() {
        return minute;
    }

    /**
     * @return The second timestamp of this record
     */
    public int getSecond() {
        return second;
    }

    /**
     * @return The # of motion events recorded
     */
    public int getMotionCount() {
        return motionCount;
    }

    /**
     * @return The counts for chamber 1
     */
    public int getChamber1Counts() {
        return chamber1Counts;
    }
    
    /**
     * @return The counts for chamber 2
     */
    public int getChamber2Counts() {
        return chamber2Counts;
    }
    
    /**
     * @return The count-limiter marker of chamber 1, or null if the line has none
     */
    public String getRawChamber1Counts() {
        return rawChamber1Counts;
    }
    
    /**
     * @return The count-limiter marker of chamber 2, or null if the line has none
     */
    public String getRawChamber2Counts() {
        return rawChamber2Counts;
    }

    /**
     * @return The amount of main input voltage
     */
    public double getMainInputVoltage() {
        return mainInputVoltage;
    }

    /**
     * @return The amount of battery voltage
     */
    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * @return The average humidity reading
     */
    public double getHumidityAvg() {
        return humidityAvg;
    }

    /**
     * @return The average pressure reading
     */
    public double getPressureAvg() {
        return pressureAvg;
    }
    
    /**
     * @return The average temperature reading
     */
    public double getTemperatureAvg() {
        return temperatureAvg;
    }

    /**
     * @return The average current reading
     */
    public int getAvgCurrent() {
        return avgCurrent;
    }
    
    /**
     * @return The voltage supply output level
     */
    public int getHvSupplyOutput() {
        return hvSupplyOutput;
    }
    
    /**
     * @return The number of sensor readings in this record
     */
    public int getNumRecordsInSample() {
        return numRecordsInSample;
    }

    /**
     * Subclass constructors fill these averages after super returns; a field with no setter call
     * keeps its default of 0.
     */
    protected void setHumidityAvg(double humidityAvg) {
        this.humidityAvg = humidityAvg;
    }

    protected void setPressureAvg(double pressureAvg) {
        this.pressureAvg = pressureAvg;
    }

    protected void setTemperatureAvg(double temperatureAvg) {
        this.temperatureAvg = temperatureAvg;
    }

    protected void setAvgCurrent(int avgCurrent) {
        this.avgCurrent = avgCurrent;
    }

    protected void setHvSupplyOutput(int hvSupplyOutput) {
        this.hvSupplyOutput = hvSupplyOutput;
    }

    protected void setNumRecordsInSample(int numRecordsInSample) {
        this.numRecordsInSample = numRecordsInSample;
    }
}
