/*
 * Element names PlistParser searches for when walking the file's key, dict and string tags.
 */
package jp.co.a.bookformat;

final class PlistTags
{
	static String arrayTag=	"array";
	static String dictTag=		"dict";
	static String keyTag=		"key";
	static String stringTag=	"string";
}
