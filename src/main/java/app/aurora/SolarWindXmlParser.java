/*
 * Holds a pending value and spread for one latitude, longitude and timestamp, and releases them
 * through tryComplete at most once, when a query matches the exact timestamp and lies within 1e-4
 * degrees. It also parses XML into one Double through DoubleSaxHandler and parses numeric strings
 * into values in 0..100.
 */
package app.aurora;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class SolarWindXmlParser {
    public final double latitude;
    public final double longitude;
    public final long timestamp;
    public Double value;
    public Double spread;
    public boolean done;

    public SolarWindXmlParser(double latitude, double longitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }

    public static Double parseXml(String input) throws IOException, ParserConfigurationException, SAXException {
        // Documents declaring a DTD or entities are rejected before parsing.
        if (input.contains("<!DOCTYPE") || input.contains("<!ENTITY")) {
            return null;
        }
        // The handler writes its result into this one-element array. The method returns null if
        // the handler never sets it.
        Double[] outputValue = {null};
        DoubleSaxHandler handler = new DoubleSaxHandler(outputValue);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(input)), handler);
        return outputValue[0];
    }

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public final boolean matchesLocation(double latitude, double longitude, long timestamp, boolean strict) {
        // Always false when strict is false. The coordinates must be finite and in range and lie
        // within 1e-4 of the stored ones.
        return strict && this.timestamp == timestamp && isFinite(this.latitude) && isFinite(this.longitude) && isFinite(latitude) && isFinite(longitude) && Math.abs(this.latitude) <= 90.0d && Math.abs(this.longitude) <= 180.0d && Math.abs(this.latitude - latitude) <= 1.0E-4d && Math.abs(this.longitude - longitude) <= 1.0E-4d;
    }

    public final double[] tryComplete(double latitude, double longitude, long timestamp, boolean strict) {
        // Returns null until both value and spread are set.
        if (this.done || !matchesLocation(latitude, longitude, timestamp, strict) || this.value == null || this.spread == null) {
            return null;
        }
        // Marked done before the thresholds are checked, so a matching query that fails them still
        // uses up the result. For example, a value of 40 sets done and returns null, and later
        // calls also return null.
        this.done = true;
        // The value must exceed 50 and the spread must be below 30.
        if (this.value.doubleValue() <= 50.0d || this.spread.doubleValue() >= 30.0d) {
            return null;
        }
        // The order is value, spread, then the stored latitude and longitude.
        return new double[]{this.value.doubleValue(), this.spread.doubleValue(), this.latitude, this.longitude};
    }

    public static Double parseValue(String input) {
        try {
            // Input is trimmed first. Unparsable text, including null, is caught and yields null,
            // as do non-finite values and values outside 0..100.
            double value = Double.parseDouble(input.trim());
            if (isFinite(value) && value >= 0.0d && value <= 100.0d) {
                return Double.valueOf(value);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
