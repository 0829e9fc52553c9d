/*
 * A circle tag: for MWG it adds stArea:d after the base fields, and for the MS form it writes the
 * circle's bounding box. The height of that box is the diameter turned into a fraction of the
 * height, so the box is square in pixels.
 */
package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;

import java.awt.Dimension;

/**
 * A round region tag with diameter d, a fraction of the image's width.
 */
public class AreaTagCircle extends AreaTag {
    protected float d;

    public AreaTagCircle(String name, String description, String type, float x, float y, float d) {
        super(name, description, type, x, y);
        this.d = d;
    }

    @Override
    public void storeMWGAreaTags(XMPMeta meta, int item) throws XMPException {
        super.storeMWGAreaTags(meta, item);
        meta.setProperty(AreaTagHandler.MWG_RS_NS, mwgArea(item) + "/stArea:d", String.valueOf(d));
    }

    /**
     * Stored as its bounding box.
     */
    @Override
    public void storeMSAreaTags(XMPMeta meta, int item, Dimension dim) throws XMPException {
        // Worked: on 40x20 pixels, d 0.125 gives w 0.125 (5 px) and h 0.125 * 40 / 20 = 0.25 (5
        // px).
        storeMSRectangle(meta, item, d, d * dim.width / dim.height);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && d == ((AreaTagCircle) o).d;
    }

    @Override
    public String toString() {
        return super.toString() + " d=" + d;
    }
}
