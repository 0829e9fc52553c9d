/*
 * Holds one region tag of a photo and writes it into XMP, either in the MWG region form or in the
 * MS RegionInfo form. storeMWGAreaTags here writes the centre, the unit and the texts, and
 * subclasses then append their size fields to the same Area struct. storeMSAreaTags is left to
 * each subclass, and each one funnels into storeMSRectangle. Both writers insert item as a new
 * struct in a bag through region, so writing items 1, 2, 3 in order builds the list in an XMPMeta
 * that the caller saves afterwards. transform changes the tag in place, so a caller that needs the
 * unturned tag must clone it first.
 */
package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.options.PropertyOptions;

import java.awt.Dimension;
import java.util.Objects;

/**
 * A region tag of a photo: name, description, type and the centre x, y as fractions (0..1) of the
 * image's width and height.
 */
public abstract class AreaTag implements Cloneable {
    protected String name;
    protected String description;
    protected String type;
    protected float x;
    protected float y;

    public AreaTag(String name, String description, String type, float x, float y) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.x = x;
        this.y = y;
    }

    /**
     * Gives a shallow copy, which is enough because every field is an immutable String or a
     * primitive float, so turning the copy leaves the original as it was.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Turns the tag clockwise by angle, a multiple of 90 degrees that may be negative: each quarter
     * turn takes the centre (x, y) to (1 - y, x).
     */
    public void transform(int angle) {
        // Worked: one quarter turn takes (0.25, 0.5) to (0.5, 0.25), and 180 takes it on to (0.75,
        // 0.5); an angle of 0 or 45 makes no turn at all.
        for (int i = 0; i < quarterTurns(angle); i++) {
            // The old x must be kept, because x is overwritten before y is given its value.
            float oldX = x;
            x = 1 - y;
            y = oldX;
        }
    }

    /**
     * Returns the number of clockwise quarter turns, 0 to 3, that angle makes.
     */
    protected static int quarterTurns(int angle) {
        // Integer division drops any remainder, so 45 gives 0. floorMod maps -90 to 3 and 450 to
        // 1, where % would give -1 for -90 and the loop would not run.
        return Math.floorMod(angle / 90, 4);
    }

    /**
     * Writes this tag as region item (1-based) of the MWG RegionList. Subclasses add their size.
     */
    public void storeMWGAreaTags(XMPMeta meta, int item) throws XMPException {
        String region = region(meta, AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList", item);
        meta.setProperty(AreaTagHandler.MWG_RS_NS, mwgArea(item) + "/stArea:x", String.valueOf(x));
        meta.setProperty(AreaTagHandler.MWG_RS_NS, mwgArea(item) + "/stArea:y", String.valueOf(y));
        // The unit "normalized" marks x and y as fractions of the image, not pixels.
        meta.setProperty(AreaTagHandler.MWG_RS_NS, mwgArea(item) + "/stArea:unit", "normalized");
        // Null texts are left out rather than written as empty values, here and in the MS writer.
        if (name != null) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, region + "/mwg-rs:Name", name);
        }
        if (description != null) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, region + "/mwg-rs:Description", description);
        }
        if (type != null) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, region + "/mwg-rs:Type", type);
        }
    }

    /**
     * Returns the path of the Area struct of MWG region item.
     */
    protected static String mwgArea(int item) {
        return "mwg-rs:Regions/mwg-rs:RegionList[" + item + "]/mwg-rs:Area";
    }

    /**
     * Writes this tag as region item (1-based) of the Microsoft RegionInfo, which holds rectangles
     * only.
     * @param dim the raw image size, since the Microsoft form stores none
     */
    public abstract void storeMSAreaTags(XMPMeta meta, int item, Dimension dim) throws XMPException;

    /**
     * Writes the Microsoft rectangle of size w, h around the centre as "left, top, width, height".
     */
    protected void storeMSRectangle(XMPMeta meta, int item, float w, float h) throws XMPException {
        String region = region(meta, AreaTagHandler.MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions", item);
        // Left and top are the centre minus half the size: x 0.25 with w 0.25 gives a left of
        // 0.125. Concatenating a float always writes a decimal dot, whatever the locale.
        meta.setProperty(AreaTagHandler.MS_PHOTO_NS, region + "/MPReg:Rectangle", (x - w / 2) + ", " + (y - h / 2) + ", " + w + ", " + h);
        // The MS form has no field for type, so type is never written there, and the description
        // goes into the email digest field.
        if (name != null) {
            meta.setProperty(AreaTagHandler.MS_PHOTO_NS, region + "/MPReg:PersonDisplayName", name);
        }
        if (description != null) {
            meta.setProperty(AreaTagHandler.MS_PHOTO_NS, region + "/MPReg:PersonEmailDigest", description);
        }
    }

    /**
     * Inserts an empty struct as item of the bag at list and returns its path. The bag is created
     * when it is missing, and the struct explicitly, since XMP makes neither from an indexed path.
     */
    private static String region(XMPMeta meta, String ns, String list, int item) throws XMPException {
        if (!meta.doesPropertyExist(ns, list)) {
            meta.setProperty(ns, list, null, new PropertyOptions().setArray(true));
        }
        // item is 1-based, as XMP array indices are.
        meta.insertArrayItem(ns, list, item, null, new PropertyOptions().setStruct(true));
        return list + "[" + item + "]";
    }

    /**
     * Same kind of tag with the same name, description, type and coordinates.
     */
    @Override
    public boolean equals(Object o) {
        // Comparing classes rather than using instanceof keeps a point from equalling a circle at
        // the same centre. It also lets the subclass equals methods cast o once this returns true.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AreaTag other = (AreaTag) o;
        return Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && Objects.equals(type, other.type) && x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // Subclass sizes are left out of the hash, but tags that equals finds equal still share a
        // hash.
        return Objects.hash(name, description, type, x, y);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " name=" + name + " description=" + description + " type=" + type
                + " x=" + x + " y=" + y;
    }
}
