/*
 * Drawable resource identifiers held as plain int constants.
 */
package app.resources;

public final class DrawableIds {
	public static final int DRAWABLE_ICON_A = 0x7f02001c;
	public static final int DRAWABLE_ICON_B = 0x7f02001d;
	public static final int DRAWABLE_ICON_C = 0x7f02001e;
	public static final int DRAWABLE_ICON_D = 0x7f02001f;
}
