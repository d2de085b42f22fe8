/*
 * Extracts a book's metadata by reading its header with BookHeader3. It unscrambles the key block
 * with keyTable and reads id, msg and name from the text in it, then reads the block that follows
 * the first 256 bytes and takes title, author, publisher and description from numbered items in
 * it. Each getter returns an empty string until a parse sets its field.
 */
package jp.co.a.bookformat;

public final class ContentInfo
{
    private String m_title = "";
    private String m_author = "";
    private String m_publisher = "";
    private String m_description = "";
    private String m_id = "";
    private String m_message = "";
    private String m_name = "";

    /**
     * Returns 0 on success, and -1 if there is no block after the header or any step throws;
     * fields set before a failure keep their values.
     */
    public final int parseFile(String fileName)
    {
        BookReader reader = null;
        try
        {
            reader = new BookReader(fileName);
            BookHeader3 bookHeader = new BookHeader3();
            bookHeader.read(reader);
            byte[] header = bookHeader.keyBlock;
            int n = header.length;
            // The start index comes from byte 0 modulo 12, so byte 0 itself is never XORed.
            int idx = (header[0] & 0xFF) % 12;
            // 鍵テーブルは0で終端し、先頭に戻る
            for (int i = 1; i < n; i++)
            {
                header[i] ^= keyTable[idx];
                idx++;
                // After each step the index goes back to 0 if the table entry at the new index is
                // zero.
                idx = keyTable[idx] != 0 ? idx : 0;
            }
            // The text starts at byte 4 and runs to the first zero byte; if there is none,
            // findNullIndex returns 0 and the text is empty.
            char[] buf = new String(header, 4, findNullIndex(header, 4), "Shift_JIS").toCharArray();
            m_id = CpKeyHolder.getParameter(buf, buf.length, "id");
            m_message = CpKeyHolder.getParameter(buf, buf.length, "msg");
            m_name = CpKeyHolder.getParameter(buf, buf.length, "name");
            // For a header length of 1280, 1024 bytes are read starting at offset 256 plus
            // version.
            int cpLength = bookHeader.length - BookHeader3.getBlockSize();
            byte[] cpInfo = null;
            if (cpLength > 0)
            {
                cpInfo = CpKeyHolder.readBytes(reader, BookHeader3.getBlockSize() + bookHeader.version, cpLength);
            }
            reader.close();
            if (cpInfo == null)
            {
                return -1;
            }
            else
            {
                // A new zeroed buffer for each item, so bytes from an earlier item cannot reach
                // the next item's search for a zero byte.
                byte[] b = new byte[256];
                // タイトルの取得
                if (CpKeyHolder.getItem(cpInfo, 1, 255, b) == 0)
                {
                    m_title = new String(b, 0, findNullIndex(b, 0), "Shift_JIS");
                }
                b = new byte[256];
                // 作者の取得
                if (CpKeyHolder.getItem(cpInfo, 2, 255, b) == 0)
                {
                    m_author = new String(b, 0, findNullIndex(b, 0), "Shift_JIS");
                }
                b = new byte[256];
                // 出版社の取得
                if (CpKeyHolder.getItem(cpInfo, 3, 255, b) == 0)
                {
                    m_publisher = new String(b, 0, findNullIndex(b, 0), "Shift_JIS");
                }
                b = new byte[256];
                // 説明文取得
                if (CpKeyHolder.getItem(cpInfo, 4, 255, b) == 0)
                {
                    m_description = new String(b, 0, findNullIndex(b, 0), "Shift_JIS");
                }
            }
        }
        catch (Exception ex)
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                    // 処理なし
                }
            }
            return -1;
        }
        return 0;
    }
    
    public final String getTitle()
    {
        return m_title;
    }
    
    public final String getAuthor()
    {
        return m_author;
    }
    
    public final String getPublisher()
    {
        return m_publisher;
    }

    public final String getId()
    {
        return m_id;
    }
    
    /**
     * Gives the count of bytes from "from" to the first zero byte. It returns 0 both when that
     * byte is at "from" and when there is none.
     */
    private static int findNullIndex(byte[] value, int from)
    {
        int n = value.length;
        for (int i = from; i < n; i++)
        {
            if (value[i] == 0)
            {
                return i - from;
            }
        }
        return 0;
    }
    
    //　鍵テーブル（値はプレースホルダー）
    static final short keyTable[] = new short[19];
}
