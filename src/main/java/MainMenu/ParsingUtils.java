/*
 * Converts text tokens to numbers without throwing on bad input: each method trims the token and,
 * when parsing fails, records it through both the program's Logging and java.util.logging at
 * WARNING level, then returns zero. A caller therefore cannot tell a literal zero from an
 * unparseable token by the result alone.
 */
package MainMenu;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared parsing helpers.
 */
public final class ParsingUtils {
    private ParsingUtils() {
    }

    public static int parseInt(String token) {
        try {
            return Integer.parseInt(token.trim());
        } catch (NumberFormatException ex) {
            Logging.main("Invalid integer token: " + token);
            Logger.getLogger(ParsingUtils.class.getName()).log(Level.WARNING, "Unable to parse integer token: {0}", token);
            return 0;
        }
    }

    public static int parseIntHexAware(String token) {
        if (token == null) {
            Logging.main("Invalid integer token: null");
            Logger.getLogger(ParsingUtils.class.getName()).log(Level.WARNING, "Unable to parse integer token: null");
            return 0;
        }
        String trimmed = token.trim();
        if (trimmed.isEmpty()) {
            Logging.main("Invalid integer token: " + token);
            Logger.getLogger(ParsingUtils.class.getName()).log(Level.WARNING, "Unable to parse integer token: {0}", token);
            return 0;
        }

        int radix = 10;
        String numericToken = trimmed;

        // A "0x" prefix forces base 16, as does a hex letter; plain digits stay decimal.
        if (trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
            radix = 16;
            numericToken = trimmed.substring(2);
        } else if (trimmed.matches("^[0-9A-Fa-f]*[A-Fa-f][0-9A-Fa-f]*$")) {
            radix = 16;
        }

        try {
            // "0x" leaves an empty string and returns 0; "-1A" fails the pattern because of the
            // minus sign, fails as decimal too, and returns 0; "0xFFFFFFFF" exceeds int range and
            // returns 0.
            return Integer.parseInt(numericToken, radix);
        } catch (NumberFormatException ex) {
            Logging.main("Invalid integer token: " + token);
            Logger.getLogger(ParsingUtils.class.getName()).log(Level.WARNING, "Unable to parse integer token: {0}", token);
            return 0;
        }
    }

    public static double parseDouble(String token) {
        try {
            // Double.parseDouble also accepts forms such as "1e3" and "NaN".
            return Double.parseDouble(token.trim());
        } catch (NumberFormatException ex) {
            Logging.main("Invalid double token: " + token);
            Logger.getLogger(ParsingUtils.class.getName()).log(Level.WARNING, "Unable to parse double token: {0}", token);
            return 0.0;
        }
    }

    public static long parseLong(String token) {
        try {
            // Longs cover tokens beyond int range, such as "9999999999".
            return Long.parseLong(token.trim());
        } catch (NumberFormatException ex) {
            Logging.main("Invalid long token: " + token);
            Logger.getLogger(ParsingUtils.class.getName()).log(Level.WARNING, "Unable to parse long token: {0}", token);
            return 0L;
        }
    }
}
