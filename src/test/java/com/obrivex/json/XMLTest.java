/*
 * Parses one fixed sample document with XML.toJSONObject and checks how it is converted. Repeated
 * sibling elements become a JSONArray, a single one stays a JSONObject, and CDATA, entities and
 * empty elements are handled as text. The JSON text written by toString must parse back to the
 * same text.
 */
package com.obrivex.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The XML-to-JSON rules the CMS store relies on. */
public class XMLTest {

    /**
     * The sample has an XML declaration and a comment that the conversion must skip, plus CDATA,
     * entity and character references, a leading-zero value and a self-closing element.
     */
    private static final String DOC = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<!-- seed -->\n"
            + "<Parent>\n"
            + "  <ImageList>\n"
            + "    <Image><ID>1</ID><Version>3</Version></Image>\n"
            + "    <Image><ID>2</ID><Version>1</Version></Image>\n"
            + "  </ImageList>\n"
            + "  <DeviceList><Device><Code>DEV&amp;1</Code><ModelNumber>0300</ModelNumber></Device></DeviceList>\n"
            + "  <ServiceList><Service>\n"
            + "    <TITLE><![CDATA[<b>Tunes</b> & more]]></TITLE>\n"
            + "    <DETAIL> a &lt;b&gt; &#65; </DETAIL>\n"
            + "    <Mechanism/>\n"
            + "  </Service></ServiceList>\n"
            + "</Parent>\n";

    @Test
    public void repeatedElementIsArrayAndSingleIsObject() {
        JSONObject parent = XML.toJSONObject(DOC).getJSONObject("Parent");
        JSONArray images = parent.getJSONObject("ImageList").optJSONArray("Image");
        assertEquals(2, images.length());
        assertEquals(1, images.getJSONObject(0).getInt("ID"));
        assertEquals(2, images.getJSONObject(1).getInt("ID"));

        JSONObject devices = parent.getJSONObject("DeviceList");
        // A lone Device comes back as an object, not a one-element array, so readers must handle
        // both shapes.
        assertNull(devices.optJSONArray("Device"));
        assertNotNull(devices.optJSONObject("Device"));
    }

    @Test
    public void textRules() {
        JSONObject parent = XML.toJSONObject(DOC).getJSONObject("Parent");
        JSONObject service = parent.getJSONObject("ServiceList").getJSONObject("Service");
        assertEquals("<b>Tunes</b> & more", service.getString("TITLE"));
        // References are decoded and the surrounding spaces trimmed: " a &lt;b&gt; &#65; " becomes
        // "a <b> A".
        assertEquals("a <b> A", service.getString("DETAIL"));
        // The empty element yields no JSONObject, and getJSONObject throws JSONException instead
        // of returning null.
        assertNull(service.optJSONObject("Mechanism"));
        try {
            service.getJSONObject("Mechanism");
            fail();
        } catch (JSONException expected) {
        }

        JSONObject device = parent.getJSONObject("DeviceList").getJSONObject("Device");
        assertEquals("DEV&1", device.getString("Code"));
        // The value keeps its leading zero as a string rather than becoming the number 300.
        assertEquals("0300", device.getString("ModelNumber"));
    }

    @Test
    public void toStringRoundTrip() {
        JSONObject imageList = XML.toJSONObject(DOC).getJSONObject("Parent").getJSONObject("ImageList");
        imageList.optJSONArray("Image").getJSONObject(0).put("isEmbedded", true);
        String text = imageList.toString();
        JSONObject back = new JSONObject(text);
        // Writing, reading and writing again must give identical text, so key order and value
        // formatting stay stable.
        assertEquals(text, back.toString());
        assertEquals(true, back.optJSONArray("Image").getJSONObject(0).optBoolean("isEmbedded"));
        // The Version text 3 from the XML still reads back as an int after the round trip.
        assertEquals(3, back.optJSONArray("Image").getJSONObject(0).getInt("Version"));
    }
}
