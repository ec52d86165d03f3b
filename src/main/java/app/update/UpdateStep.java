/*
 * Stages of an update. Reordering the constants changes their ordinals and compareTo results.
 */
package app.update;

public enum UpdateStep {
	GET_VERSION,
	SEND_DATA,
	CHECK_VERSION,
}
