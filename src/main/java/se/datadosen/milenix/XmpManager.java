/*
 * Loads a JPEG's XMP on the first getXMPMeta call and caches the parsed object, which callers
 * change in place. save serializes that same object and rewrites the file with it. Because save
 * goes through getXMPMeta, calling it before any change writes back what was read.
 */
package se.datadosen.milenix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.SerializeOptions;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

/**
 * The XMP of one JPEG photo: parsed once, changed in place by its callers and written back by save().
 */
public class XmpManager {
    private final File file;
    private XMPMeta meta;

    public XmpManager(File file) {
        this.file = file;
    }

    /**
     * Returns the photo's XMP, an empty one when the photo holds none.
     * @throws IOException when the photo cannot be read or its XMP cannot be parsed
     */
    public XMPMeta getXMPMeta() throws IOException {
        // A failed parse leaves meta null, so the next call reads and parses the file again.
        if (meta == null) {
            String xml = Imaging.getXmpXml(file);
            try {
                meta = xml == null ? XMPMetaFactory.create() : XMPMetaFactory.parseFromString(xml);
            } catch (XMPException ex) {
                throw new IOException("Cannot parse the XMP of " + file, ex);
            }
        }
        return meta;
    }

    /**
     * Writes the XMP into the photo, leaving the picture data as it was.
     */
    public void save() throws XMPException, IOException {
        String xml = XMPMetaFactory.serializeToString(getXMPMeta(), new SerializeOptions());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole new file is built in memory before the write, because the rewriter reads the
        // same file that Files.write then replaces.
        new JpegXmpRewriter().updateXmpXml(file, out, xml);
        Files.write(file.toPath(), out.toByteArray());
    }
}
