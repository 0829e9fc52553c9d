/*
 * Wraps one EXIF Orientation value and maps it to a clockwise angle in whole quarter turns, the
 * form AreaTag.transform accepts.
 */
package se.datadosen.milenix;

/**
 * The EXIF Orientation of a photo.
 */
public class Orientation {
    private final int exifOrientation;

    public Orientation(int exifOrientation) {
        this.exifOrientation = exifOrientation;
    }

    /**
     * Returns the clockwise turn in degrees that displaying the photo takes; 0 for any value that
     * asks for no turn.
     */
    public int getAngle() {
        // 6, 3 and 8 give 90, 180 and 270; 1, the value AlbumObject uses when the tag is missing,
        // gives 0.
        switch (exifOrientation) {
            case 6: return 90;
            case 3: return 180;
            case 8: return 270;
            default: return 0;
        }
    }
}
