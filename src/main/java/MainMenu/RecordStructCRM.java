/*
 * Adds humidity, pressure and temperature readings stored as min, avg, max in columns 14 to 22.
 * Current, supply output and sample count follow in columns 23 to 25. The averages go into the
 * base class through its setters, while min and max stay here.
 */
package MainMenu;

/**
 * The Recon (CRM) record struct, which adds humidity, pressure, and temperature
 * min/avg/max readings to the base record
 */
public class RecordStructCRM extends RecordStructBaseRecon {
    /** Humidity floor (min) reading */
    private double humidityMin;
    /** Humidity ceiling (max) reading */
    private double humidityMax;
    /** Pressure floor (min) reading */
    private double pressureMin;
    /** Pressure ceiling (max) reading */
    private double pressureMax;
    /** Temperature floor (min) reading */
    private double temperatureMin;
    /** Temperature ceiling (max) reading */
    private double temperatureMax;

    /**
     * Constructor that initializes this Recon record using a line of File data
     * (which has been parsed) as the argument
     * 
     * @param readLine A line of Recon data as read from a File
     */
    public RecordStructCRM(String[] readLine) {
        // After the base constructor reads columns 1 to 13, this one needs at least 26 tokens; a
        // shorter line throws ArrayIndexOutOfBoundsException.
        super(readLine);
        humidityMin    = ParsingUtils.parseDouble(readLine[14]);
        // Each average sits between its min and max columns, so the order is min, avg, max for all
        // three readings.
        setHumidityAvg(ParsingUtils.parseDouble(readLine[15]));
        humidityMax    = ParsingUtils.parseDouble(readLine[16]);
        pressureMin = ParsingUtils.parseDouble(readLine[17]);
        setPressureAvg(ParsingUtils.parseDouble(readLine[18]));
        pressureMax = ParsingUtils.parseDouble(readLine[19]);
        temperatureMin = ParsingUtils.parseDouble(readLine[20]);
        setTemperatureAvg(ParsingUtils.parseDouble(readLine[21]));
        temperatureMax = ParsingUtils.parseDouble(readLine[22]);
        setAvgCurrent(ParsingUtils.parseInt(readLine[23]));
        setHvSupplyOutput(ParsingUtils.parseInt(readLine[24]));
        setNumRecordsInSample(ParsingUtils.parseInt(readLine[25]));
    }

    /**
     * @return The humidity floor (min) reading
     */
    public double getHumidityMin() {
        return humidityMin;
    }

    /**
     * @return The humidity ceiling (max) reading
     */
    public double getHumidityMax() {
        return humidityMax;
    }

    /**
     * @return The pressure floor (min) reading
     */
    public double getPressureMin() {
        return pressureMin;
    }

    /**
     * @return The pressure ceiling (max) reading
     */
    public double getPressureMax() {
        return pressureMax;
    }

    /**
     * @return The temperature floor (min) reading
     */
    public double getTemperatureMin() {
        return temperatureMin;
    }

    /**
     * @return The temperature ceiling (max) reading
     */
    public double getTemperatureMax() {
        return temperatureMax;
    }
}
