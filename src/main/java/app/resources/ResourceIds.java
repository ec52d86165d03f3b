package app.resources;

import com.brinevan.tosstecupdater.R;

/**
 * App id resources used as view tag keys.
 */
public final class ResourceIds {
	/**
	 * Tag keys must be id resources; View.setTag(int, Object) rejects a key that is not one.
	 */
	public static final int CHILDREN_ALPHA_TAG = R.id.children_alpha_tag;
}
