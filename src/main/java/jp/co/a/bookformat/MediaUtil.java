/*
 * Loads media chunks from a book file and undoes their XOR scrambling. getBookMedia picks a chunk
 * entry, returns its data if already present, and otherwise reads it through readData at
 * mediaDataOffset plus the entry offset. It decrypts the data when the entry's flag bit 0x01 is
 * set. decrypt's key position depends on the static checksum that updateChecksum sets from a
 * CRC32. That value is shared by every caller, so it must be updated for the right book before its
 * chunks are decrypted. The two purge methods drop data held on section and chunk tables.
 */
package jp.co.a.bookformat;

import java.util.zip.CRC32;

public final class MediaUtil
{
    // Logger
    private static final Logger logger = new Logger("MediaFile");

    /**
     * 鍵テーブル（値はプレースホルダー）
     */
	private static final short[] keyTableA = new short[64];

    /**
     * 復号化に使用するXOR鍵テーブル（値はプレースホルダー）
     */
    private static final short[] xorKeyTable = new short[256];

    /**
     * 鍵テーブル（値はプレースホルダー）
     */
    private static final short[] keyTableB = new short[64];

    /**
     * 鍵テーブル（値はプレースホルダー）
     */
    private static final short[] keyTableC = new short[80];

    /**
     * 復号化する際のsumのkey<br>
     * 鍵テーブルの開始位置のずらし量として使用する
     */
    public static long checksum = 0;

    /**
     * checksum用
     */
    private static long checksumMask = 0xFFFFFFFFL;
    
    /**
     * 指定位置からデータを読み込みます
     * 
     * @param fileInput 読み込み元
     * @param fileOffset 読み込み開始位置
     * @param bookFileSize 読み込むサイズ
     * @param buffer 読み込み先
     * @return 読み込んだサイズと要求サイズの差、読み込み失敗時は11、読み込み元がnullの場合は1
     */
    public static int readData(BookReader fileInput, int fileOffset, 
            int bookFileSize, byte[] buffer)
    {
        int retStatus = 0;

        if (null != fileInput)
        {
            try
            {
                fileInput.seek(fileOffset);
                // Gives 0 only when all requested bytes arrive; a short read gives a negative
                // result, for example 60 of 100 bytes gives -40.
                retStatus =
                    fileInput.readTimed(buffer, bookFileSize)
                        - bookFileSize;
            } catch (Exception ex)
            {
                logger.error("loaddata(): " + ex.getMessage());
                // Any exception, including a failed seek, is reported as 11.
                retStatus = 11;
            }
        } else
        {
            retStatus = 1;
        }

        return retStatus;
    }

    /**
     * checksum(sum)の初期化
     */
    public static void resetChecksum()
    {
        // Only checksumMask is restored; checksum, which decrypt uses, keeps its value.
        checksumMask = 0xFFFFFFFFL;
    }

    /**
     * pageSectionTableで生成したbookDataSectionを削除する
     * 
     * @param pageSectionTable
     *            リフロー・ブックのSectionテーブル
     */
    public static void purgeBookDataCache(SectionTable pageSectionTable)
    {
        try
        {
            if (null == pageSectionTable || null == pageSectionTable.sections)
            {
                return;
            }

            // The loop trusts sectionCount; if sections is shorter or holds a null, the exception
            // is logged and the remaining entries are left as they are.
            for (int idx = 0; idx < (int) pageSectionTable.sectionCount; idx++)
            {
                if (null != pageSectionTable.sections[idx].data)
                {
                    pageSectionTable.sections[idx].data = null;
                }
            }
        } catch (Exception ex)
        {
            logger.error("purgeDotBookDataCache: " + ex.getMessage());
        }
    }

    /**
     * リフロー・ブックのmediaChunkTableから生成した、mediaChunkEntryを削除する
     * 
     * @param bookEntryTable
     *            リフロー・ブックのchunkTable
     */
    public static void purgeBookMediaCache(ChunkTable bookEntryTable)
    {
        try
        {
            if (null == bookEntryTable || null == bookEntryTable.entries)
            {
                return;
            }

            // Same pattern as purgeBookDataCache, driven by entryCount; an exception stops the
            // loop and is only logged.
            for (int i = 0; i < (int) bookEntryTable.entryCount; i++)
            {
                if (null != bookEntryTable.entries[i].data)
                {
                    bookEntryTable.entries[i].data = null;
                }
            }
        } catch (Exception ex)
        {
            logger.error("purgeDotBookMediaCache: " + ex.getMessage());
        }
    }

