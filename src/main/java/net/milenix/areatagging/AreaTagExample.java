/*
 * A command-line driver that reads a photo's region tags through AreaTagHandler, prints which form
 * they came from and each tag, and can save them again in the MWG or MS form. The same raw size
 * from ImageInfo goes to both the read and the save. The source flags are asked only after
 * getAreaTags has run, because that read is what sets them.
 */
package net.milenix.areatagging;

import java.awt.Dimension;
import java.io.File;
import java.util.List;

import se.datadosen.milenix.AlbumObject;

/**
 * Prints the region tags of a photo and, with mwg or ms, saves them back in that form.
 */
public class AreaTagExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: AreaTagExample PHOTO [mwg|ms]");
            return;
        }
        AlbumObject ao = new AlbumObject(new File(args[0]));
        Dimension size = ao.getImageInfo().getSize();
        AreaTagHandler handler = new AreaTagHandler();
        List<AreaTag> tags = handler.getAreaTags(ao, size);
        System.out.println("source: " + (handler.isSourceMWG() ? "MWG" : handler.isSourceMS() ? "MS" : "none"));
        for (AreaTag tag : tags) {
            System.out.println(tag);
        }
        if (args.length > 1 && args[1].equals("mwg")) {
            handler.saveMWGAreaTags(ao, size, tags);
            System.out.println("saved " + tags.size() + " tags in MWG form");
        } else if (args.length > 1 && args[1].equals("ms")) {
            handler.saveMSAreaTags(ao, size, tags);
            System.out.println("saved " + tags.size() + " tags in MS form");
        }
    }
}
