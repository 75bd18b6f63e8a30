/*
 * Turns a place name and a pair of date/time strings into hourly weather readings, then shapes
 * them into chart datasets or table rows. A request flows through resolveLocation, geocode,
 * parseUserDateTime and getWeatherPointsInRange; that last method asks fetchWeatherJson to choose
 * the forecast or archive endpoint, then filters the returned hourly arrays down to the requested
 * window. Each reading passes through createWeatherPoint, where the unit setting read from
 * LoadSavedFile decides whether values stay metric or become US units. The wrappers
 * getWeatherData, getWeatherForecastSafe and getWeatherForecastForGraph catch failures and return
 * error rows or empty lists, and the graph wrapper retries through the archive on a 400 status.
 * One JSON parser instance is shared by every request, and diagnostics go through
 * logWeatherDiagnostic.
 */
package MainMenu;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * All members are static, so the class holds no per-instance state; the only shared state is the
 * parser below plus settings read from other classes on each call.
 */
public class WeatherService {
    /**
     * This one parser instance is reused by geocode, fetchForecastJson and fetchHistoricalJson for
     * every response they read.
     */
    private static final JSONParser jsonParser = new JSONParser();

    /**
     * Status failures use the message form "... returned status: N"; extractStatusCode and
     * getWeatherForecastForGraph both read that wording, so changing it silently breaks status
     * logging and the 400 fallback.
     */
    public static class WeatherServiceException extends Exception {
        public WeatherServiceException(String m) { super(m); }
        public WeatherServiceException(String m, Throwable c) { super(m, c); }
    }

    /**
     * Only the coordinates are always set; name falls back to the query text when the geocoder
     * omits it, and the other strings may be null.
     */
    public static class Location {
        public final double latitude;
        public final double longitude;
        public final String name;
        public final String timezone;
        public final String countryCode;
        public final String admin1;
        public final String postalCode;

        public Location(double lat, double lon, String name, String timezone, String countryCode, String admin1, String postalCode) {
            this.latitude = lat; this.longitude = lon; this.name = name; this.timezone = timezone;
            this.countryCode = countryCode; this.admin1 = admin1; this.postalCode = postalCode;
        }
    }

    /**
     * A reading carries no unit marker: temperature, pressure, wind and precipitation are metric
     * or US depending on the flag passed to createWeatherPoint when it was built, and any missing
     * value is NaN.
     */
    public static class WeatherPoint {
        public final LocalDateTime time;
        public final double temperature;
        public final double humidity;
        public final double pressure;
        public final double windSpeed;
        public final double precipitation;
        public WeatherPoint(LocalDateTime t, double temp, double hum, double pres, double wind, double precip) {
            this.time = t; this.temperature = temp; this.humidity = hum; this.pressure = pres; this.windSpeed = wind; this.precipitation = precip;
        }
    }

    /**
     * Bundles a parsed response with the status, query string and endpoint label so
     * fetchWeatherJson can log them after a successful call.
     */
    private static class ApiCallResult {
        final JSONObject json;
        final int statusCode;
        final boolean parsedSuccessfully;
        final String urlParameters;
        final String endpointLabel;

        ApiCallResult(JSONObject json, int statusCode, boolean parsedSuccessfully, String urlParameters, String endpointLabel) {
            this.json = json;
            this.statusCode = statusCode;
            this.parsedSuccessfully = parsedSuccessfully;
            this.urlParameters = urlParameters;
            this.endpointLabel = endpointLabel;
        }
    }

    // -------------------------
    // Factory helper using the configured unit system
    // -------------------------
    static WeatherPoint createWeatherPoint(LocalDateTime t,
                                           double temp,
                                           double hum,
                                           double pres,
                                           double wind,
                                           double precip) {
        // Reads the unit setting at call time, so a setting change applies to the next point
        // built.
        return createWeatherPoint(t, temp, hum, pres, wind, precip, useSIUnits());
    }

    /**
     * Metric inputs are expected; with useSiUnits false, 20 °C becomes 68 °F, 1013.25 hPa about
     * 29.92 inHg, 10 km/h about 6.21 mph and 25.4 mm exactly 1 inch.
     */
    static WeatherPoint createWeatherPoint(LocalDateTime t,
                                           double temp,
                                           double hum,
                                           double pres,
                                           double wind,
                                           double precip,
                                           boolean useSiUnits) {
        double adjustedTemperature = temp;
        double adjustedPressure = pres;
        double adjustedWindSpeed = wind;
        double adjustedPrecipitation = precip;

        // Humidity is a percentage in both systems and is never converted.
        if (!useSiUnits) {
            // NaN marks a missing reading and is passed through untouched in each conversion
            // branch.
            if (!Double.isNaN(temp)) {
                adjustedTemperature = celsiusToFahrenheit(temp);
            }
            if (!Double.isNaN(pres)) {
                adjustedPressure = hPaToInHg(pres);
            }
            if (!Double.isNaN(wind)) {
                adjustedWindSpeed = kmhToMph(wind);
            }
            if (!Double.isNaN(precip)) {
                adjustedPrecipitation = mmToInches(precip);
            }
        }

        return new WeatherPoint(t,
                adjustedTemperature,
                hum,
                adjustedPressure,
                adjustedWindSpeed,
                adjustedPrecipitation);
    }

    /**
     * A null setting counts as SI; matching ignores case and surrounding spaces, so " si " is SI
     * while "US" or any other text selects US units.
     */
    private static boolean useSIUnits() {
        String unitSystem = LoadSavedFile.strUnitSystem;
        return unitSystem == null || "SI".equalsIgnoreCase(unitSystem.trim());
    }

    /**
     * Public entry to the same check, letting callers decide the flag before calling an overload
     * that takes it.
     */
    public static boolean isConfiguredForSiUnits() {
        return useSIUnits();
    }

    /**
     * 0 °C gives 32 °F and 100 °C gives 212 °F.
     */
    private static double celsiusToFahrenheit(double celsius) {
        return (celsius * 9.0) / 5.0 + 32.0;
    }

    private static double hPaToInHg(double hPa) {
        return hPa * 0.0295299830714;
    }

