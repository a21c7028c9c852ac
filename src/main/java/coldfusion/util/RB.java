package coldfusion.util;

import java.util.ResourceBundle;

/**
 * Messages from the resource bundle named after a class.
 */
public class RB {

    public static String getString(Class<?> owner, String key) {
        return ResourceBundle.getBundle(owner.getName()).getString(key);
    }
}
