/*
 * Plain holder of two long values named begin and finish.
 */
package jp.co.a.bookformat;

public final class Pair {
	public long begin;
	public long finish;
}
