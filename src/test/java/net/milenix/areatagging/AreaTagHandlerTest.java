/*
 * Checks AreaTagHandler end to end on small JPEGs written to a temporary folder. photo builds a
 * 40x20 image with an optional EXIF orientation and XMP, mwg wraps region bodies in an MWG
 * RegionList, and read parses a file through a fresh AlbumObject. The tests cover which form is
 * read, the kind of each tag, turning by orientation, dropped duplicates and regions that can't be
 * converted, and tags that read back the same after a save.
 */
package net.milenix.areatagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.internal.xmp.XMPMeta;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.datadosen.milenix.AlbumObject;

public class AreaTagHandlerTest {
    // The Microsoft prefixes differ from the registered ones, as a file's may.
    private static final String NAMESPACES = " xmlns:mwg-rs='" + AreaTagHandler.MWG_RS_NS + "' xmlns:stDim='" + AreaTagHandler.STDIM_NS
            + "' xmlns:stArea='" + AreaTagHandler.STAREA_NS + "' xmlns:apple-fi='http://ns.apple.com/faceinfo/1.0/' xmlns:mp='"
            + AreaTagHandler.MS_PHOTO_NS + "' xmlns:mpri='http://ns.microsoft.com/photo/1.2/t/RegionInfo#' xmlns:mpreg='http://ns.microsoft.com/photo/1.2/t/Region#'";
    /**
     * Ann is a rectangle centred at (0.25, 0.5), half the width wide and a quarter of the height
     * high.
     */
    private static final String ANN = "<mwg-rs:Name>Ann</mwg-rs:Name><mwg-rs:Area stArea:x='0.25' stArea:y='0.5' stArea:w='0.5' stArea:h='0.25'/>";
    /**
     * Eve's rectangle uses decimal commas: a left of 0.125 and a top of 0.25 with w 0.25 and h 0.5
     * put the centre at (0.25, 0.5).
     */
    private static final String EVE = "<mp:RegionInfo rdf:parseType='Resource'><mpri:Regions><rdf:Bag><rdf:li rdf:parseType='Resource'>"
            + "<mpreg:Rectangle>0,125, 0,25, 0,25, 0,5</mpreg:Rectangle><mpreg:PersonDisplayName>Eve</mpreg:PersonDisplayName>"
            + "</rdf:li></rdf:Bag></mpri:Regions></mp:RegionInfo>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so the handler's source flags carry over only
     * between reads within one test.
     */
    private final AreaTagHandler handler = new AreaTagHandler();

