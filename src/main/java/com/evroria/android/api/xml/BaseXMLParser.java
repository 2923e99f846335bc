package com.evroria.android.api.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class provides the base methods for parsing evroria.com API xml responses
 */
public abstract class BaseXMLParser {

    /**
     * Initializes the parsing of the xml document given as string
     * @param xmlString - the xml content
     */
    public void parseStringResponse(String xmlString) {
        // Parse errors are printed and swallowed, so the subclass keeps whatever it collected up
        // to the error. Runtime exceptions from subclasses still propagate.
        try {
            parseResponse(new StringReader(xmlString));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the provided xml document using the XmlParser
     * @param xml - the xml content as StringReader
     * @throws XmlPullParserException
     * @throws IOException
     */
    public void parseResponse(StringReader xml) throws XmlPullParserException, IOException {
        Integer parserEvent;
        // text holds the latest TEXT event since the last start tag, so a tag with no text of its
        // own gets "" rather than an earlier element's text.
        String name = null, text = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns the local name without any prefix, which is what the
        // subclasses compare against.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(xml);

        parserEvent = parser.getEventType();
        // Holds the attributes of the most recent start tag. End tags receive this map too, so it
        // matches their own element only if no child start tag came in between.
        Map<String, String> parserAttrs = null;

        while (parserEvent != XmlPullParser.END_DOCUMENT) {

            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    text = "";
                    // If the attributes can't be read, the previous tag's map is passed on
                    // unchanged.
                    try {
                        parserAttrs = getAttributes(parser);
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                    parseStartTag(name, parserAttrs, text);
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    parseEndTag(parser.getName(), parserAttrs, text);
                    break;
            }
            parserEvent = parser.next();
        }
    }

    /**
     * Parses the start tags
     *
     * @param tag - the tag name
     * @param attrs - the tag attributes
     * @param value - the tag value
     */
    public abstract void parseStartTag(String tag, Map<String, String> attrs, String value);

    /**
     * Parses the end tags
     *
     * @param tag - the tag name
     * @param attrs - the tag attributes
     * @param value - the tag value
     */
    public abstract void parseEndTag(String tag, Map<String, String> attrs, String value);

    /**
     * Returns a Boolean value corresponding to the attribute value
     *
     * @param val the string
     * @return Boolean
     */
    protected Boolean booleanAttributeValue(String val) {
        // Only "true" in any case gives true; "1" or "yes" give false, and null throws.
        return val.equalsIgnoreCase("true");
    }

    /**
     * Builds a map with the tag attributes
     *
     * @param parser
     * @return map
     * @throws Exception
     */
    private Map<String, String> getAttributes(XmlPullParser parser) throws Exception  {
        int nbAttributes = parser.getAttributeCount();
        // getAttributeCount returns -1 when the parser is not positioned on a start tag.
        if(nbAttributes == -1) {
            throw new Exception("Required entity attributes missing");
        }

        Map<String, String> attributes = new HashMap<String, String>(nbAttributes);

        for (int i = 0; i < nbAttributes; i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return attributes;
    }
}
