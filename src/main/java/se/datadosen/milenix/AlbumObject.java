/*
 * Ties one photo file to a single XmpManager, made once per AlbumObject, so every caller edits and
 * saves the same cached XMP. ImageInfo and Orientation, by contrast, are built fresh from the file
 * on each call. To see what another instance saved, a new AlbumObject is needed.
 */
package se.datadosen.milenix;

import java.io.File;
import java.io.IOException;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

/**
 * One photo file of the album. The XmpManager is kept, so a save writes what was read and changed.
 */
public class AlbumObject {
    private final File file;
    private final XmpManager xmpManager;

    public AlbumObject(File file) {
        this.file = file;
        this.xmpManager = new XmpManager(file);
    }

    public XmpManager getXmpManager() {
        return xmpManager;
    }

    public ImageInfo getImageInfo() {
        return new ImageInfo(file);
    }

    /**
     * Reads the EXIF Orientation tag; a photo without it is taken as not turned (1).
     */
    public Orientation getOrientation() throws IOException {
        ImageMetadata metadata = Imaging.getMetadata(file);
        TiffField field = null;
        // Only JPEG metadata is searched; any other format yields no field and so orientation 1.
        if (metadata instanceof JpegImageMetadata) {
            field = ((JpegImageMetadata) metadata).findExifValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);
        }
        return new Orientation(field == null ? 1 : field.getIntValue());
    }
}
