/*
 * Looks up user-interface texts by key from one resource bundle, in the default locale, on every
 * call.
 */
package se.datadosen.milenix;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Texts of the user interface, from the properties bundle se/datadosen/milenix/texts.
 */
public class Msg {
    private static final String BUNDLE = "se.datadosen.milenix.texts";

    /**
     * Returns the text for key, looked up through the class loader of the asking object.
     */
    public static String getString(Object source, String key) {
        // An unknown key makes getString throw MissingResourceException.
        return ResourceBundle.getBundle(BUNDLE, Locale.getDefault(), source.getClass().getClassLoader()).getString(key);
    }
}
