/*
 * Parses a fixed little-endian settings block: header bytes, metric floats, paired shorts, gamma
 * floats, indexes, then a 20-entry int table.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Settings2 {
	/**
	 * Allocated at declaration, so the no-argument constructor also yields twenty zeros.
	 */
	public int[] table = new int[20]; // 配列で new するの注意
	public byte version;
	public byte revision;
	public byte format;
	public byte platform;
	public byte encoding;
	public byte language;
	public float ascent;
	public float descent;
	public byte flagsA;
	public byte flagsB;
	public float weightX;
	public float weightY;
	public short widthA;
	public short widthB;
	public short heightA;
	public short heightB;
	public short stepA;
	public short stepB;
	public short cellA;
	public short cellB;
	public float dx;
	public float dy;
	public float dz;
	public float dw;
	public short ptA;
	public short ptB;
	public short ptC;
	public short ptD;
	public short ptE;
	public float gammaA;
	public float gammaB;
	public float gammaC;
	public float gammaD;
	public short countA;
	public short countB;
	public float ratio;
	public short idxA;
	public short idxB;
	public short idxC;
	public short idxD;
	public short idxE;
	public short idxF;

	public Settings2(){}
	/**
	 * The layout is 182 bytes; a shorter array throws BufferUnderflowException. ByteBuffer needs
	 * no alignment, so floats may start at odd offsets.
	 */
	public Settings2(byte[] packed) {
		ByteBuffer buffer = ByteBuffer.wrap(packed);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		this.version = buffer.get();
		this.revision = buffer.get();
		this.format = buffer.get();
		this.platform = buffer.get();
		this.encoding = buffer.get();
		this.language = buffer.get();

		// ascent starts at byte 6, straight after the six header bytes.
		this.ascent = buffer.getFloat();

		this.descent = buffer.getFloat();

		this.flagsA = buffer.get();
		this.flagsB = buffer.get();

		this.weightX = buffer.getFloat();

		this.weightY = buffer.getFloat();

		this.widthA = buffer.getShort();

		this.widthB = buffer.getShort();

		this.heightA = buffer.getShort();

		this.heightB = buffer.getShort();

		this.stepA = buffer.getShort();

		this.stepB = buffer.getShort();

		this.cellA = buffer.getShort();

		this.cellB = buffer.getShort();

		this.dx = buffer.getFloat();

		this.dy = buffer.getFloat();

		this.dz = buffer.getFloat();

		this.dw = buffer.getFloat();

		// The five pt shorts fill bytes 56 to 66.
		this.ptA = buffer.getShort();

		this.ptB = buffer.getShort();

		this.ptC = buffer.getShort();

		this.ptD = buffer.getShort();

		this.ptE = buffer.getShort();

		this.gammaA = buffer.getFloat();

		this.gammaB = buffer.getFloat();

		this.gammaC = buffer.getFloat();

		this.gammaD = buffer.getFloat();

		this.countA = buffer.getShort();

		this.countB = buffer.getShort();

		this.ratio = buffer.getFloat();

		this.idxA = buffer.getShort();

		this.idxB = buffer.getShort();

		this.idxC = buffer.getShort();

		this.idxD = buffer.getShort();

		this.idxE = buffer.getShort();

		this.idxF = buffer.getShort();

		// MEMO:table取得
		for (int i = 0; i < 20; i++) {
			table[i] = buffer.getInt();
		}
	}
}