    private static double kmhToMph(double kmh) {
        return kmh * 0.62137119223733;
    }

    private static double mmToInches(double mm) {
        return mm * 0.03937007874016;
    }

    /**
     * Blank input is rejected before any network call; otherwise one GET asks for up to ten
     * candidates and one of them is returned.
     */
    public static Location geocode(String place) throws WeatherServiceException {
        if (place == null || place.trim().isEmpty()) throw new WeatherServiceException("Place cannot be null or empty");
        String encoded;
        // URL-encoding lets spaces and commas in the place, as in "Springfield, IL", travel safely
        // inside the query string.
        try { encoded = URLEncoder.encode(place, StandardCharsets.UTF_8.toString()); }
        catch (UnsupportedEncodingException e) { throw new WeatherServiceException("Encoding error for place: " + place, e); }
        // The rdt.weather.url system property replaces the base address here and in both weather
        // fetchers, so setting it points all three requests at the same host.
        String urlStr = System.getProperty("rdt.weather.url", "https://geocoding-api.open-meteo.com") + "/v1/search?" +
                "name=" + encoded +
                "&count=10" +
                "&language=en&format=json";
        HttpURLConnection conn = null;
        try {
            URL url = new URI(urlStr).toURL();
            logWeatherDiagnostic(String.format(Locale.ROOT,
                    "WEATHER: Contacting remote weather service for geocoding '%s'", place));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Both the connect and read timeouts are ten seconds, so a stalled server surfaces as
            // an exception that the catch below wraps.
            conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            // This exception is rethrown unchanged by the catch block below, keeping the "status:
            // N" wording intact.
            if (status != 200) throw new WeatherServiceException("Geocoding API returned status: " + status);
            try (InputStream is = conn.getInputStream(); Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                JSONObject root = (JSONObject) jsonParser.parse(r);
                JSONArray results = (JSONArray) root.get("results");
                if (results == null || results.isEmpty()) throw new WeatherServiceException("No geocoding result for: " + place);
                ZoneId systemZone = ZoneId.systemDefault();
                Location firstCandidate = null;

                // Prefer a result in the system's timezone, otherwise use the first one
                for (Object o : results) {
                    // A candidate lacking numeric latitude or longitude fails the cast here; the
                    // general catch wraps that as a geocoding failure.
                    JSONObject res = (JSONObject) o;
                    double lat = ((Number) res.get("latitude")).doubleValue();
                    double lon = ((Number) res.get("longitude")).doubleValue();
                    String name = res.get("name") != null ? (String) res.get("name") : place;
                    String timezone = res.get("timezone") != null ? (String) res.get("timezone") : null;
                    String countryCode = res.get("country_code") != null ? (String) res.get("country_code") : null;
                    String admin1 = res.get("admin1") != null ? (String) res.get("admin1") : null;
                    String postalCode = null;
                    // The postcodes value may be an array, whose first entry is used, or a single
                    // value, which is turned into text; absent or empty leaves the postal code
                    // null.
                    Object postcodesValue = res.get("postcodes");
                    if (postcodesValue instanceof JSONArray postcodes) {
                        if (!postcodes.isEmpty()) {
                            Object first = postcodes.get(0);
                            if (first != null) postalCode = first.toString();
                        }
                    } else if (postcodesValue != null) {
                        postalCode = postcodesValue.toString();
                    }

                    Location candidate = new Location(lat, lon, name, timezone, countryCode, admin1, postalCode);
                    // The first candidate is remembered as the fallback before the timezone test,
                    // so a match found later still wins.
                    if (firstCandidate == null) {
                        firstCandidate = candidate;
                    }
                    // Matching is exact text equality with the system zone id; a candidate whose
                    // timezone is null never matches.
                    if (timezone != null && timezone.equals(systemZone.getId())) {
                        String debugLocation = formatLocationForDisplay(candidate);
                        if (debugLocation == null) {
                            debugLocation = name + (countryCode != null ? ", " + countryCode : "");
                        }
                        System.out.println("DEBUG: Selected geocoding result matching timezone '" + timezone + "' for " + debugLocation);
                        return candidate;
                    }
                }

                // Reached when no candidate's timezone equals the system zone, so the geocoder's
                // first answer is used.
                if (firstCandidate != null) {
                    String debugLocation = formatLocationForDisplay(firstCandidate);
                    if (debugLocation == null) {
                        debugLocation = firstCandidate.name + (firstCandidate.countryCode != null ? ", " + firstCandidate.countryCode : "");
                    }
                    System.out.println("DEBUG: Falling back to first geocoding result ('" + debugLocation + "'" +
                            (firstCandidate.timezone != null ? ", timezone " + firstCandidate.timezone : "") +
                            ") after no timezone match for " + systemZone.getId());
                    return firstCandidate;
                }

                throw new WeatherServiceException("No geocoding result for: " + place);
            }
        } catch (ParseException e) {
            throw new WeatherServiceException("Failed to parse geocoding response for: " + place, e);
        } catch (Exception e) {
            // Status and empty-result exceptions keep their own message; anything else, such as an
            // I/O or cast failure, is wrapped as a general geocoding failure with the cause
            // attached.
            if (e instanceof WeatherServiceException) throw (WeatherServiceException)e;
            throw new WeatherServiceException("Geocoding failed for: " + place, e);
        } finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Runs a full network geocode, so it can throw; the result is null when the chosen location
     * has no usable name, region or country text.
     */
    public static String formatLocationForDisplay(String place) throws WeatherServiceException {
        String submittedPlace = place;
        Location location = geocode(place);
        String formattedDescription = formatLocationForDisplay(location);
        String loggedPlace = submittedPlace != null ? submittedPlace : "<null>";
        String loggedDescription = formattedDescription != null ? formattedDescription : "<no display>";
        logWeatherDiagnostic(String.format(Locale.ROOT,
                "WEATHER: Location formatting submitted='%s', display='%s'", loggedPlace, loggedDescription));
        return formattedDescription;
    }

    /**
     * Builds "city, region" when a region exists, otherwise "city, CC" for non-US countries, and
     * appends a postal code only for US places; for example Springfield, Illinois, US, 62701 gives
     * "Springfield, Illinois 62701", and Paris with country "fr" and no region gives "Paris, FR".
     */
    public static String formatLocationForDisplay(Location location) {
        if (location == null) {
            return null;
        }

        String city = trimToNull(location.name);
        String region = trimToNull(location.admin1);
        String postalCode = trimToNull(location.postalCode);
        String countryCode = trimToNull(location.countryCode);

        StringBuilder builder = new StringBuilder();

        if (city != null) {
            builder.append(city);
        }

        if (region != null) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(region);
        } else if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(countryCode.toUpperCase(Locale.ROOT));
        }

