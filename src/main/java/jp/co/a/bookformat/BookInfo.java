package jp.co.a.bookformat;

/**
 * One element found by PlistParser: its tag name, its text and where it starts and ends. It
 * starts with null strings and both positions at 0.
 */
final class BookInfo {
	public BookInfo() {
		name = null;
		value = null;
		start = 0;
		end = 0;
	}
	
	public String name;
	public String value;
	
	public int start;
	public int end;
}