    /** A black 40x20 JPEG with the EXIF orientation (0: none) and the XMP description body (null: no XMP). */
    private File photo(int orientation, String xmp) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all zero, so it is black; width and height differ, so a turn
        // shows in the expected numbers.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] bytes = jpeg.toByteArray();
        if (orientation != 0) {
            TiffOutputSet exif = new TiffOutputSet();
            exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) orientation);
            jpeg.reset();
            new ExifRewriter().updateExifMetadataLossless(bytes, jpeg, exif);
            bytes = jpeg.toByteArray();
        }
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            if (xmp == null) {
                out.write(bytes);
            } else {
                new JpegXmpRewriter().updateXmpXml(bytes, out, "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
                        + "<rdf:Description rdf:about=''" + NAMESPACES + ">" + xmp + "</rdf:Description></rdf:RDF></x:xmpmeta>");
            }
        }
        return file;
    }

    /** MWG regions, with AppliedToDimensions where w is above 0. */
    private static String mwg(int w, int h, String... regions) {
        String list = "";
        for (String region : regions) {
            list += "<rdf:li rdf:parseType='Resource'>" + region + "</rdf:li>";
        }
        // A width of 0 leaves out AppliedToDimensions, which the second case of the
        // region-conversion test needs.
        String dims = w > 0 ? "<mwg-rs:AppliedToDimensions stDim:w='" + w + "' stDim:h='" + h + "' stDim:unit='pixel'/>" : "";
        return "<mwg-rs:Regions rdf:parseType='Resource'>" + dims + "<mwg-rs:RegionList><rdf:Bag>" + list + "</rdf:Bag></mwg-rs:RegionList></mwg-rs:Regions>";
    }

    private List<AreaTag> read(File file) throws IOException {
        // A fresh AlbumObject parses the file again, so a read after a save sees what is on disk
        // and not a cached XMP.
        AlbumObject ao = new AlbumObject(file);
        return handler.getAreaTags(ao, ao.getImageInfo().getSize());
    }

    @Test
    public void readsMWGPointCircleAndRectangleWithoutDuplicates() throws Exception {
        String circle = "<mwg-rs:Name>Bob</mwg-rs:Name><mwg-rs:Description>dog</mwg-rs:Description><mwg-rs:Type>Pet</mwg-rs:Type>"
                + "<mwg-rs:Area stArea:x='0.75' stArea:y='0.5' stArea:d='0.125'/>";
        // A point has only x and y, a circle adds d, and Ann adds w and h; the expected list shows
        // the tag kind follows these fields.
        String point = "<mwg-rs:Area stArea:x='0.5' stArea:y='0.25'/>";
        // Only the second circle is a duplicate; the others differ in position or diameter alone.
        List<AreaTag> tags = read(photo(0, mwg(40, 20, point, circle, ANN, circle, point.replace("0.25", "0.75"), circle.replace("0.125", "0.25"))));

        // Five tags from six regions, in the order of the file.
        assertEquals(Arrays.asList(new AreaTagPoint(null, null, null, 0.5f, 0.25f),
                new AreaTagCircle("Bob", "dog", "Pet", 0.75f, 0.5f, 0.125f),
                new AreaTagRectangle("Ann", null, null, 0.25f, 0.5f, 0.5f, 0.25f),
                new AreaTagPoint(null, null, null, 0.5f, 0.75f),
                new AreaTagCircle("Bob", "dog", "Pet", 0.75f, 0.5f, 0.25f)), tags);
        assertTrue(handler.isSourceMWG());
        assertFalse(handler.isSourceMS());
    }

    @Test
    public void readsMSRegionsWithDecimalCommasOnlyWhenThereAreNoMWGRegions() throws Exception {
        // With only MS regions, the rectangle reads back with type Face, though the XMP holds no
        // type.
        assertEquals(Arrays.asList(new AreaTagRectangle("Eve", null, "Face", 0.25f, 0.5f, 0.25f, 0.5f)), read(photo(0, EVE)));
        assertTrue(handler.isSourceMS());

        // Eve is ignored here, and both flags follow this later read.
        assertEquals(Arrays.asList(new AreaTagRectangle("Ann", null, null, 0.25f, 0.5f, 0.5f, 0.25f)), read(photo(0, EVE + mwg(40, 20, ANN))));
        assertTrue(handler.isSourceMWG());
        assertFalse(handler.isSourceMS());
    }

    @Test
    public void turnsTagsByTheOrientationUnlessStoredInTheOldFormat() throws Exception {
        // Orientation 6 with AppliedToDimensions equal to the raw 40x20 turns Ann one quarter:
        // (0.25, 0.5) becomes (0.5, 0.25), and w and h swap.
        assertEquals(Arrays.asList(new AreaTagRectangle("Ann", null, null, 0.5f, 0.25f, 0.25f, 0.5f)), read(photo(6, mwg(40, 20, ANN))));
        // Dimensions of 20x40, the turned size, leave Ann as she was stored.
        assertEquals(Arrays.asList(new AreaTagRectangle("Ann", null, null, 0.25f, 0.5f, 0.5f, 0.25f)), read(photo(6, mwg(20, 40, ANN))));
        // Orientations 3 and 8 are checked only through getAngle, on photos without XMP.
        assertEquals(180, new AlbumObject(photo(3, null)).getOrientation().getAngle());
        assertEquals(270, new AlbumObject(photo(8, null)).getOrientation().getAngle());
    }

    @Test
    public void convertsAppleRegionsAndLeavesOutThoseItCannot() throws Exception {
        String face = "<mwg-rs:Area stArea:x='0.25' stArea:y='0.5' stArea:w='0.5' stArea:h='0.25'/><mwg-rs:Extensions apple-fi:AngleInfoRoll='90'/>";
        String point = "<mwg-rs:Area stArea:x='0.5' stArea:y='0.5'/><mwg-rs:Extensions apple-fi:AngleInfoRoll='0'/>";

        // Only the face is kept, as a rectangle with w and h swapped and the centre at (0.5, 1.0);
        // the point is left out.
        assertEquals(Arrays.asList(new AreaTagRectangle(null, null, null, 0.5f, 1.0f, 0.25f, 0.5f)), read(photo(0, mwg(40, 20, face, point))));
        // Without AppliedToDimensions, the same face can't be converted and the list is empty.
        assertEquals(Collections.emptyList(), read(photo(0, mwg(0, 0, face))));
    }

    @Test(expected = IOException.class)
    public void unreadableXmpFailsWithIOException() throws Exception {
        // An unclosed element makes the XML unparsable, and XmpManager rethrows the XMPException
        // as an IOException.
        read(photo(0, "<unclosed>"));
    }

    @Test
    public void savesMWGRegionsThatReadBackTheSame() throws Exception {
        // A photo with orientation 6 and no XMP, so the save must create the regions from nothing.
        // Because a read turns regions stored with the raw dimensions, an equal read-back means
        // the save stored them turned back.
        File file = photo(6, null);
        AlbumObject ao = new AlbumObject(file);
        List<AreaTag> tags = Arrays.asList(new AreaTagRectangle("Ann", "friend", "Face", 0.5f, 0.25f, 0.25f, 0.5f),
                new AreaTagCircle("Bob", null, "Pet", 0.75f, 0.5f, 0.125f), new AreaTagPoint(null, null, null, 0.25f, 0.75f));
        handler.saveMWGAreaTags(ao, ao.getImageInfo().getSize(), tags);

        assertEquals(tags, read(file));
        XMPMeta meta = new AlbumObject(file).getXmpManager().getXMPMeta();
        // The dimensions are the raw size, not the 20x40 that the photo shows once turned.
        assertEquals(40, (int) meta.getPropertyInteger(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w"));
        assertEquals(20, (int) meta.getPropertyInteger(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h"));
    }

    @Test
    public void savesMSRegionsThatReadBackAsRectangles() throws Exception {
        File file = photo(6, null);
        AlbumObject ao = new AlbumObject(file);
        AreaTag ann = new AreaTagRectangle("Ann", "friend", "Face", 0.5f, 0.25f, 0.25f, 0.5f);
        // Bob's type Pet has no MS field, so he comes back with type Face; Ann keeps Face because
        // it matches what a read gives.
        handler.saveMSAreaTags(ao, ao.getImageInfo().getSize(), Arrays.asList(ann, new AreaTagCircle("Bob", null, "Pet", 0.75f, 0.5f, 0.125f)));

        // The circle comes back as its bounding box, h = d * width / height in the stored orientation.
        assertEquals(Arrays.asList(ann, new AreaTagRectangle("Bob", null, "Face", 0.75f, 0.5f, 0.25f, 0.125f)), read(file));
        assertTrue(handler.isSourceMS());
    }

    @Test
    public void savingNoTagsRemovesTheRegionsOfThatForm() throws Exception {
        // Both forms are present, and the MWG save with no tags must leave the MS region alone.
        File file = photo(0, EVE + mwg(40, 20, ANN));
        AlbumObject ao = new AlbumObject(file);
        handler.saveMWGAreaTags(ao, ao.getImageInfo().getSize(), Collections.emptyList());
        // mwg-rs:Regions is gone entirely, so the read below falls back to Eve's MS region.
        assertFalse(new AlbumObject(file).getXmpManager().getXMPMeta().doesPropertyExist(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions"));
        assertEquals(1, read(file).size());
        assertTrue(handler.isSourceMS());

        // ao is reused, so this save writes its cached XMP, which already lacks the MWG regions.
        handler.saveMSAreaTags(ao, ao.getImageInfo().getSize(), Collections.emptyList());
        assertEquals(Collections.emptyList(), read(file));
        // With neither form left, no source flag is set.
        assertFalse(handler.isSourceMS());
    }
}
