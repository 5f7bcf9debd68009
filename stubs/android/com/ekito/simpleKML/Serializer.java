/*
 * Replacement for simpleKML's Serializer (no artifact of that library is served): reads KML text
 * with a DOM parser, ignoring namespaces. Folders, GroundOverlays (name, Icon href, LatLonBox) are
 * read; other feature elements (Document, Placemark, ...) become plain Features with a name.
 */
package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.GroundOverlay;
import com.ekito.simpleKML.model.Icon;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LatLonBox;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class Serializer {
    private static final List<String> OTHER_FEATURES = Arrays.asList("Document", "Placemark",
            "NetworkLink", "ScreenOverlay", "PhotoOverlay");

    public Kml read(String source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(source))).getDocumentElement();
        if (!"kml".equals(name(root))) {
            throw new Exception("Root element is not <kml>: " + name(root));
        }
        Kml kml = new Kml();
        List<Feature> features = features(root);
        if (features != null) {
            kml.setFeature(features.get(0));
        }
        return kml;
    }

    private static List<Feature> features(Element parent) {
        List<Feature> list = new ArrayList<Feature>();
        for (Element e : children(parent)) {
            String n = name(e);
            Feature f;
            if (n.equals("Folder")) {
                Folder folder = new Folder();
                folder.setFeatureList(features(e));
                f = folder;
            } else if (n.equals("GroundOverlay")) {
                GroundOverlay go = new GroundOverlay();
                Element icon = child(e, "Icon");
                if (icon != null) {
                    go.setIcon(new Icon());
                    go.getIcon().setHref(text(icon, "href"));
                }
                Element box = child(e, "LatLonBox");
                if (box != null) {
                    LatLonBox b = new LatLonBox();
                    b.setNorth(text(box, "north"));
                    b.setSouth(text(box, "south"));
                    b.setEast(text(box, "east"));
                    b.setWest(text(box, "west"));
                    go.setLatLonBox(b);
                }
                f = go;
            } else if (OTHER_FEATURES.contains(n)) {
                // These kinds become plain Features carrying only their name, and a Document's
                // children are not read. simpleKML itself builds Document and Placemark objects
                // with their contents.
                f = new Feature();
            } else {
                continue;
            }
            f.setName(text(e, "name"));
            list.add(f);
        }
        return list.isEmpty() ? null : list;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        for (Element e : children(parent)) {
            if (name.equals(name(e))) {
                return e;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String name(Element e) {
        String n = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
        return n.substring(n.indexOf(':') + 1);
    }
}
