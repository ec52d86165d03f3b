/*
 * Exposes three layout identifiers as constants, each set once in a static block.
 */
package app.layoutids;

public final class LayoutIds {
    public static final int layoutOne;
    public static final int layoutThree;
    public static final int layoutTwo;

    static {
        layoutOne = 2130903084;
        layoutTwo = 2130903581;
        layoutThree = 2130903788;
    }

}