    /**
     * 復号化時のkeyとなるsumを更新
     * 
     * @param sumData
     *            チェックサムを計算するデータ
     */
    public static void updateChecksum(byte[] sumData)
    {
        // CRC32 over the whole array gives a value from 0 to 0xFFFFFFFF; null or empty input sets
        // it to 0.
        if (null != sumData && sumData.length > 0)
        {
            CRC32 crc = new CRC32();
            crc.update(sumData);
            checksum = crc.getValue();
        } else
        {
            checksum = 0;
        }
    }

    /**
     * 暗号化されたデータの復号化
     * 
     * @param data
     *            暗号されたデータ
     * @param size
     *            de-XORするサイズ
     */
    public static void decrypt(byte[] data, int size)
    {
        // The key index starts at size plus checksum. For size 10 and checksum 300, indices 310 to
        // 319 modulo 256 select entries 54 to 63.
        long i = size + checksum;
        for (int count = 0; count < size; count++, i++)
        {
            short keyData =
                (short) (xorKeyTable[(int)(i % xorKeyTable.length)]);
            // A plain XOR of each byte, so applying decrypt twice with the same size and checksum
            // restores the input.
            data[count] =
                (byte) ((int) ((short) ((short) (data[count] & 0xFF) ^ keyData) & 0xFF));
        }
    }

    /**
     * メディアデータを取得する（キャッシュがなければファイルから読み込む）
     * 
     * @param fontData
     *            読み込み元の情報
     * @param chunkEntryIndex
     *            MediaChunkIndex
     * @param bookEntryTable
     *            リフロー・ブックのchunkTable
     * @return メディアデータ、失敗時はnull
     */
    public static byte[] getBookMedia(FontData fontData, long chunkEntryIndex,
            ChunkTable bookEntryTable)
    {
        byte[] mediaData = null;

        try
        {
            long entryIndex;
            // An index past the end is clamped to the last entry: with 5 entries, index 9 becomes
            // 4. A negative index is not clamped; it throws, and the method returns null.
            if (chunkEntryIndex >= bookEntryTable.entryCount)
            {
                entryIndex = bookEntryTable.entryCount - 1;
            } else
            {
                entryIndex = chunkEntryIndex;
            }

            int loadSize = (int) bookEntryTable.entries[(int) entryIndex].size;
            boolean loadFlag = true;
            if (null == bookEntryTable.entries[(int) entryIndex].data)
            {
                loadFlag = false;
                mediaData = new byte[loadSize];
                bookEntryTable.entries[(int) entryIndex].data = null;
            } else
            {
                // Data already on the entry is returned as it is, without reading or decrypting
                // again.
                mediaData = (byte[]) bookEntryTable.entries[(int) entryIndex].data;
            }

            if (!loadFlag)
            {
                // The reader is opened on first use and kept on fontData for later calls.
                if (null == fontData.reader)
                {
                    fontData.reader = new BookReader(fontData.path);
                }

                // Entry offsets are relative to fontData.mediaDataOffset.
                int loadPoint =
                    (int) (fontData.mediaDataOffset + bookEntryTable.entries[(int) entryIndex].offset);

                // Any nonzero status, including a short read, makes the result null.
                if (0 != readData(fontData.reader, loadPoint, loadSize, mediaData))
                {
                    return null;
                }

                // Flag bit 0x01 marks an entry whose bytes need decrypting.
                if ((bookEntryTable.entries[(int) entryIndex].flags & 0x01) != 0)
                {
                    decrypt(mediaData, loadSize);
                }
            }
        } catch (Exception ex)
        {
            logger.error("getDotBookMedia: " + ex.getMessage());
            // Any exception, such as an empty table or a missing entry, gives null.
            mediaData = null;
        }
        return mediaData;
    }
}
