package jp.co.a.bookformat;

/**
 * Holder filled through its public fields. It starts with null strings and both pages at 0.
 */
final class BookInfo {
	public BookInfo() {
		title = null;
		author = null;
		startPage = 0;
		endPage = 0;
	}
	
	public String title;
	public String author;
	
	public int startPage;
	public int endPage;
}
