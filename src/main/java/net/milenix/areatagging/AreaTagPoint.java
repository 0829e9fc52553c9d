/*
 * A tag with only a centre: the base class writes it to MWG without any size field, and the MS
 * form gets a zero-sized rectangle whose left and top equal the centre.
 */
package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;

import java.awt.Dimension;

/**
 * A region tag without a size.
 */
public class AreaTagPoint extends AreaTag {

    public AreaTagPoint(String name, String description, String type, float x, float y) {
        super(name, description, type, x, y);
    }

    /**
     * Stored as a rectangle of size 0 at the point.
     */
    @Override
    public void storeMSAreaTags(XMPMeta meta, int item, Dimension dim) throws XMPException {
        storeMSRectangle(meta, item, 0, 0);
    }
}
