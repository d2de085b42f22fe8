/*
 * Key names PlistParser compares with each key element's text: userinterfaceItems locates the
 * per-language dictionaries, and the other nine name the string fields stored for each dictionary.
 */
package jp.co.a.bookformat;

final class PlistKeys
{
	static String keyUserInterfaceItems=	"userinterfaceItems";
	static String keyLanguage=			"language";
	static String keyTitle=				"title";
	static String keySubtitle=			"subtitle";
	static String keyIntroduction=		"introduction";
	static String keyTitleIndex=		"titleIndex";
	static String keyCopyright=			"copyright";
	static String keyAuthor=			"author";
	static String keyPublisher=			"publisher";
	static String keyRating=				"rating";
}
