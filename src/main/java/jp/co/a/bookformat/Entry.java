package jp.co.a.bookformat;

public final class Entry {
	public Record extra;
	public int top;
	public int left;
	public int width;
	public int height;
}
