/*
 * Builds the charts of the loaded test from LoadSavedFile's buffer, or from its range buffer when
 * a range is selected. For the radon family, DataExporter's hourly rows supply the radon series,
 * the sensor series and the final average. For the tamper family, parsed records supply the sensor
 * series. A CRM+ or RPM adds air-quality charts, and cached outdoor weather joins the sensor
 * charts. The static results are reset on each main, so the PDF report reads the newest draw. One
 * window then shows all the charts, and redraw repeats the whole build while a graph window is
 * open.
 */
package MainMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The graph window of the loaded test: radon per hour for the radon family (the hourly rows the
 * exports use), the sensor readings, the air-quality readings of a CRM+ or RPM, and the cached
 * outdoor weather. The charts, hourly rows and final average stay here for the PDF report.
 */
public class CreateGraph extends JFrame {

    /**
     * Set only by DrawRadon, so drawing a tamper-family test leaves them as they were.
     */
    public static boolean photodiodeFailure_Ch1 = false;
    public static boolean photodiodeFailure_Ch2 = false;

    // Kept for the report
    public static List<JFreeChart> charts = new ArrayList<>();
    public static List<JFreeChart> airQualityCharts = new ArrayList<>();
    /**
     * As DrawRadon reads each row: [0] is the hour as text, [1] the date/time text, and [2] the
     * radon value. With two chambers, [3] holds chamber 2 and the tilt, temperature, humidity and
     * pressure columns that follow shift one place to the right.
     */
    public static LinkedList<Object[]> hourlyRows = new LinkedList<>();
    /**
     * These stay NaN unless a radon-family draw sets them.
     */
    public static double finalAverage1 = Double.NaN;
    public static double finalAverage2 = Double.NaN;

    /**
     * Built only by main. radon adds the Select Range button, which opens a RangeSelectionFrame.
     */
    private CreateGraph(String title, List<JFreeChart> shown, boolean radon) {
        super(title + " - " + MainMenuUI.strLoadedFileName);
        JPanel chartsPanel = new JPanel(new GridLayout(0, 1));
        for (JFreeChart chart : shown) {
            ChartPanel panel = new ChartPanel(chart);
            // The panel is one column of 760×300 charts, and it scrolls when they do not fit.
            panel.setPreferredSize(new Dimension(760, 300));
            chartsPanel.add(panel);
        }
        getContentPane().add(new JScrollPane(chartsPanel), BorderLayout.CENTER);
        if (radon) {
            JButton btnRange = new JButton("Select Range");
            btnRange.addActionListener(evt -> {
                JFrame frame = new RangeSelectionFrame();
                frame.setLocationRelativeTo(this);
                frame.setVisible(true);
            });
            getContentPane().add(btnRange, BorderLayout.SOUTH);
        }
        // Disposing on close makes isDisplayable false, so redraw no longer finds this window.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(820, 700);
        setLocationRelativeTo(null);
    }

