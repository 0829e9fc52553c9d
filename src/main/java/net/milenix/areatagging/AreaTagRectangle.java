/*
 * A rectangle tag whose width and height follow the centre through turns and are appended to the
 * MWG Area struct after the base fields; the MS form stores the same w and h directly.
 */
package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;

import java.awt.Dimension;

/**
 * A rectangular region tag of width w and height h, fractions of the image's width and height.
 */
public class AreaTagRectangle extends AreaTag {
    protected float w;
    protected float h;

    public AreaTagRectangle(String name, String description, String type, float x, float y, float w, float h) {
        super(name, description, type, x, y);
        this.w = w;
        this.h = h;
    }

    /**
     * Also swaps w and h on an odd number of quarter turns.
     */
    @Override
    public void transform(int angle) {
        super.transform(angle);
        // Worked: Ann at (0.25, 0.5) with w 0.5 and h 0.25 turned by 90 becomes (0.5, 0.25) with w
        // 0.25 and h 0.5; a 180 turn keeps w and h as they are.
        if (quarterTurns(angle) % 2 == 1) {
            float oldW = w;
            w = h;
            h = oldW;
        }
    }

    @Override
    public void storeMWGAreaTags(XMPMeta meta, int item) throws XMPException {
        super.storeMWGAreaTags(meta, item);
        meta.setProperty(AreaTagHandler.MWG_RS_NS, mwgArea(item) + "/stArea:w", String.valueOf(w));
        meta.setProperty(AreaTagHandler.MWG_RS_NS, mwgArea(item) + "/stArea:h", String.valueOf(h));
    }

    @Override
    public void storeMSAreaTags(XMPMeta meta, int item, Dimension dim) throws XMPException {
        storeMSRectangle(meta, item, w, h);
    }

    @Override
    public boolean equals(Object o) {
        // The casts hold because super.equals has already required the same class.
        return super.equals(o) && w == ((AreaTagRectangle) o).w && h == ((AreaTagRectangle) o).h;
    }

    @Override
    public String toString() {
        return super.toString() + " w=" + w + " h=" + h;
    }
}
