/*
 * Decodes a fixed-layout binary book header into package-visible fields, all inside the
 * constructor. Reading starts at off and proceeds strictly in field order through a big-endian
 * ByteBuffer, while pos counts the bytes consumed. A complete header is 560 bytes. Among the
 * numeric fields sit four 32-byte length-prefixed Shift_JIS strings, a PointSet read from the same
 * buffer, a 41-entry short table and two fixed 64-byte Shift_JIS texts. colorFlag is derived from
 * flags last.
 */
package jp.co.a.bookformat;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public final class BookHeader4 {
	/**
	 * A null array leaves every field at its default (0, null, false). Any exception while reading
	 * is swallowed. Fields read before the failure keep their values, later ones stay at defaults,
	 * and pos stays below 560.
	 */
	public BookHeader4(byte[] data, int off) {
		if(data == null) {
			return;
		}

		try {
			// wrap uses big-endian order, so each int and short is read most significant byte
			// first. An off beyond data.length throws here, leaving every field unset.
			ByteBuffer buff = ByteBuffer.wrap(data, off, data.length-off);

			pos = 0;
			fileSize	= buff.getInt(); pos+=4;
			flags		= buff.getInt(); pos+=4;

			pageCount	 = buff.getInt(); pos+=4;
			dataStart	 = buff.getInt(); pos+=4;
			dataLength	 = buff.getInt(); pos+=4;
			checksum 	 = buff.getInt(); pos+=4;

			// The fields are assigned by name because the stored order is top, left, bottom,
			// right, unlike the left, top, right, bottom order of Rect's constructor.
			margins = new Rect(0, 0, 0, 0);
			margins.top 	= buff.getShort(); pos+=2;
			margins.left	= buff.getShort(); pos+=2;
			margins.bottom	= buff.getShort(); pos+=2;
			margins.right	= buff.getShort(); pos+=2;

			attr01 = buff.getShort(); pos+=2;
			attr02 = buff.getShort(); pos+=2;
			attr03 = buff.getShort(); pos+=2;
			attr04 = buff.getShort(); pos+=2;
			attr05 = buff.getShort(); pos+=2;
			attr06 = buff.getShort(); pos+=2;
			attr07 = buff.getShort(); pos+=2;
			attr08 = buff.getShort(); pos+=2;
			attr09 = buff.getShort(); pos+=2;
			attr10 = buff.getShort(); pos+=2;
			attr11 = buff.getShort(); pos+=2;
			attr12 = buff.getShort(); pos+=2;
			attr13 = buff.getShort(); pos+=2;
			attr14 = buff.getShort(); pos+=2;
			attr15 = buff.getShort(); pos+=2;
			attr16 = buff.getShort(); pos+=2;
			attr17 = buff.getShort(); pos+=2;
			attr18 = buff.getShort(); pos+=2;
			attr19 = buff.getShort(); pos+=2;
			attr20 = buff.getShort(); pos+=2;
			attr21 = buff.getShort(); pos+=2;
			attr22 = buff.getShort(); pos+=2;
			attr23 = buff.getShort(); pos+=2;
			attr24 = buff.getShort(); pos+=2;
			attr25 = buff.getShort(); pos+=2;
			attr26 = buff.getShort(); pos+=2;
			attr27 = buff.getShort(); pos+=2;
			attr28 = buff.getShort(); pos+=2;
			attr29 = buff.getShort(); pos+=2;
			attr30 = buff.getShort(); pos+=2;
			attr31 = buff.getShort(); pos+=2;
			attr32 = buff.getShort(); pos+=2;

			byte[] tmp = new byte[32];

			buff.get(tmp);
			// Byte 0 holds the text length and the text starts at byte 1, so a length of 5 decodes
			// bytes 1 to 5 and ignores the rest. A length above 31 or a negative byte makes the
			// String constructor throw, ending the parse before pos advances.
			title = new String(tmp, 1, tmp[0], "Shift_JIS"); pos+=32;

			buff.get(tmp);
			author = new String(tmp, 1, tmp[0], "Shift_JIS"); pos+=32;

			buff.get(tmp);
			publisher = new String(tmp, 1, tmp[0], "Shift_JIS"); pos+=32;

			buff.get(tmp);
			subtitle = new String(tmp, 1, tmp[0], "Shift_JIS"); pos+=32;

			// PointSet reads from the shared buffer and moves its position. pos is bumped by a
			// fixed 60 regardless of how many bytes that read takes.
			subHeader = new PointSet(buff);
			pos += 60;

			attr33	= buff.get(); pos++;
			attr34	= buff.get(); pos++;
			attr35	= buff.get(); pos++;
			attr36	= buff.get(); pos++;
			sizeA	= buff.getInt(); pos+=4;
			sizeB	= buff.getInt(); pos+=4;
			sizeC	= buff.getInt(); pos+=4;
			sizeD	= buff.getInt(); pos+=4;

			attr37	= buff.getShort(); pos+=2;
			attr38	= buff.getShort(); pos+=2;
			attr39	= buff.getShort(); pos+=2;
			attr40	= buff.getShort(); pos+=2;
			attr41	= buff.get(); pos++;
			attr42	= buff.get(); pos++;

			bounds = new Rect(0, 0, 0, 0);
			bounds.top		= buff.getShort(); pos+=2;
			bounds.left		= buff.getShort(); pos+=2;
			bounds.bottom	= buff.getShort(); pos+=2;
			bounds.right	= buff.getShort(); pos+=2;

			attr43	= buff.get(); pos++;
			attr44	= buff.get(); pos++;
			attr45	= buff.get(); pos++;
			attr46	= buff.get(); pos++;
			attr47	= buff.getShort(); pos+=2;
			attr48	= buff.getShort(); pos+=2;
			attr49	= buff.get(); pos++;
			attr50	= buff.get(); pos++;
			attr51	= buff.get(); pos++;
			attr52	= buff.get(); pos++;
			attr53	= buff.getShort(); pos+=2;
			attr54	= buff.getShort(); pos+=2;
			attr55	= buff.get(); pos++;
			attr56	= buff.get(); pos++;
			attr57	= buff.get(); pos++;
			attr58	= buff.get(); pos++;
			attr59	= buff.get(); pos++;
			attr60	= buff.get(); pos++;
			attr61	= buff.get(); pos++;
			attr62	= buff.get(); pos++;

			attrTable = new short[41];
			for( int i=0; i<41; i++) {
				attrTable[i]= buff.getShort();
				pos+=2;
			}

			attr63	= buff.getShort(); pos+=2;
			attr64	= buff.getShort(); pos+=2;

			// These texts have no length prefix, so all 64 bytes are decoded, and trailing zero
			// bytes become characters in the string.
			tmp = new byte[64];
			buff.get(tmp); pos+=64;
			description = new String(tmp, "Shift_JIS");

			buff.get(tmp); pos+=64;
			copyright = new String(tmp, "Shift_JIS");

			// True only when bit 23 of flags is set. It stays false whenever the parse stops
			// early, because it is computed last.
			colorFlag	= ((flags & 0x00800000) == 0x00800000);
		} catch(Exception e) {
			;
		}
		return;
	}

	/**
	 * Bytes consumed from off: 560 after a complete parse.
	 */
	int pos;

	int fileSize;
	int flags;
	int pageCount;
	int dataStart;
	int dataLength;
	int checksum;
	
	Rect margins;
	
	short attr01;
	short attr02;
	short attr03;
	short attr04;
	short attr05;
	short attr06;
	short attr07;
	short attr08;
	short attr09;
	short attr10;
	short attr11;
	short attr12;
	short attr13;
	short attr14;
	short attr15;
	short attr16;
	short attr17;
	short attr18;
	short attr19;
	short attr20;
	short attr21;
	short attr22;
	short attr23;
	short attr24;
	short attr25;
	short attr26;
	short attr27;
	short attr28;
	short attr29;
	short attr30;
	short attr31;
	short attr32;

	String title;
	String author;
	String publisher;
	String subtitle;
	PointSet subHeader;

	byte	attr33;
	byte	attr34;
	byte	attr35;
	byte	attr36;
	int	sizeA;
	int	sizeB;
	int	sizeC;
	int	sizeD;
	short attr37;
	short attr38;
	short attr39;
	short attr40;
	byte  attr41;
	byte  attr42;
	Rect bounds;
	byte  attr43;
	byte  attr44;
	byte  attr45;
	byte  attr46;
	short attr47;
	short attr48;
	byte  attr49;
	byte  attr50;
	byte  attr51;
	byte  attr52;
	short attr53;
	short attr54;
	byte  attr55;
	byte  attr56;
	byte  attr57;
	byte  attr58;
	byte  attr59;
	byte  attr60;
	byte  attr61;
	byte  attr62;
	short[] attrTable;
	short attr63;
	short attr64;

	String description;
	String copyright;

	boolean colorFlag;
}
