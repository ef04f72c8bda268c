package app.aurora;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the cloud cover of a met.no "classic" forecast for SolarWindXmlParser.parseXml: the first
 * valid cloudiness percent in document order (the forecast nearest now), checked like the other
 * percentages (SolarWindXmlParser.parseValue, 0 to 100). The value goes into out[0]; a document
 * without one leaves it null.
 */
public final class DoubleSaxHandler extends DefaultHandler {
    public final Double[] out;

    public DoubleSaxHandler(Double[] out) {
        this.out = out;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if (out[0] == null && "cloudiness".equals(name)) {
            String percent = attributes.getValue("percent");
            if (percent != null) out[0] = SolarWindXmlParser.parseValue(percent);
        }
    }
}
