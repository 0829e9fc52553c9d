/*
 * Reads a photo's pixel size from the file on every call, with no caching, so it reflects the file
 * as it is now.
 */
package se.datadosen.milenix;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import org.apache.commons.imaging.Imaging;

public class ImageInfo {
    private final File file;

    public ImageInfo(File file) {
        this.file = file;
    }

    /**
     * Returns the raw pixel size, as stored in the file and before any EXIF orientation.
     */
    public Dimension getSize() throws IOException {
        return Imaging.getImageSize(file);
    }
}
