/*
 * Exposes one string identifier as a constant set in a static block.
 */
package app.stringids;

public final class StringIds {

    public static final int stringTitle;

    static {
        stringTitle = 2131755041;
    }

}
