/*
 * Animatable property that fades every current child of a ViewGroup together, keeping the last
 * applied alpha as a view tag so get returns what set last wrote.
 */
package app.anim;

import android.util.Property;
import android.view.ViewGroup;

import app.resources.ResourceIds;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

	public static final Property<ViewGroup, Float> CHILDREN_ALPHA =
			new ChildrenAlphaProperty("childrenAlpha");

	private ChildrenAlphaProperty(String name) {
		super(Float.class, name);
	}

	@Override
	public Float get(ViewGroup vg) {
		Float tag = (Float) vg.getTag(ResourceIds.CHILDREN_ALPHA_TAG);
		// With no tag yet, the group reads as fully opaque.
		return tag == null ? 1f : tag;
	}

	@Override
	public void set(ViewGroup vg, Float value) {
		float alpha = value;
		vg.setTag(ResourceIds.CHILDREN_ALPHA_TAG, alpha);
		int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Only children present at this moment are touched; children added later keep their
			// own alpha.
			vg.getChildAt(i).setAlpha(alpha);
		}
	}
}
