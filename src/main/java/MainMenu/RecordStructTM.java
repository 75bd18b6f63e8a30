/*
 * Holds one record parsed from an array of string tokens: identifiers, a timestamp split into six
 * fields, a motion count, a sample count, and average, maximum and minimum readings for
 * temperature, pressure and humidity plus a battery voltage. All conversion happens once in the
 * constructor, which reads fixed token positions through ParsingUtils and scales the readings. The
 * getters only return those stored values.
 */
package MainMenu;

public class RecordStructTM {
    /*Variables to extract*/
    private int recordNumber;
    private int typeFlag;
    private int sessionNumber;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int motionCount;
    private double batteryVoltage;
    private double temperatureAvg;
    private double temperatureMin;
    private double temperatureMax;
    private double humidityAvg;
    private double humidityMin;
    private double humidityMax;
    private double pressureAvg;
    private double pressureMin;
    private double pressureMax;
    private int numRecordsInSample;

    // Token 0 is skipped; sensor values arrive in tenths, battery voltage in hundredths.
    public RecordStructTM(String[] tokens) {
        // The array must hold at least 22 entries (indices 0 to 21); a shorter array makes the
        // constructor throw ArrayIndexOutOfBoundsException.
        this.recordNumber = ParsingUtils.parseInt(tokens[1]);
        this.typeFlag = ParsingUtils.parseInt(tokens[2]);
        this.sessionNumber = ParsingUtils.parseInt(tokens[3]);
        this.year = ParsingUtils.parseInt(tokens[4]);
        this.month = ParsingUtils.parseInt(tokens[5]);
        this.day = ParsingUtils.parseInt(tokens[6]);
        this.hour = ParsingUtils.parseInt(tokens[7]);
        this.minute = ParsingUtils.parseInt(tokens[8]);

        this.second = ParsingUtils.parseInt(tokens[9]);
        this.motionCount = ParsingUtils.parseInt(tokens[10]);
        // The sample count sits at index 11, ahead of the readings, although its field is declared
        // last, so go by token indices rather than field order when editing.
        this.numRecordsInSample = ParsingUtils.parseInt(tokens[11]);
        // Each reading group arrives as average, maximum, minimum, unlike the min/max order of the
        // fields. Dividing by 10 turns a token of 235 into 23.5.
        this.temperatureAvg = (ParsingUtils.parseDouble(tokens[12]))/10;
        this.temperatureMax = (ParsingUtils.parseDouble(tokens[13]))/10;
        this.temperatureMin = (ParsingUtils.parseDouble(tokens[14]))/10;
        this.pressureAvg = (ParsingUtils.parseDouble(tokens[15]))/10;
        this.pressureMax = (ParsingUtils.parseDouble(tokens[16]))/10;
        this.pressureMin = (ParsingUtils.parseDouble(tokens[17]))/10;
        this.humidityAvg = (ParsingUtils.parseDouble(tokens[18]))/10;
        this.humidityMax = (ParsingUtils.parseDouble(tokens[19]))/10;
        this.humidityMin = (ParsingUtils.parseDouble(tokens[20]))/10;
        // Dividing by 100 turns a token of 372 into 3.72.
        this.batteryVoltage = (ParsingUtils.parseDouble(tokens[21]))/100;
    }

    //Getters.
    public int getRecordNumber() {
        return this.recordNumber;
    }

    public int getTypeFlag() {
        return this.typeFlag;
    }

    public int getSessionNumber() {
        return this.sessionNumber;
    }

    public int getYear() {
        return this.year;
    }

    public int getMonth() {
        return this.month;
    }

    public int getDay() {
        return this.day;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public int getSecond() {
        return this.second;
    }

    public int getMotionCount() {
        return this.motionCount;
    }

    public double getBatteryVoltage() {
        return this.batteryVoltage;
    }

    public double getTemperatureAvg() {
        return this.temperatureAvg;
    }

    public double getTemperatureMin() {
        return this.temperatureMin;
    }

    public double getTemperatureMax() {
        return this.temperatureMax;
    }

    public double getHumidityAvg() {
        return this.humidityAvg;
    }

    public double getHumidityMin() {
        return this.humidityMin;
    }

    public double getHumidityMax() {
        return this.humidityMax;
    }

    public double getPressureAvg() {
        return this.pressureAvg;
    }

    public double getPressureMin() {
        return this.pressureMin;
    }

    public double getPressureMax() {
        return this.pressureMax;
    }

    public int getNumRecordsInSample() {
        return this.numRecordsInSample;
    }
}
