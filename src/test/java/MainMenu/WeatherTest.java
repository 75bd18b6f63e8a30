/*
 * Checks weather lookups against a weather HTTP server process. A download with a location stores
 * one weather point per whole hour of the session, recent hours come with values while older hours
 * the archive lacks come as gaps, and a new location for a loaded test refreshes, keeps or clears
 * its weather. startWeather starts the server once, points rdt.weather.url at it and starts the
 * program. stopWeather clears the location field so later downloads carry no weather.
 */
package MainMenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileReader;
import java.time.LocalDateTime;
import java.util.List;

import org.jfree.chart.plot.XYPlot;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WeatherTest {

    static Stub weather;

    @BeforeAll
    static void startWeather() throws Exception {
        weather = Stub.server("stubs/weather.py");
        System.setProperty("rdt.weather.url", weather.url());
        TestApp.start();
    }

    @AfterAll
    static void stopWeather() throws Exception {
        EventQueue.invokeAndWait(() -> AppUI.txtWeatherReportLocation.setText(""));
        weather.close();
    }

    /**
     * A saved test is a JSON array of sections; this returns the first section's WeatherData
     * array, or an empty array when no section has one.
     */
    static JSONArray weatherData(File file) throws Exception {
        for (Object section : (JSONArray) new JSONParser().parse(new FileReader(file))) {
            if (((JSONObject) section).containsKey("WeatherData")) {
                return (JSONArray) ((JSONObject) section).get("WeatherData");
            }
        }
        return new JSONArray();
    }

    @Test
    void aDownloadWithALocationStoresTheWeatherOfTheSessionsHours() throws Exception {
        EventQueue.invokeAndWait(() -> AppUI.txtWeatherReportLocation.setText("Springfield"));
        File file;
        try (Stub stub = Stub.device("--model", "CRM", "--serial", "8642", "--sessions", "1", "--hours", "6")) {
            file = DownloadTest.download(0);
        }
        // The formatted place name comes from the server's answer.
        assertEquals("Springfield, Illinois 62701", DownloadTest.details.get("WeatherReportFormattedLocation"));
        LocalDateTime start = WeatherService.parseUserDateTime(DownloadTest.details.get("StartDateTime"));
        LocalDateTime end = WeatherService.parseUserDateTime(DownloadTest.details.get("EndDateTime"));
        int hours = 0;
        // Counts whole hours from the start's hour up to the end, skipping a mark before the
        // start: start 10:20 and end 16:05 give marks 11 to 16, six hours.
        for (LocalDateTime t = start.withMinute(0); !t.isAfter(end); t = t.plusHours(1)) {
            hours += t.isBefore(start) ? 0 : 1;
        }
        JSONArray points = weatherData(file);
        assertEquals(hours, points.size());
        // The first point falls on the next whole hour after the start, or on the start itself
        // when it is on the hour.
        assertEquals(start.withMinute(0).plusHours(start.getMinute() > 0 ? 1 : 0).toString(), ((JSONObject) points.get(0)).get("DateTime"));
    }

    @Test
    void recentHoursComeFromTheForecastAndHoursTheArchiveLacksAreGaps() throws Exception {
        // the default window, the last 24 hours, where the archive has no values yet
        List<WeatherService.WeatherPoint> recent = WeatherService.fetchWeatherForPlace("Springfield", null, null);
        assertFalse(recent.isEmpty());
        assertTrue(recent.stream().noneMatch(point -> Double.isNaN(point.temperature)));
        // A window ending 30 hours ago, past the last 24 hours and not yet in the archive, so
        // every point is NaN.
        LocalDateTime end = LocalDateTime.now().minusHours(30);
        List<WeatherService.WeatherPoint> lacking = WeatherService.fetchWeatherForPlace("Springfield", end.minusHours(6).toString(), end.toString());
        assertFalse(lacking.isEmpty());
        assertTrue(lacking.stream().allMatch(point -> Double.isNaN(point.temperature)));
        // a date that cannot be read gives no points, as the other failures do
        assertTrue(WeatherService.getWeatherForecastSafe("Springfield", "next Tuesday", null).isEmpty());
    }

    @Test
    void aNewLocationRefreshesTheLoadedTestsWeatherAndAnUnknownPlaceKeepsIt() throws Exception {
        File file = DownloadTest.crmTest();
        LoadSavedFile.main(file.getPath());
        // The refresh runs on its own, so only the status line shows when it is done.
        LoadSavedFile.refreshWeatherCacheIfLocationChanged("Denver");
        // the status line is set only once the redraw on the event thread has run
        assertTrue(TestApp.waitFor(20, () -> MainMenuUI.appUI.lblSystemConsole.getText().equals("Weather loaded for Denver, Colorado 80202.")));
        assertEquals("Denver", LoadSavedFile.strReportWeatherLocation);
        assertEquals("Denver, Colorado 80202", LoadSavedFile.strReportWeatherFormattedLocation);
        int points = LoadSavedFile.loadedWeatherData.size();
        // The loaded eight-hour test gets at least eight points.
        assertTrue(points >= 8);
        // The flag is set so that CloseFile writes the new weather to the file.
        assertTrue(AppUI.rewriteDataFile);
        XYPlot temperature = CreateGraph.charts.get(2).getXYPlot();
        // The temperature chart, third in the list, now draws two series.
        assertEquals(2, temperature.getDataset().getSeriesCount());
        MainMenuUI.appUI.CloseFile();
        // Closing wrote every loaded point into the saved file.
        assertEquals(points, weatherData(file).size());

        // An unknown place leaves the location and the points as they were.
        LoadSavedFile.refreshWeatherCacheIfLocationChanged("Atlantis");
        assertTrue(TestApp.waitFor(20, () -> MainMenuUI.appUI.lblSystemConsole.getText().startsWith("No weather found")));
        assertEquals("Denver", LoadSavedFile.strReportWeatherLocation);
        assertEquals(points, LoadSavedFile.loadedWeatherData.size());

        // An empty location clears the loaded weather.
        LoadSavedFile.refreshWeatherCacheIfLocationChanged("");
        assertTrue(TestApp.waitFor(20, () -> MainMenuUI.appUI.lblSystemConsole.getText().equals("Weather location cleared.")));
        assertTrue(LoadSavedFile.loadedWeatherData.isEmpty());
        MainMenuUI.appUI.CloseFile();
    }
}