        // Postal codes are appended after a space rather than a comma, and only when the country
        // code is US.
        boolean includePostalCode = postalCode != null && countryCode != null && "US".equalsIgnoreCase(countryCode);
        if (includePostalCode) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(postalCode);
        }

        // Null instead of an empty string lets callers substitute their own fallback text.
        return builder.length() > 0 ? builder.toString() : null;
    }

    /**
     * Treats whitespace-only text like a missing value, so "  " never produces an empty part or a
     * stray comma.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Pulls the first digit run after "status:"; "Forecast API returned status: 400" gives 400,
     * while text without the marker or without digits after it gives null.
     */
    private static Integer extractStatusCode(String message) {
        if (message == null) return null;
        int idx = message.indexOf("status:");
        if (idx < 0) return null;
        int i = idx + "status:".length();
        // Skips the space, or any other non-digits, between the marker and the number.
        while (i < message.length() && !Character.isDigit(message.charAt(i))) {
            i++;
        }
        if (i >= message.length() || !Character.isDigit(message.charAt(i))) {
            return null;
        }
        int start = i;
        while (i < message.length() && Character.isDigit(message.charAt(i))) {
            i++;
        }
        // A digit run too long for an int, such as eleven nines, fails to parse and yields null
        // instead of an exception.
        try {
            return Integer.parseInt(message.substring(start, i));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Requests the five hourly variables for whole dates; timezone=auto makes the returned times
     * local to the location, not to this machine.
     */
    private static ApiCallResult fetchForecastJson(double lat, double lon, LocalDate start, LocalDate end)
            throws WeatherServiceException {
        // Locale.ROOT keeps a dot as the decimal separator in the coordinates, which %f prints
        // with six decimals, whatever the default locale.
        String urlParameters = String.format(Locale.ROOT,
                "latitude=%f&longitude=%f&hourly=temperature_2m,relativehumidity_2m,pressure_msl,windspeed_10m,precipitation&start_date=%s&end_date=%s&timezone=auto",
                lat, lon, start, end);
        logWeatherDiagnostic("WEATHER: Forecast API request parameters -> " + urlParameters);
        String urlStr = System.getProperty("rdt.weather.url", "https://api.open-meteo.com") + "/v1/forecast?" + urlParameters;
        HttpURLConnection conn = null;
        // The two flags let the finally block log a failure only for paths the catch blocks did
        // not log, which is the non-200 status path.
        boolean parseSuccess = false;
        boolean parseAttempted = false;
        try {
            URL url = new URI(urlStr).toURL();
            logWeatherDiagnostic(String.format(Locale.ROOT,
                    "WEATHER: Contacting remote weather service for fetching forecast between %s and %s",
                    start, end));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            logWeatherDiagnostic("WEATHER: Forecast API HTTP status -> " + status);
            // Throwing here skips both catch-side logs, so the finally block records the failure
            // once.
            if (status != 200) {
                throw new WeatherServiceException("Forecast API returned status: " + status);
            }
            try (InputStream is = conn.getInputStream();
                 Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                JSONObject json = (JSONObject) jsonParser.parse(r);
                parseSuccess = true;
                parseAttempted = true;
                logWeatherDiagnostic("WEATHER: Forecast API response parsed successfully.");
                return new ApiCallResult(json, status, parseSuccess, urlParameters, "forecast");
            }
        } catch (ParseException e) {
            parseAttempted = true;
            logWeatherDiagnostic("WEATHER: Forecast API response parsing -> FAILED");
            throw new WeatherServiceException("Failed to parse forecast response", e);
        } catch (Exception e) {
            // The status exception from above passes through unchanged; other errors, including
            // network and cast failures, are wrapped and logged as failures.
            if (e instanceof WeatherServiceException) {
                throw (WeatherServiceException) e;
            }
            parseAttempted = true;
            logWeatherDiagnostic("WEATHER: Forecast API response parsing -> FAILED");
            throw new WeatherServiceException("Forecast fetch failed", e);
        } finally {
            // Both flags are false only when the status exception escaped, because every other
            // exit sets parseAttempted.
            if (!parseSuccess && !parseAttempted) {
                logWeatherDiagnostic("WEATHER: Forecast API response parsing -> FAILED");
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Mirrors fetchForecastJson step for step but calls the archive endpoint and labels its logs
     * and result "historical".
     */
    private static ApiCallResult fetchHistoricalJson(double lat, double lon, LocalDate start, LocalDate end)
            throws WeatherServiceException {
        String urlParameters = String.format(Locale.ROOT,
                "latitude=%f&longitude=%f&hourly=temperature_2m,relativehumidity_2m,pressure_msl,windspeed_10m,precipitation&start_date=%s&end_date=%s&timezone=auto",
                lat, lon, start, end);
        logWeatherDiagnostic("WEATHER: Historical API request parameters -> " + urlParameters);
        // With rdt.weather.url set, this call uses the same base as the forecast call, differing
        // only in path.
        String urlStr = System.getProperty("rdt.weather.url", "https://archive-api.open-meteo.com") + "/v1/archive?" + urlParameters;

        logWeatherDiagnostic("DEBUG: Using historical API for dates: " + start + " to " + end);

        HttpURLConnection conn = null;
        boolean parseSuccess = false;
        boolean parseAttempted = false;
        try {
            URL url = new URI(urlStr).toURL();
            logWeatherDiagnostic(String.format(Locale.ROOT,
                    "WEATHER: Contacting remote weather service for fetching historical data between %s and %s",
                    start, end));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            logWeatherDiagnostic("WEATHER: Historical API HTTP status -> " + status);
            if (status != 200) {
                throw new WeatherServiceException("Historical API returned status: " + status);
            }
            try (InputStream is = conn.getInputStream();
                 Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                JSONObject json = (JSONObject) jsonParser.parse(r);
                parseSuccess = true;
                parseAttempted = true;
                logWeatherDiagnostic("WEATHER: Historical API response parsed successfully.");
                return new ApiCallResult(json, status, parseSuccess, urlParameters, "historical");
            }
        } catch (ParseException e) {
            parseAttempted = true;
            logWeatherDiagnostic("WEATHER: Historical API response parsing -> FAILED");
            throw new WeatherServiceException("Failed to parse historical response", e);
        } catch (Exception e) {
            if (e instanceof WeatherServiceException) {
                throw (WeatherServiceException) e;
            }
            parseAttempted = true;
            logWeatherDiagnostic("WEATHER: Historical API response parsing -> FAILED");
            throw new WeatherServiceException("Historical data fetch failed", e);
        } finally {
            // As in the forecast fetcher, this logs only the non-200 status path.
            if (!parseSuccess && !parseAttempted) {
                logWeatherDiagnostic("WEATHER: Historical API response parsing -> FAILED");
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Chooses one endpoint per call, logs the outcome, and returns the parsed body; the whole
     * range is always sent to a single endpoint, never split.
     */
    private static JSONObject fetchWeatherJson(double lat, double lon, LocalDate start, LocalDate end) throws WeatherServiceException {
        logWeatherDiagnostic(String.format(Locale.ROOT,
                "WEATHER: fetchWeatherJson invoked with latitude=%.4f, longitude=%.4f, start_date=%s, end_date=%s",
                lat, lon, start, end));
        LocalDate today = LocalDate.now();
        ApiCallResult result;
        // Kept outside the try so the catch can name which endpoint failed.
        String endpointLabel = null;
        try {
            // The choice is made on whole dates against today's system date. A range ending today
            // or later uses the forecast endpoint, since the archive lacks the recent hours; a
            // range entirely before today goes to the archive.
            if (start.isAfter(today) || !end.isBefore(today)) {
                System.out.println("DEBUG: Using forecast API for future dates");
                endpointLabel = "forecast";
                result = fetchForecastJson(lat, lon, start, end);
            } else {
                System.out.println("DEBUG: Using historical API for past dates");
                endpointLabel = "historical";
                result = fetchHistoricalJson(lat, lon, start, end);
            }
        } catch (WeatherServiceException ex) {
            // Logs the failure with any status code recovered from the message, then rethrows the
            // same exception to the caller.
            String failedEndpoint = endpointLabel != null ? endpointLabel : "unspecified";
            logWeatherDiagnostic(String.format(Locale.ROOT,
                    "WEATHER: fetchWeatherJson %s API failed -> %s", failedEndpoint, ex.getMessage()));
            // A wrapped network error carries no "status:" text, so the logged status becomes
            // "unknown".
            Integer status = extractStatusCode(ex.getMessage());
            String statusText = status != null ? status.toString() : "unknown";
            logWeatherDiagnostic(String.format(Locale.ROOT,
                    "WEATHER: fetchWeatherJson %s API status=%s, parseSuccess=false", failedEndpoint, statusText));
            throw ex;
        }

        // Only reached after a successful call, so the result is always non-null here.
        logWeatherDiagnostic(String.format(Locale.ROOT,
                "WEATHER: fetchWeatherJson %s API status=%d, parseSuccess=%s",
                result.endpointLabel,
                result.statusCode,
                Boolean.toString(result.parsedSuccessfully)));
        logWeatherDiagnostic("WEATHER: fetchWeatherJson query parameters -> "
                + result.urlParameters);
        return result.json;
    }

    /**
     * Tries an offset-bearing form first, dropping the offset, then a plain local form such as
     * "T10:00"-style times the API returns with timezone=auto; a string in neither form throws
     * DateTimeParseException.
     */
    private static LocalDateTime parseReturnedDateTime(String s) {
        try {
            return OffsetDateTime.parse(s).toLocalDateTime();
        } catch (DateTimeParseException ignored) {
        }
        // Local times from the response are used as-is, so comparisons elsewhere treat them as the
        // location's wall-clock time.
        return LocalDateTime.parse(s);
    }

    /**
     * Formats are tried in a fixed order: ISO with offset, ISO local, month-first, day-first, then
     * a bare ISO date at midnight. Null or blank returns null instead of throwing.
     */
    public static LocalDateTime parseUserDateTime(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return OffsetDateTime.parse(s).toLocalDateTime();
        } catch (DateTimeParseException ignored) {}
        try {
            return LocalDateTime.parse(s);
        } catch (DateTimeParseException ignored) {}
        try {
            // Listed before the day-first pattern, so when both leading fields are 12 or less the
            // string is read month-first.
            DateTimeFormatter f = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm");
            return LocalDateTime.parse(s, f);
        } catch (DateTimeParseException ignored) {}
        try {
            // Reached when the first field exceeds 12, which fails as a month above; the string is
            // then read day-first.
            DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
            return LocalDateTime.parse(s, f);
        } catch (DateTimeParseException ignored) {}
        try {
            // A bare date becomes midnight at the start of that day.
            return LocalDate.parse(s).atStartOfDay();
        } catch (DateTimeParseException ignored) {}
        // Callers such as getWeatherForecastSafe catch this exception type alongside
        // WeatherServiceException.
        throw new DateTimeParseException("Unrecognized date/time format: " + s, s, 0);
    }

    /**
     * Uses the unit setting read at call time.
     */
    public static List<WeatherPoint> getWeatherPointsInRange(double lat, double lon, LocalDateTime startDT, LocalDateTime endDT) throws WeatherServiceException {
        return getWeatherPointsInRange(lat, lon, startDT, endDT, useSIUnits());
    }

    /**
     * Requests whole days covering the window, then keeps only hours inside it, both ends
     * inclusive. For 10:00 on one day to 09:00 the next, two days of 48 hourly values come back
     * and 24 are kept.
     */
    public static List<WeatherPoint> getWeatherPointsInRange(double lat, double lon, LocalDateTime startDT, LocalDateTime endDT, boolean useSiUnits) throws WeatherServiceException {
        if (startDT == null || endDT == null) throw new WeatherServiceException("startDT and endDT must be provided");
        if (endDT.isBefore(startDT)) throw new WeatherServiceException("endDT must not be before startDT");
        // The times are cut to dates, so the endpoint always returns full days from midnight.
        JSONObject weatherJson = fetchWeatherJson(lat, lon, startDT.toLocalDate(), endDT.toLocalDate());
        if (weatherJson == null || !weatherJson.containsKey("hourly"))
            throw new WeatherServiceException("No hourly data in weather response");
        JSONObject hourly = (JSONObject) weatherJson.get("hourly");
        JSONArray times = (JSONArray) hourly.get("time");
        JSONArray temps = (JSONArray) hourly.get("temperature_2m");
        JSONArray hums = (JSONArray) hourly.get("relativehumidity_2m");
        JSONArray pres = (JSONArray) hourly.get("pressure_msl");
        JSONArray winds = (JSONArray) hourly.get("windspeed_10m");
        JSONArray precips = (JSONArray) hourly.get("precipitation");
        List<WeatherPoint> out = new ArrayList<>();
        // The hourly arrays are parallel: index i in each value array belongs to times[i].
        for (int i = 0; i < times.size(); i++) {
            LocalDateTime t = parseReturnedDateTime((String) times.get(i));
            // Inclusive bounds: a reading exactly at startDT or endDT is kept.
            if (t.isBefore(startDT) || t.isAfter(endDT)) continue;
            // A null entry or an absent array becomes NaN, which later shows as a skipped chart
            // point or "N/A".
            double temp = temps != null && temps.get(i) != null ? ((Number) temps.get(i)).doubleValue() : Double.NaN;
            double hum = hums != null && hums.get(i) != null ? ((Number) hums.get(i)).doubleValue() : Double.NaN;
            double p = pres != null && pres.get(i) != null ? ((Number) pres.get(i)).doubleValue() : Double.NaN;
            double w = winds != null && winds.get(i) != null ? ((Number) winds.get(i)).doubleValue() : Double.NaN;
            // The precipitation array is also bounds-checked, so a shorter array yields NaN for
            // the extra hours.
            double ppt = precips != null && precips.size() > i && precips.get(i) != null ? ((Number) precips.get(i)).doubleValue() : Double.NaN;
            out.add(createWeatherPoint(t, temp, hum, p, w, ppt, useSiUnits));
        }
        logWeatherDiagnostic(String.format(Locale.ROOT,
                "WEATHER: Retained %d hourly points between %s and %s", out.size(), startDT, endDT));
        return out;
    }

    /**
     * Uses the unit setting read at call time.
     */
    public static List<WeatherPoint> fetchWeatherForPlace(String place, String startStr, String endStr) throws WeatherServiceException {
        return fetchWeatherForPlace(place, startStr, endStr, useSIUnits());
    }

    /**
     * Returns an empty list, not an exception, when neither the argument nor the stored ZIP code
     * gives a location.
     */
    public static List<WeatherPoint> fetchWeatherForPlace(String place, String startStr, String endStr, boolean useSiUnits) throws WeatherServiceException {
        String resolvedLocation = resolveLocation(place);
        logWeatherDiagnostic(String.format(Locale.ROOT,
                "WEATHER: fetchWeatherForPlace resolvedLocation='%s', requestedStart='%s', requestedEnd='%s', unitSystem=%s",
                resolvedLocation, startStr, endStr, useSiUnits ? "SI" : "US"));
        // The log above runs first so the null case is still recorded.
        if (resolvedLocation == null) {
            return Collections.emptyList();
        }
        Location loc = geocode(resolvedLocation);
        logWeatherDiagnostic(String.format(Locale.ROOT,
                "WEATHER: Geocoded '%s' -> latitude=%.6f, longitude=%.6f, timezone=%s",
                resolvedLocation, loc.latitude, loc.longitude, loc.timezone));
        LocalDateTime startDT = parseUserDateTime(startStr);
        LocalDateTime endDT = parseUserDateTime(endStr);
        LocalDateTime now = LocalDateTime.now();
        // Missing ends default to a one-day window: neither given means the 24 hours ending now,
        // only an end means the day before it, and only a start means the day after it.
        if (startDT == null && endDT == null) {
            endDT = now;
            startDT = now.minusDays(1);
        } else if (startDT == null) {
            startDT = endDT.minusDays(1);
        } else if (endDT == null) {
            endDT = startDT.plusDays(1);
        }
        // Checked here as well so reversed user input gets a message worded for dates, before the
        // lower-level check.
        if (endDT.isBefore(startDT)) {
            throw new WeatherServiceException("End date/time must not be before start date/time");
        }
        return getWeatherPointsInRange(loc.latitude, loc.longitude, startDT, endDT, useSiUnits);
    }

    /**
     * A non-blank request wins after trimming; otherwise the ZIP code from LegacyUI is used, and
     * null means neither was usable.
     */
    private static String resolveLocation(String requestedLocation) {
        if (requestedLocation != null) {
            String candidate = requestedLocation.trim();
            if (!candidate.isEmpty()) {
                return candidate;
            }
        }

        String storedZip = LegacyUI.getCurrentZipCode();
        if (storedZip != null) {
            String trimmedZip = storedZip.trim();
            if (!trimmedZip.isEmpty()) {
                return trimmedZip;
            }
        }
        return null;
    }

    /**
     * Plain pass-through kept for callers that use this name; unit handling is the same as
     * fetchWeatherForPlace.
     */
    public static List<WeatherPoint> getWeatherPoints(String locationName, String startStr, String endStr) throws WeatherServiceException {
        return fetchWeatherForPlace(locationName, startStr, endStr);
    }

    public static List<WeatherPoint> getWeatherPoints(String locationName, String startStr, String endStr, boolean useSiUnits) throws WeatherServiceException {
        return fetchWeatherForPlace(locationName, startStr, endStr, useSiUnits);
    }

    /**
     * Returns exactly five datasets in a fixed order, humidity, temperature, pressure, wind speed
     * and precipitation, and callers index into the array by that order.
     */
    public static XYDataset[] buildXYDatasets(List<WeatherPoint> pts) {
        if (pts == null) pts = Collections.emptyList();
        XYSeries sHum = new XYSeries("Humidity");
        XYSeries sTemp = new XYSeries("Temperature");
        XYSeries sPress = new XYSeries("Pressure");
        XYSeries sWind = new XYSeries("Wind Speed");
        XYSeries sPrecip = new XYSeries("Precipitation");

        // Date/Time mode uses epoch milliseconds on the x axis; any other axis setting plots hours
        // elapsed since the first point.
        boolean timeMode = "Date/Time".equals(AppUI.strChartXAxisUnits);
        long baseMillis = -1;

        // The base is the first point in list order, not the earliest time, so the list should be
        // sorted for hour offsets to start at zero.
        if (!timeMode && !pts.isEmpty()) {
            WeatherPoint first = pts.get(0);
            baseMillis = first.time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }

        // Local times are mapped to instants through the system zone, not the location's zone.
        for (WeatherPoint p : pts) {
            long millis = p.time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            double xValue;
            if (timeMode) {
                xValue = millis; // epoch ms for DateAxis
            } else {
                // With a first point at 00:00, a point at 01:30 gives 5,400,000 ms, which divides
                // to 1.5 hours.
                long diffMillis = millis - baseMillis;
                xValue = diffMillis / (1000.0 * 60 * 60); // hours since start
            }
            // A NaN value is left out of its own series only, so series can end up with different
            // point counts.
            if (!Double.isNaN(p.humidity)) sHum.add(xValue, p.humidity);
            if (!Double.isNaN(p.temperature)) sTemp.add(xValue, p.temperature);
            if (!Double.isNaN(p.pressure)) sPress.add(xValue, p.pressure);
            if (!Double.isNaN(p.windSpeed)) sWind.add(xValue, p.windSpeed);
            if (!Double.isNaN(p.precipitation)) sPrecip.add(xValue, p.precipitation);
        }
        // Each series gets its own collection, letting every chart be scaled independently.
        return new XYDataset[] {
                new XYSeriesCollection(sHum),
                new XYSeriesCollection(sTemp),
                new XYSeriesCollection(sPress),
                new XYSeriesCollection(sWind),
                new XYSeriesCollection(sPrecip)
        };
    }

    /**
     * Produces seven text cells per point: row number, ISO time, temperature, humidity, pressure,
     * wind and precipitation. An empty list comes back for null or empty input.
     */
    public static List<List<String>> buildWeatherTableRows(List<WeatherPoint> points, boolean useSiUnits) {
        if (points == null || points.isEmpty()) {
            return Collections.emptyList();
        }

        // Digit preferences are chosen by unit system for temperature and pressure only; humidity
        // has a single preference.
        String temperatureDigitsPref = useSiUnits
                ? AppUI.strChartFractionDigitsTemperatureSI
                : AppUI.strChartFractionDigitsTemperatureUS;
        String pressureDigitsPref = useSiUnits
                ? AppUI.strChartFractionDigitsPressureSI
                : AppUI.strChartFractionDigitsPressureUS;

        // Fallbacks of exactly two decimals for temperature and pressure and none for humidity
        // apply when the preference is missing or unreadable, so 21.456 becomes "21.46".
        DecimalFormat temperatureFormat = createDecimalFormatFromPreference(
                temperatureDigitsPref, 2, 2);
        DecimalFormat pressureFormat = createDecimalFormatFromPreference(
                pressureDigitsPref, 2, 2);
        DecimalFormat humidityFormat = createDecimalFormatFromPreference(
                AppUI.strChartFractionDigitsHumidity, 0, 0);

        List<List<String>> rows = new ArrayList<>(points.size());
        // Row numbers start at 1 and advance only for points actually added.
        int row = 1;
        for (WeatherPoint p : points) {
            // Null entries are skipped without using up a row number.
            if (p == null) {
                continue;
            }
            List<String> cells = new ArrayList<>(7);
            cells.add(String.valueOf(row++));
            cells.add(p.time.toString());
            // A NaN temperature or pressure goes through DecimalFormat and prints its NaN symbol
            // rather than "N/A".
            cells.add(temperatureFormat.format(p.temperature));

            String hum = formatHumidityValue(p.humidity, humidityFormat);
            cells.add(hum);

            cells.add(pressureFormat.format(p.pressure));
            // Wind and precipitation use String.format with the default locale, so their decimal
            // separator follows that locale rather than Locale.ROOT.
            cells.add(formatWindSpeed(p.windSpeed));
            cells.add(formatPrecipitation(p.precipitation));

            rows.add(cells);
        }
        return rows;
    }

    /**
     * Expects points stored in metric units; each is rebuilt through createWeatherPoint, so
     * passing points already in US units would convert them twice.
     */
    public static List<WeatherPoint> convertStoredSiWeatherPoints(List<WeatherPoint> storedPoints, boolean useSiUnits) {
        if (storedPoints == null || storedPoints.isEmpty()) {
            return Collections.emptyList();
        }
        List<WeatherPoint> converted = new ArrayList<>(storedPoints.size());
        for (WeatherPoint point : storedPoints) {
            if (point == null) {
                continue;
            }
            // With useSiUnits true the values are copied unchanged into new point objects.
            converted.add(createWeatherPoint(point.time,
                    point.temperature,
                    point.humidity,
                    point.pressure,
                    point.windSpeed,
                    point.precipitation,
                    useSiUnits));
        }
        return converted;
    }

    /**
     * Keeps points whose time falls within the bounds, both inclusive, where a null bound leaves
     * that side open; points lacking a time are dropped.
     */
    public static List<WeatherPoint> filterWeatherPointsByRange(List<WeatherPoint> points,
                                                                LocalDateTime startDT,
                                                                LocalDateTime endDT) {
        if (points == null || points.isEmpty()) {
            return Collections.emptyList();
        }
        // With no bounds at all, a new list holding every entry is returned, nulls included, so
        // callers may change it freely.
        if (startDT == null && endDT == null) {
            return new ArrayList<>(points);
        }
        List<WeatherPoint> filtered = new ArrayList<>();
        for (WeatherPoint point : points) {
            if (point == null || point.time == null) {
                continue;
            }
            // Only one side of a half-open range is checked here, so a point exactly on a bound is
            // kept.
            if (startDT != null && point.time.isBefore(startDT)) {
                continue;
            }
            if (endDT != null && point.time.isAfter(endDT)) {
                continue;
            }
            filtered.add(point);
        }
        return filtered;
    }

    /**
     * True when the earliest and latest point times reach the requested bounds. Points spanning
     * 01:00 to 05:00 cover 01:00 to 04:00 but not 00:30 to 05:00, since 01:00 is after 00:30.
     */
    public static boolean coversRange(List<WeatherPoint> points,
                                      LocalDateTime startDT,
                                      LocalDateTime endDT) {
        if (points == null || points.isEmpty()) {
            return false;
        }
        if (startDT == null && endDT == null) {
            return true;
        }
        // A reversed range is never reported as covered.
        if (startDT != null && endDT != null && endDT.isBefore(startDT)) {
            return false;
        }

        // Only the extremes are checked; a gap between them still counts as covered.
        LocalDateTime min = null;
        LocalDateTime max = null;
        for (WeatherPoint point : points) {
            if (point == null || point.time == null) {
                continue;
            }
            if (min == null || point.time.isBefore(min)) {
                min = point.time;
            }
            if (max == null || point.time.isAfter(max)) {
                max = point.time;
            }
        }
        if (min == null || max == null) {
            return false;
        }
        // Reaching a bound exactly is enough on both sides.
        boolean coversStart = startDT == null || !min.isAfter(startDT);
        boolean coversEnd = endDT == null || !max.isBefore(endDT);
        return coversStart && coversEnd;
    }

    /**
     * Never throws: data, a no-data notice or an error message all come back as table rows, the
     * last two as one-cell rows.
     */
    public static List<List<String>> getWeatherData(String location, String startDateTime, String endDateTime) {
        List<List<String>> tableData = new ArrayList<>();
        try {
            String resolvedLocation = resolveLocation(location);
            System.out.println("DEBUG: Fetching weather data with parameters:");
            System.out.println("DEBUG: - Location: " + resolvedLocation);
            System.out.println("DEBUG: - Start DateTime: " + startDateTime);
            System.out.println("DEBUG: - End DateTime: " + endDateTime);

            // Unlike fetchWeatherForPlace, a missing location becomes an error row here instead of
            // an empty list.
            if (resolvedLocation == null) {
                throw new WeatherServiceException("No location specified");
            }

            // Only null strings are rejected here; blank strings pass on and get the one-day
            // default window in fetchWeatherForPlace.
            if (startDateTime == null || endDateTime == null) {
                throw new WeatherServiceException("Start or end date not available");
            }

            // This overload reads the unit setting itself, matching the flag read again below.
            List<WeatherService.WeatherPoint> weatherPoints =
                    WeatherService.fetchWeatherForPlace(resolvedLocation, startDateTime, endDateTime);

            // An empty list can come from a window containing no hourly readings.
            if (weatherPoints.isEmpty()) {
                List<String> noDataRow = new ArrayList<>();
                noDataRow.add("No weather data available for the specified range");
                tableData.add(noDataRow);
            } else {
                // The same unit decision as the points were fetched with
                boolean useSiUnits = useSIUnits();

                List<List<String>> rows = buildWeatherTableRows(weatherPoints, useSiUnits);
                // Only possible if every point was null, since buildWeatherTableRows skips nulls.
                if (rows.isEmpty()) {
                    List<String> noDataRow = new ArrayList<>();
                    noDataRow.add("No weather data available for the specified range");
                    tableData.add(noDataRow);
                    return tableData;
                }
                tableData.addAll(rows);
            }

        } catch (WeatherService.WeatherServiceException e) {
            System.err.println("Weather service error: " + e.getMessage());
            List<String> errorRow = new ArrayList<>();
            errorRow.add("Error: " + e.getMessage());
            tableData.add(errorRow);
        } catch (Exception e) {
            System.err.println("Unexpected error in getWeatherData: " + e.getMessage());
            e.printStackTrace();
            List<String> errorRow = new ArrayList<>();
            errorRow.add("Unexpected error occurred");
            tableData.add(errorRow);
        }
        return tableData;
    }

    /**
     * NaN, the marker for a missing reading, prints as "N/A"; other values follow the given
     * format.
     */
    private static String formatHumidityValue(double humidity, DecimalFormat format) {
        if (Double.isNaN(humidity)) {
            return "N/A";
        }
        return format.format(humidity);
    }

    /**
     * Missing readings print as "N/A"; others get two decimals, so 6.2137 becomes "6.21".
     */
    private static String formatWindSpeed(double windSpeed) {
        if (Double.isNaN(windSpeed)) {
            return "N/A";
        }
        return String.format("%.2f", windSpeed);
    }

    private static String formatPrecipitation(double precipitation) {
        if (Double.isNaN(precipitation)) {
            return "N/A";
        }
        return String.format("%.2f", precipitation);
    }

    /**
     * The preference holds one or two whitespace-separated integers, minimum then maximum fraction
     * digits. "1 3" gives 1 to 3 digits, "2" gives exactly 2, and unreadable or empty text keeps
     * the fallbacks.
     */
    static DecimalFormat createDecimalFormatFromPreference(String preference, int fallbackMinDigits, int fallbackMaxDigits) {
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.ROOT);
        format.setGroupingUsed(false);

        int minDigits = fallbackMinDigits;
        int maxDigits = fallbackMaxDigits;

        if (preference != null) {
            String trimmed = preference.trim();
            if (!trimmed.isEmpty()) {
                // Splitting on any whitespace run lets "1   3" read the same as "1 3".
                String[] tokens = trimmed.split("\\s+");
                Integer parsedMin = parseFractionDigitsToken(tokens, 0);
                Integer parsedMax = parseFractionDigitsToken(tokens, 1);
                if (parsedMin != null) {
                    minDigits = parsedMin;
                }
                // A single number sets both limits, so "2" means exactly two decimals.
                if (parsedMax != null) {
                    maxDigits = parsedMax;
                } else if (parsedMin != null) {
                    maxDigits = parsedMin;
                }
            }
        }

        // Negatives become 0 and a maximum below the minimum is raised to it; "3 1" gives exactly
        // 3 and "-2" gives 0.
        minDigits = Math.max(0, minDigits);
        maxDigits = Math.max(minDigits, maxDigits);

        format.setMinimumFractionDigits(minDigits);
        format.setMaximumFractionDigits(maxDigits);
        return format;
    }

    /**
     * Returns null for a missing or blank token as well as for non-numeric text, letting the
     * caller keep its fallback.
     */
    private static Integer parseFractionDigitsToken(String[] tokens, int index) {
        if (tokens == null || index >= tokens.length) {
            return null;
        }
        String token = tokens[index];
        if (token == null || token.isBlank()) {
            return null;
        }
        try {
            // Surrounding signs are allowed, so "-1" parses and is later raised to 0.
            return Integer.parseInt(token);
        } catch (NumberFormatException ex) {
            logWeatherDiagnostic("Unable to parse chart fraction digits preference token '" + token + "'");
            return null;
        }
    }

    /**
     * Failures in lookup, fetching or date parsing are printed and turned into an empty list, so
     * an empty result may mean either no data or an error.
     */
    public static List<WeatherPoint> getWeatherForecastSafe(String locationName, String startStr, String endStr) {
        try {
            return getWeatherPoints(locationName, startStr, endStr);
        } catch (WeatherServiceException | DateTimeParseException e) {
            System.err.println("Weather data fetch failed: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Returns an empty list when no location resolves; on a failure whose message contains
     * "status: 400" it retries the same window through the archive endpoint.
     */
    public static List<WeatherPoint> getWeatherForecastForGraph(String location, String startDateTime, String endDateTime, boolean useSiUnits) {
        try {
            String resolvedLocation = resolveLocation(location);
            if (resolvedLocation == null) {
                return Collections.emptyList();
            }

            return getWeatherPoints(resolvedLocation, startDateTime, endDateTime, useSiUnits);
        } catch (WeatherServiceException | DateTimeParseException e) {
            System.err.println("Weather forecast for graph failed: " + e.getMessage());

            // The match is on message text, so a 400 from geocoding or the archive endpoint also
            // triggers this retry.
            if (e.getMessage().contains("status: 400")) {
                System.out.println("DEBUG: Forecast API returned 400, trying historical API as fallback...");
                return tryHistoricalDataFallback(location, startDateTime, endDateTime, useSiUnits);
            }

            return Collections.emptyList();
        }
    }

    /**
     * Repeats the geocode and parsing steps of the normal path but always calls the archive
     * endpoint, and turns any failure into an empty list.
     */
    private static List<WeatherPoint> tryHistoricalDataFallback(String location, String startDateTime, String endDateTime, boolean useSiUnits) {
        try {
            String resolvedLocation = resolveLocation(location);
            if (resolvedLocation == null) {
                return Collections.emptyList();
            }

            WeatherService.Location loc = geocode(resolvedLocation);
            LocalDateTime startDT = parseUserDateTime(startDateTime);
            LocalDateTime endDT = parseUserDateTime(endDateTime);

            // Unlike fetchWeatherForPlace, missing dates get no default window here; the fallback
            // simply returns nothing.
            if (startDT == null || endDT == null) {
                return Collections.emptyList();
            }

            System.out.println("DEBUG: Using historical API fallback for dates: " + startDT.toLocalDate() + " to " + endDT.toLocalDate());
            // Calls the archive fetcher directly, bypassing the date test in fetchWeatherJson that
            // sent the request to the forecast endpoint.
            JSONObject weatherJson = fetchHistoricalJson(loc.latitude, loc.longitude, startDT.toLocalDate(), endDT.toLocalDate()).json;

            if (weatherJson == null || !weatherJson.containsKey("hourly")) {
                return Collections.emptyList();
            }

            JSONObject hourly = (JSONObject) weatherJson.get("hourly");
            JSONArray times = (JSONArray) hourly.get("time");
            JSONArray temps = (JSONArray) hourly.get("temperature_2m");
            JSONArray hums = (JSONArray) hourly.get("relativehumidity_2m");
            JSONArray pres = (JSONArray) hourly.get("pressure_msl");
            JSONArray winds = (JSONArray) hourly.get("windspeed_10m");
            JSONArray precips = (JSONArray) hourly.get("precipitation");

            List<WeatherPoint> out = new ArrayList<>();
            for (int i = 0; i < times.size(); i++) {
                LocalDateTime t = parseReturnedDateTime((String) times.get(i));
                // Same inclusive window filter and NaN handling as getWeatherPointsInRange, so
                // both paths yield matching points for the same data.
                if (t.isBefore(startDT) || t.isAfter(endDT)) continue;
                double temp = temps != null && temps.get(i) != null ? ((Number) temps.get(i)).doubleValue() : Double.NaN;
                double hum = hums != null && hums.get(i) != null ? ((Number) hums.get(i)).doubleValue() : Double.NaN;
                double p = pres != null && pres.get(i) != null ? ((Number) pres.get(i)).doubleValue() : Double.NaN;
                double w = winds != null && winds.get(i) != null ? ((Number) winds.get(i)).doubleValue() : Double.NaN;
                double ppt = precips != null && precips.size() > i && precips.get(i) != null ? ((Number) precips.get(i)).doubleValue() : Double.NaN;
                out.add(createWeatherPoint(t, temp, hum, p, w, ppt, useSiUnits));
            }

            System.out.println("DEBUG: Historical API fallback successful, retrieved " + out.size() + " data points");
            return out;

        } catch (Exception e) {
            System.err.println("Historical API fallback also failed: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Sends messages to Logging.main once MainMenuUI.appUI is set and to standard output before
     * that, so early messages still appear.
     */
    private static void logWeatherDiagnostic(String message) {
        if (MainMenuUI.appUI != null) {
            Logging.main(message);
        } else {
            System.out.println(message);
        }
    }
}
