/*
 * Bundles mutable drawing values: origin, scroll, zoom, pivot, angle, bounds rectangles, spans,
 * opacity and colour-like values. clone() gives a deep copy, so a caller can change the copy's
 * spans, rectangles and FixedColor values without touching the original.
 */
package jp.co.a.bookformat;

import android.graphics.Rect;

public final class DrawState implements Cloneable{ 
	int mode;
	float originX;
	float originY;
	float scrollX;
	float scrollY;
	float zoom;
	float pivotX;
	float pivotY;
	float angle;
	int width;
	int height;
	TextSpan startState;
	TextSpan endState;
	Rect clipBounds;
	Rect dirtyBounds;
	int flags;
	float opacity;
	float alpha;
	FixedColor position;
	FixedColor size;
	boolean visible;
	float scale;
	FixedColor color;

	public DrawState() {
		super();

		startState = new TextSpan();
		endState = new TextSpan();

		clipBounds = new Rect();

		dirtyBounds = new Rect();

		position = new FixedColor(0,0,0);
		size = new FixedColor(0,0,0);

		// Scale starts at 1 so an untouched state draws unscaled; zoom, opacity, alpha and the
		// other floats stay 0.
		scale = 1.0f; // default;

		color = new FixedColor(0,0,0);
	}

	@Override
	public final Object clone() {
		try {
			// super.clone copies primitives but shares references, so each mutable member is
			// replaced by a new copy below.
			DrawState temp = (DrawState) super.clone();

			temp.startState = new TextSpan(startState);
			temp.endState = new TextSpan(endState);

			temp.clipBounds = new Rect(clipBounds);
			temp.dirtyBounds = new Rect(dirtyBounds);

			temp.position = new FixedColor(position);
			temp.size = new FixedColor(size);
			temp.color = new FixedColor(color);

			return temp;
		} catch (CloneNotSupportedException e) {
			// Cannot happen in practice, because this class implements Cloneable.
			throw new InternalError(e.getMessage());
		}
	}
}
