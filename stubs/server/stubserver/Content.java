// Replacement for the app's backend (content side): reads the app's content file, serves it and its
// images, and tells the other parts which services, packages and keywords exist. Used by the tests
// and the run command; reached through the JVM proxy setting.
package stubserver;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Content {
    private final File file;
    private final Document doc;
    int version = 1577;

    Content() throws Exception {
        file = new File(System.getProperty("content.file", "src/main/res/raw/publish_service")).getAbsoluteFile();
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    List<Element> items(String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nl = doc.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) {
            list.add((Element) nl.item(i));
        }
        return list;
    }

    Element item(String tag, String key, String value) {
        for (Element e : items(tag)) {
            if (text(e, key).equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** Service and LBC entries (same keys). */
    List<Element> services() {
        List<Element> list = items("Service");
        list.addAll(items("LBC"));
        return list;
    }

    static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? "" : c.getTextContent().trim();
    }

    /** Plain title of an item (tags removed). */
    static String title(Element e, String name) {
        return text(e, name).replaceAll("<[^>]*>", "").trim();
    }

    /** Size of a Data package in MB ("1 GB" -> "1024 MB"), from its 2nd Field's CValue. */
    static String sizeMb(Element data) {
        NodeList list = data.getElementsByTagName("Field");
        String v = list.getLength() > 1 ? text((Element) list.item(1), "CValue").toUpperCase() : "";
        try {
            if (v.endsWith("GB")) {
                return Math.round(1024 * Double.parseDouble(v.replace("GB", "").trim())) + " MB";
            }
            if (v.endsWith("MB")) {
                return Math.round(Double.parseDouble(v.replace("MB", "").trim())) + " MB";
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        return "0 MB";
    }

    String xml() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    /** A newer content version: one AppItem title changes and two images get a newer Version. */
    void publishUpdate() {
        version++;
        Element app = item("AppItem", "Code", "APPITEM004");
        if (app == null) {
            app = items("AppItem").get(0);
        }
        child(app, "Title").setTextContent(title(app, "Title") + " (Updated)");
        List<Element> images = items("Image");
        for (int i = 0; i < 2 && i < images.size(); i++) {
            Element v = child(images.get(i), "Version");
            v.setTextContent(String.valueOf(Integer.parseInt(v.getTextContent().trim()) + 1));
        }
        System.out.println("[content] version " + version + " published");
    }

    /** PNG bytes of image <id> (the app's drawable _<id>.png next to the content file), or null. */
    byte[] image(String id) throws Exception {
        File f = new File(file.getParentFile().getParentFile(), "drawable/_" + id + ".png");
        return id.matches("\\d+") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }
}
