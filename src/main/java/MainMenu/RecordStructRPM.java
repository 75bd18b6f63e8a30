/*
 * Reads the RPM layout. Single humidity, pressure and temperature averages follow the base columns
 * at 14 to 16. Current, supply output and sample count follow at 17 to 19, then particle counts,
 * masses and the particle sample count at 20 to 25.
 */
package MainMenu;

/**
 * The Recon RPM record structure, which adds humidity, pressure, and temperature
 * readings as well as particle counts and masses to the base record
 */
public class RecordStructRPM extends RecordStructBaseRecon {
    /** Particle count avg. counts for 0.5 micron, 1.0 micron, 10.0 micron */
    private int pm05Counts, pm10Counts, pm100Counts;
    /** Particle mass avg. counts for PM2.5 and PM10 */
    private int pm25Mass, pm100Mass;
    /** The number of particle readings taken */
    private int numParticleSamples;

    /**
     * Constructor that initializes the RPM record struct using a line of File data
     * (which has been parsed) as the argument
     * 
     * @param readLine A line of Recon RPM data as read from a File
     */
    public RecordStructRPM(String[] readLine) {
        // After the base constructor the line needs at least 26 tokens; a shorter one throws at
        // the first missing index.
        super(readLine);
        setHumidityAvg(ParsingUtils.parseDouble(readLine[14]));
        setPressureAvg(ParsingUtils.parseDouble(readLine[15]));
        setTemperatureAvg(ParsingUtils.parseDouble(readLine[16]));
        setAvgCurrent(ParsingUtils.parseInt(readLine[17]));
        setHvSupplyOutput(ParsingUtils.parseInt(readLine[18]));
        setNumRecordsInSample(ParsingUtils.parseInt(readLine[19]));
        pm05Counts          = ParsingUtils.parseInt(readLine[20]);
        pm10Counts          = ParsingUtils.parseInt(readLine[21]);
        pm100Counts         = ParsingUtils.parseInt(readLine[22]);
        // Column 23 goes to pm25Mass and 24 to pm100Mass, between the three count columns and the
        // sample count.
        pm25Mass            = ParsingUtils.parseInt(readLine[23]);
        pm100Mass            = ParsingUtils.parseInt(readLine[24]);
        numParticleSamples = ParsingUtils.parseInt(readLine[25]);
    }
    
    /**
     * @return The particle count for 0.5 micron
     */
    public int getPm05Counts() {
        return pm05Counts;
    }
    
    /**
     * @return The particle count for 1.0 micron
     */
    public int getPm10Counts() {
        return pm10Counts;
    }
    
    /**
     * @return The particle count for 10.0 micron
     */
    public int getPm100Counts() {
        return pm100Counts;
    }
    
    /**
     * @return The particle mass for PM2.5
     */
    public int getPm25Mass() {
        return pm25Mass;
    }

    /**
     * @return The particle mass for PM10
     */
    public int getPm100Mass() {
        return pm100Mass;
    }
    
    /**
     * @return The number of averaged particle counts included in this record
     */
    public int getNumParticleSamples() {
        return numParticleSamples;
    }
}