    /** args: the window title and the loaded file. Replaces any open graph window. */
    public static void main(String[] args) {
        // The old windows are closed and the shared results replaced before anything is drawn, so
        // the report never mixes two draws.
        LegacyUI.CloseGraphWindows();
        charts = new ArrayList<>();
        airQualityCharts = new ArrayList<>();
        hourlyRows = new LinkedList<>();
        finalAverage1 = finalAverage2 = Double.NaN;
        boolean radon = !AppUI.isTamperFamily();
        boolean us = AppUI.unitType.equals("US");
        // Depends on LoadSavedFile having set dataRangePresent and the matching buffer.
        LinkedList<String> buffer = LoadSavedFile.dataRangePresent ? LoadSavedFile.rangeBuffer : LoadSavedFile.fileBuffer;

        // 0 when no timed record is found, and hour-mode x values then count hours from the epoch.
        long startMillis = firstRecordMillis(buffer);
        XYSeries temperature = new XYSeries("Temperature");
        XYSeries humidity = new XYSeries("Humidity");
        XYSeries pressure = new XYSeries("Pressure");
        XYSeries tilts = new XYSeries("Tilts");
        if (radon) {
            DrawRadon(buffer, us, temperature, humidity, pressure, tilts);
        } else {
            MainMenuUI.appUI.lblFinalAvg.setText("");
            for (Object entry : RecordStructFactory.parseRecords(new ArrayList<>(buffer), AppUI.deviceType)) {
                // The cast relies on parseRecords returning RecordStructTM for tamper-family
                // device types.
                RecordStructTM record = (RecordStructTM) entry;
                // The stored two-digit year is added to 2000.
                double x = xValue(LocalDateTime.of(2000 + record.getYear(), record.getMonth(), record.getDay(),
                        record.getHour(), record.getMinute(), record.getSecond()), startMillis);
                // Celsius to Fahrenheit in US units: 20 °C plots as 68 °F.
                temperature.add(x, us ? record.getTemperatureAvg() * 9.0 / 5.0 + 32.0 : record.getTemperatureAvg());
                humidity.add(x, record.getHumidityAvg());
                // mbar to inHg: 1013 mbar plots as about 29.91 inHg.
                pressure.add(x, us ? record.getPressureAvg() * 0.02953 : record.getPressureAvg());
                tilts.add(x, record.getMotionCount());
            }
        }
        // Only these two types have air-quality readings.
        if (AppUI.deviceType == AppUI.RDevice.RECONPLUS || AppUI.deviceType == AppUI.RDevice.RPM) {
            DrawAirQuality(buffer, startMillis);
        }

        // Cached outdoor weather joins the matching sensor charts
        XYDataset[] weather = WeatherService.buildXYDatasets(
                WeatherService.convertStoredSiWeatherPoints(LoadSavedFile.getWeatherPoints(), !us));
        // The weather datasets are read as [0] humidity, [1] temperature and [2] pressure. For a
        // radon test, Radon Concentration is already first in charts.
        charts.add(lineChart("Tilts", "Tilts", tilts));
        charts.add(lineChart("Temperature", us ? "Temperature (F)" : "Temperature (C)", temperature, weatherSeries(weather[1], "Outdoor Temperature")));
        charts.add(lineChart("Humidity", "Humidity (%)", humidity, weatherSeries(weather[0], "Outdoor Humidity")));
        charts.add(lineChart("Pressure", us ? "Pressure (inHg)" : "Pressure (mBar)", pressure, weatherSeries(weather[2], "Outdoor Pressure")));

        // A copy, so charts keeps only the radon and sensor charts that the report takes from it.
        List<JFreeChart> shown = new ArrayList<>(charts);
        shown.addAll(airQualityCharts);
        // Only args[0], the title, is read here.
        CreateGraph frame = new CreateGraph(args[0], shown, radon);
        frame.setVisible(true);
    }

    /** Draws the open graph again, with the settings now in force. */
    public static void redraw() {
        for (java.awt.Window window : getWindows()) {
            if (window instanceof CreateGraph && window.isDisplayable()) {
                // Rebuilds everything with the settings now in force. The title is always "Radon
                // Concentration", even for a tamper-family test.
                main(new String[] {"Radon Concentration", LoadSavedFile.strOpenFileName});
                return;
            }
        }
    }

