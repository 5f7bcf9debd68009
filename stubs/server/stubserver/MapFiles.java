// Replacement for the app's map hosts (www.mapserver.example, www.mapfiles.example): the coverage
// KML and plain placeholder overlay images made at run time. Used by the tests and the run command;
// reached through the JVM proxy setting.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class MapFiles {
    // area, overlay file, north, south, east, west, colour (ARGB, translucent)
    private static final String[][] OVERLAYS = {
        {"Lahore", "lahore_north", "31.62", "31.52", "74.42", "74.22", "80E53935"},
        {"Lahore", "lahore_south", "31.52", "31.40", "74.40", "74.24", "80E53935"},
        {"Karachi", "karachi", "25.05", "24.80", "67.22", "66.95", "801E88E5"},
        {"Islamabad", "islamabad", "33.75", "33.64", "73.18", "72.98", "8043A047"},
        {"Islamabad", "rawalpindi", "33.64", "33.54", "73.12", "72.98", "8043A047"},
    };

    static String kml(boolean region) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Folder><name>Coverage</name>\n");
        String area = null;
        for (String[] o : OVERLAYS) {
            if (!o[0].equals(area)) {
                sb.append(area == null ? "" : "</Folder>\n").append("<Folder><name>").append(o[0]).append("</name>\n");
                area = o[0];
            }
            sb.append("<GroundOverlay><name>").append(o[1]).append("</name><Icon><href>http://www.mapfiles.example/mapdemo/")
                .append(o[1]).append(".png</href></Icon><LatLonBox><north>").append(o[2]).append("</north><south>")
                .append(o[3]).append("</south><east>").append(o[4]).append("</east><west>").append(o[5])
                .append("</west></LatLonBox></GroundOverlay>\n");
        }
        if (region) {
            sb.append("</Folder>\n<Folder><name>Sindh</name><Folder><name>Hyderabad</name></Folder>")
                .append("<Folder><name>Sukkur</name></Folder>");
        }
        return sb.append("</Folder>\n</Folder></kml>\n").toString();
    }

    /** A 64x64 square in the area's colour for /mapdemo/<file>.png, or null if unknown. */
    static byte[] png(String path) throws IOException {
        for (String[] o : OVERLAYS) {
            if (path.equals("/mapdemo/" + o[1] + ".png")) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
                int argb = (int) Long.parseLong(o[6], 16);
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        img.setRGB(x, y, argb);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return out.toByteArray();
            }
        }
        return null;
    }
}
