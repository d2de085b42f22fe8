/*
 * Holds ten FixedColor values, either all zero or read one after another from a ByteBuffer.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;

public final class PointSet {
	FixedColor point0;
	FixedColor point1;
	FixedColor point2;
	FixedColor point3;
	FixedColor point4;
	FixedColor point5;
	FixedColor point6;
	FixedColor point7;
	FixedColor point8;
	FixedColor point9;

	public PointSet() {
		point0 = new FixedColor(0,0,0);
		point1 = new FixedColor(0,0,0);
		point2 = new FixedColor(0,0,0);
		point3 = new FixedColor(0,0,0);
		point4 = new FixedColor(0,0,0);
		point5 = new FixedColor(0,0,0);
		point6 = new FixedColor(0,0,0);
		point7 = new FixedColor(0,0,0);
		point8 = new FixedColor(0,0,0);
		point9 = new FixedColor(0,0,0);
	}

	public PointSet(ByteBuffer buffer) {
		// Each constructor call reads from the buffer's current position and moves it on, so this
		// call order decides which bytes each point receives.
		point0 = new FixedColor(buffer);
		point1 = new FixedColor(buffer);
		point2 = new FixedColor(buffer);
		point3 = new FixedColor(buffer);
		point4 = new FixedColor(buffer);
		point5 = new FixedColor(buffer);
		point6 = new FixedColor(buffer);
		point7 = new FixedColor(buffer);
		point8 = new FixedColor(buffer);
		point9 = new FixedColor(buffer);
	}
}