    /** Radon per hour, the final average and the hourly sensor values. */
    private static void DrawRadon(LinkedList<String> buffer, boolean us, XYSeries temperature, XYSeries humidity,
            XYSeries pressure, XYSeries tilts) {
        long counts1 = 0;
        long counts2 = 0;
        for (String line : buffer) {
            String[] parsed = line.split(",");
            String flag = parsed.length > 11 ? parsed[2].trim() : "";
            if (flag.equals("I") || flag.equals("E")) {
                counts1 += Long.parseLong(parsed[10].trim());
                counts2 += Long.parseLong(parsed[11].trim());
            }
        }
        // A chamber whose photodiode failed counts nothing while the other counts
        photodiodeFailure_Ch1 = counts1 == 0 && counts2 > 0;
        // Totals of 0 and 350 mark chamber 1 as failed. When both totals are 0, neither chamber is
        // marked.
        photodiodeFailure_Ch2 = counts2 == 0 && counts1 > 0;
        boolean recover = AppUI.photodiodeFailureRecovery && (photodiodeFailure_Ch1 || photodiodeFailure_Ch2);

        hourlyRows = DataExporter.GetHourlyAverageList();
        boolean two = AppUI.boolUseTwoChambers;
        XYSeries radon1 = new XYSeries(two ? "Chamber 1" : "Radon");
        XYSeries radon2 = new XYSeries("Chamber 2");
        int offset = two ? 1 : 0;
        // With the setting on, the first four rows are still plotted but are left out of the
        // average.
        int start = AppUI.excludeFirst4Hours ? 4 : 0;
        double sum1 = 0;
        double sum2 = 0;
        for (int i = 0; i < hourlyRows.size(); i++) {
            Object[] row = hourlyRows.get(i);
            if (recover && !two) {
                // The failed chamber added nothing to the mean of the two, so the good one alone is twice it
                row[2] = (double) row[2] * 2.0;
            }
            // In Date/Time mode an unparseable time gives NaN as x.
            double x = AppUI.strChartXAxisUnits.equals("Date/Time") ? hourMillis((String) row[1]) : Double.parseDouble((String) row[0]);
            radon1.add(x, (double) row[2]);
            if (two) {
                radon2.add(x, (double) row[3]);
            }
            // The tilt column holds a long, and the other columns hold doubles.
            tilts.add(x, (long) row[3 + offset]);
            temperature.add(x, (double) row[4 + offset]);
            humidity.add(x, (double) row[5 + offset]);
            pressure.add(x, (double) row[6 + offset]);
            if (i >= start) {
                sum1 += (double) row[2];
                sum2 += two ? (double) row[3] : 0;
            }
        }
        // With 10 rows and the first four excluded, the sum is divided by 6. With four rows or
        // fewer, counted is 0 and 0.0/0 makes the average NaN.
        int counted = Math.max(0, hourlyRows.size() - start);
        finalAverage1 = sum1 / counted;
        finalAverage2 = two ? sum2 / counted : Double.NaN;
        // With two chambers and recovery, only the good chamber's average is kept. Chamber 2
        // becomes NaN, so the label shows a single value.
        if (two && recover) {
            // Only the good chamber counts toward the average
            finalAverage1 = photodiodeFailure_Ch1 ? finalAverage2 : finalAverage1;
            finalAverage2 = Double.NaN;
        }
        String unit = us ? " pCi/L" : " Bq/m\u00B3";
        // One decimal in pCi/L and whole numbers in Bq/m³, which gives a label such as "Avg: 1.2 /
        // 1.4 pCi/L".
        DecimalFormat format = new DecimalFormat(us ? "0.0" : "0");
        MainMenuUI.appUI.lblFinalAvg.setText("Avg: " + format.format(finalAverage1)
                + (Double.isNaN(finalAverage2) ? "" : " / " + format.format(finalAverage2)) + unit);
        charts.add(lineChart("Radon Concentration", "Radon (" + unit.trim() + ")", radon1, radon2));
    }

