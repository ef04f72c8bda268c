/*
 * SAX handler that reads a cloudiness percentage from the first forecast time block whose from and
 * to attributes are equal and which contains a temperature element. startElement tracks which
 * block is open and captures its cloudiness. endElement, on the closing time tag, writes the value
 * into slot 0 of the caller's array once, guarded by found.
 */
package app.aurora;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class ForecastXmlHandler2 extends DefaultHandler {
    public final Double[] result;
    public boolean inTimeBlock = false;
    public boolean inTemperature = false;
    public boolean found = false;
    public Double cloudiness;

    public ForecastXmlHandler2(Double[] result) {
        this.result = result;
    }

    @Override
    public final org.xml.sax.InputSource resolveEntity(String publicId, String systemId) {
        // Every external entity resolves to empty input, so parsing never fetches an outside
        // resource.
        return new org.xml.sax.InputSource(new java.io.StringReader(""));
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        String tag = localName.isEmpty() ? qName : localName;
        if ("time".equals(tag)) {
            String from = attributes.getValue("from");
            String to = attributes.getValue("to");
            // A block counts only when from equals to, a single point in time; a missing from
            // attribute rules the block out.
            inTimeBlock = from != null && from.equals(to);
            inTemperature = false;
            // Resetting here stops a value from an earlier block leaking into this one.
            cloudiness = null;
        }
        if (inTimeBlock && "temperature".equals(tag)) {
            inTemperature = true;
        }
        if (inTimeBlock && "cloudiness".equals(tag)) {
            cloudiness = SolarWindXmlParser.parseValue(attributes.getValue("percent"));
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        String tag = localName.isEmpty() ? qName : localName;
        if ("time".equals(tag)) {
            if (inTimeBlock && inTemperature && !found) {
                // cloudiness may still be null if the block had no cloudiness element or
                // parseValue returned null; that null is stored and still sets found.
                result[0] = cloudiness;
                found = true;
            }
        }

    }
}
