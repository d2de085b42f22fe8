/*
 * Plain holder pairing a numeric id with a raw byte array.
 */
package jp.co.a.bookformat;

public final class Blob {
	public long id;
	public byte[] bytes;
}