    /** CO2, VOC and NOx of a CRM+, or the particulates of an RPM, per record. */
    private static void DrawAirQuality(LinkedList<String> buffer, long startMillis) {
        XYSeries first = new XYSeries(AppUI.deviceType == AppUI.RDevice.RPM ? "PM2.5" : "CO2 (ppm)");
        XYSeries second = new XYSeries(AppUI.deviceType == AppUI.RDevice.RPM ? "PM10" : "VOC");
        XYSeries third = new XYSeries("NOx");
        for (Object entry : RecordStructFactory.parseRecords(new ArrayList<>(buffer), AppUI.deviceType)) {
            // The cast relies on parseRecords returning RecordStructBaseRecon subclasses for CRM+
            // and RPM.
            RecordStructBaseRecon record = (RecordStructBaseRecon) entry;
            double x = xValue(LocalDateTime.of(2000 + record.getYear(), record.getMonth(), record.getDay(),
                    record.getHour(), record.getMinute(), record.getSecond()), startMillis);
            // An RPM fills two series and a CRM+ fills three. Any other record type adds no point.
            if (record instanceof RecordStructRPM rpm) {
                first.add(x, rpm.getPm25Mass());
                second.add(x, rpm.getPm100Mass());
            } else if (record instanceof RecordStructReconPlus plus) {
                first.add(x, plus.getCo2Ppm());
                second.add(x, plus.getVocRawTicks());
                third.add(x, plus.getNoxRawTicks());
            }
        }
        if (AppUI.deviceType == AppUI.RDevice.RPM) {
            airQualityCharts.add(lineChart("Particulates", "Mass (ug/m3)", first, second));
        } else {
            airQualityCharts.add(lineChart("Carbon Dioxide", "CO2 (ppm)", first));
            airQualityCharts.add(lineChart("VOC and NOx", "Raw ticks", second, third));
        }
    }

    private static XYSeries weatherSeries(XYDataset dataset, String name) {
        // Takes the dataset's first series and renames it, so it gets its own legend entry.
        XYSeries series = ((XYSeriesCollection) dataset).getSeries(0);
        series.setKey(name);
        return series;
    }

    private static JFreeChart lineChart(String title, String yLabel, XYSeries... series) {
        XYSeriesCollection data = new XYSeriesCollection();
        for (XYSeries s : series) {
            // Empty series are left out, so, for example, the chamber-2 series without two
            // chambers adds no legend entry.
            if (s.getItemCount() > 0) {
                data.addSeries(s);
            }
        }
        boolean timeMode = AppUI.strChartXAxisUnits.equals("Date/Time");
        JFreeChart chart = ChartFactory.createXYLineChart(title, timeMode ? "Date/Time" : "Hours", yLabel, data);
        if (timeMode) {
            // A DateAxis shows the epoch-millisecond x values as dates.
            chart.getXYPlot().setDomainAxis(new DateAxis("Date/Time"));
        }
        return chart;
    }

    private static double hourMillis(String dateTime) {
        try {
            return AppUI.dateTimeFormat.parse(dateTime).getTime();
        } catch (ParseException ex) {
            return Double.NaN;
        }
    }

    /** Epoch milliseconds in Date/Time mode, else hours since the first record (startMillis). */
    private static double xValue(LocalDateTime time, long startMillis) {
        // Uses the machine's time zone, the same zone firstRecordMillis uses.
        long millis = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if (AppUI.strChartXAxisUnits.equals("Date/Time")) {
            return millis;
        }
        // A record 90 minutes after the first one plots at 1.5.
        return (millis - startMillis) / 3600000.0;
    }

    private static long firstRecordMillis(LinkedList<String> buffer) {
        for (String line : buffer) {
            String[] p = line.split(",");
            // "=DN" lines carry one extra field before the date, so year, month, day, hour, minute
            // and second start one column later.
            int base = line.startsWith("=DN") ? 4 : 3;
            // A line needs all six date fields, and non-"=DN" lines flagged H in column 2 are
            // skipped.
            if (p.length > base + 5 && (line.startsWith("=DN") || !p[2].trim().equals("H"))) {
                try {
                    return LocalDateTime.of(2000 + Integer.parseInt(p[base].trim()), Integer.parseInt(p[base + 1].trim()),
                            Integer.parseInt(p[base + 2].trim()), Integer.parseInt(p[base + 3].trim()),
                            Integer.parseInt(p[base + 4].trim()), Integer.parseInt(p[base + 5].trim()))
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                } catch (RuntimeException ex) {
                    // not a timed record
                }
            }
        }
        return 0;
    }
}
