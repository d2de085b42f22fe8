/*
 * Holds one file's name and byte size from a provider file-list row, plus the accessor that
 * created it.
 */
package jp.co.welrirel.gpapps.external.manager;

public final class FileEntry {
	public String name;
	public long size;
	@SuppressWarnings("unused")
	private GcmFileAccessor owner;
	
	
	/**
	 * Constructor
	 * @param owner GcmFileAccessor object
	 */
	public FileEntry(GcmFileAccessor owner) {
		this.owner = owner;
	}
}
