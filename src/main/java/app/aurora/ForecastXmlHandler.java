/*
 * SAX handler that fills collections supplied by the caller as forecast XML elements stream past.
 * Each time element sets the from/to window that later temperature, cloudiness and symbol elements
 * belong to. Temperature elements advance a shared index, and cloudiness is filed under that
 * index. Symbols with a valid window go into four maps keyed by start and by end, keeping the
 * shortest interval per key. Index, depth and window are never reset, so one instance serves one
 * parse.
 */
package app.aurora;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ForecastXmlHandler extends DefaultHandler {
    public final ArrayList temperatures;
    public final String[] temperatureTimes;
    public final ArrayList cloudinessValues;
    public final String[] cloudinessPercents;
    public final TreeMap cloudinessByTime;
    public final String[] symbols;
    public final HashMap intervalEndByStart;
    public final HashMap symbolByStart;
    public final HashMap intervalStartByEnd;
    public final HashMap symbolByEnd;
    /**
     * Counts the temperature elements seen; -1 means none yet, so the first temperature gets slot
     * 0.
     */
    public int index = -1;
    public String fromTime;
    public String toTime;
    public int depth;

    public ForecastXmlHandler(final ArrayList temperatures, final String[] temperatureTimes, final ArrayList cloudinessValues,
                       final String[] cloudinessPercents, final TreeMap cloudinessByTime, final String[] symbols,
                       final HashMap intervalEndByStart, final HashMap symbolByStart,
                       final HashMap intervalStartByEnd, final HashMap symbolByEnd) {
        this.temperatures = temperatures;
        this.temperatureTimes = temperatureTimes;
        this.cloudinessValues = cloudinessValues;
        this.cloudinessPercents = cloudinessPercents;
        this.cloudinessByTime = cloudinessByTime;
        this.symbols = symbols;
        this.intervalEndByStart = intervalEndByStart;
        this.symbolByStart = symbolByStart;
        this.intervalStartByEnd = intervalStartByEnd;
        this.symbolByEnd = symbolByEnd;
    }

    // External entities always resolve to empty input.
    @Override
    public InputSource resolveEntity(final String publicId, final String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        // The 65th nested open element aborts the parse.
        if (++depth > 64) {
            throw new SAXException("XML nesting too deep");
        }
        final String current = localName.isEmpty() ? qName : localName;
        if ("time".equals(current)) {
            fromTime = attributes.getValue("from");
            toTime = attributes.getValue("to");
        }
        // Every temperature advances the index, but only the first two values and their start
        // times are kept; e.g. the third moves the index to 2 and is dropped.
        if ("temperature".equals(current) && ++index < 2) {
            final String temperature = attributes.getValue("value");
            temperatures.add(temperature);
            temperatureTimes[index] = fromTime;
        }
        // Cloudiness counts only after a temperature and shares its slot; cloudinessPercents needs
        // room for indexes up to 99, and a missing percent is stored as "".
        if ("cloudiness".equals(current) && index >= 0) {
            final String cloudiness = attributes.getValue("percent");
            if (index < 2) {
                cloudinessValues.add(cloudiness);
            }
            if (index < 100) {
                cloudinessPercents[index] = cloudiness == null ? "" : cloudiness;
            }
            final Long time = KpForecast.parseTimestamp(fromTime);
            // Only instant entries, where from equals to, enter the time map, which is capped at
            // 1000 keys.
            if (time != null && fromTime.equals(toTime) && cloudinessByTime.size() < 1000) {
                try {
                    cloudinessByTime.put(time, NumberParser.parseRangedNumber(cloudiness, 0.0, 100.0));
                } catch (final IllegalArgumentException ignored) {
                    // Ignore malformed forecast cloudiness values.
                }
            }
        }
        if ("symbol".equals(current)) {
            String symbol = "0";
            try {
                symbol = String.valueOf(NumberParser.parseInteger(999, attributes.getValue("number")));
            } catch (final IllegalArgumentException ignored) {
                // Ignore malformed forecast symbol numbers.
            }
            // A symbol outside any window fills the current temperature's slot, again only the
            // first two.
            if (fromTime == null) {
                if (index >= 0 && index < 2) {
                    symbols[index] = symbol;
                }
                return;
            }
            // Skips intervals with no end or an end before the start; times are compared as
            // strings.
            if (toTime == null || toTime.compareTo(fromTime) < 0) {
                return;
            }
            // Keep the shortest interval per start time and per end time.
            final String currentEnd = (String) intervalEndByStart.get(fromTime);
            // New start keys are taken only while fewer than 256 are stored; an existing key
            // accepts only an earlier end, e.g. 00:00–06:00 is replaced by 00:00–03:00 but not by
            // 00:00–12:00.
            if ((symbolByStart.size() < 256 || currentEnd != null)
                    && (currentEnd == null || toTime.compareTo(currentEnd) < 0)) {
                intervalEndByStart.put(fromTime, toTime);
                symbolByStart.put(fromTime, symbol);
            }
            final String currentStart = (String) intervalStartByEnd.get(toTime);
            // Mirror for end keys: a later start is shorter, so 06:00–12:00 replaces 00:00–12:00.
            if ((symbolByEnd.size() < 256 || currentStart != null)
                    && (currentStart == null || fromTime.compareTo(currentStart) > 0)) {
                intervalStartByEnd.put(toTime, fromTime);
                symbolByEnd.put(toTime, symbol);
            }
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
        depth--;
    }
}
