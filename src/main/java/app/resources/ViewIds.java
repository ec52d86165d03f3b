/*
 * View resource identifiers held as plain int constants.
 */
package app.resources;

public final class ViewIds {
	public static final int VIEW_ID_A = 0x7f090002;
	public static final int VIEW_ID_B = 0x7f09001f;
	public static final int VIEW_ID_C = 0x7f09002b;
}
