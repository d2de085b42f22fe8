/*
 * File description holder; size, dimensions and time default to zero.
 */
package jp.co.a.bookformat;

public final class FileEntry {
	String name;
	String path;
	long size = 0;
	int width = 0;
	int height = 0;
	long time = 0;
}
