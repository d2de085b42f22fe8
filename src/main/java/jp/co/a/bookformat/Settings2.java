package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Settings2 {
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
	public Settings2(byte[] packed) {
		ByteBuffer buffer = ByteBuffer.wrap(packed);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		this.version = (byte) buffer.get();
		this.revision = (byte) buffer.get();
		this.format = (byte) buffer.get();
		this.platform = (byte) buffer.get();
		this.encoding = (byte) buffer.get();
		this.language = (byte) buffer.get();

		this.ascent = buffer.getFloat();

		this.descent = buffer.getFloat();

		this.flagsA = (byte) buffer.get();
		this.flagsB = (byte) buffer.get();

		this.weightX = buffer.getFloat();

		this.weightY = buffer.getFloat();

		this.widthA = (short) buffer.getShort();

		this.widthB = (short) buffer.getShort();

		this.heightA = (short) buffer.getShort();

		this.heightB = (short) buffer.getShort();

		this.stepA = (short) buffer.getShort();

		this.stepB = (short) buffer.getShort();

		this.cellA = (short) buffer.getShort();

		this.cellB = (short) buffer.getShort();

		this.dx = buffer.getFloat();

		this.dy = buffer.getFloat();

		this.dz = buffer.getFloat();

		this.dw = buffer.getFloat();

		this.ptA = (short) buffer.getShort();

		this.ptB = (short) buffer.getShort();

		this.ptC = (short) buffer.getShort();

		this.ptD = (short) buffer.getShort();

		this.ptE = (short) buffer.getShort();

		this.gammaA = buffer.getFloat();

		this.gammaB = buffer.getFloat();

		this.gammaC = buffer.getFloat();

		this.gammaD = buffer.getFloat();

		this.countA = (short) buffer.getShort();

		this.countB = (short) buffer.getShort();

		this.ratio = buffer.getFloat();

		this.idxA = (short) buffer.getShort();

		this.idxB = (short) buffer.getShort();

		this.idxC = (short) buffer.getShort();

		this.idxD = (short) buffer.getShort();

		this.idxE = (short) buffer.getShort();

		this.idxF = (short) buffer.getShort();

		// MEMO:table取得
		for (int i = 0; i < 20; i++) {
			table[i] = buffer.getInt();
		}
	}
}
