// Part of the local stand-in for the app's API server: the generated images, videos and ebooks it serves.
package api;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/** Generated file content served under /files/ by ApiServer. */
final class Media {
    static { System.setProperty("java.awt.headless", "true"); }

    /** Base hue per spectrum 1..4. */
    private static final float[] HUES = {0f, 0.58f, 0.08f, 0.33f, 0.75f};

    private Media() {}

    /** 32x32 PNG in the colour of spectrum k, shaded a little per question q. */
    static byte[] questionPng(int q, int k) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(HUES[k], 0.35f + 0.06f * q, 0.9f - 0.04f * q);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, rgb);
        return png(img);
    }

    /** 64x32 PNG of 4 vertical colour stripes derived from palette id n. */
    static byte[] palettePng(int n) {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int s = 0; s < 4; s++) {
            int rgb = Color.HSBtoRGB((n * 0.083f + s * 0.07f) % 1f, 0.5f + 0.1f * s, 0.95f - 0.15f * s);
            for (int y = 0; y < 32; y++) for (int x = s * 16; x < s * 16 + 16; x++) img.setRGB(x, y, rgb);
        }
        return png(img);
    }

    /** Placeholder video: just an ISO-BMFF "ftyp" box. */
    static byte[] mp4() {
        return new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
    }

    /** Minimal EPUB: stored "mimetype" first, container.xml, package document and one XHTML page. */
    static byte[] epub(String name) {
        String title = name.replaceAll("\\.epub$", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry e = new ZipEntry("mimetype");
            e.setMethod(ZipEntry.STORED);
            e.setSize(mime.length);
            e.setCompressedSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(mime);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>\n");
            put(zip, "content.opf", "<?xml version=\"1.0\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + title
                    + "</dc:identifier><dc:title>" + title + "</dc:title><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"c1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>\n");
            put(zip, "chapter1.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head>"
                    + "<body><h1>" + title + "</h1><p>Colours that suit you, one page at a time.</p></body></html>\n");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
