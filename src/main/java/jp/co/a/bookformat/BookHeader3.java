/*
 * Parses the fixed binary header at the start of a book file and checks it against an expected
 * size and key. read fills the fields strictly in file order (96 header bytes, 120 key-block
 * bytes, six ints, a four-byte type tag, then hash, flags and length), so the trailing offset
 * comments stay accurate. verify depends on every field that read sets and must run after it.
 * ContentInfo reads the scrambled key block and uses length and version to find the data after the
 * first 256-byte block.
 */
package jp.co.a.bookformat;

public final class BookHeader3
{
    byte[] header = new byte[96];  // 0x0 - 0x5f
    byte[] keyBlock = new byte[120];  // 0x60-0xd7

    int version;  // 0xd8
    int checkValue; // 0xdc
    int reserved1;  // 0xe0
    int reserved2;  // 0xe4
    int reserved3;  // 0xe8
    int reserved4;  // 0xec
    String type;  // 0xf0

    static int FLAG_BIT1 = 0x0001;
    static int FLAG_BIT2 = 0x0002;
    static int FLAG_BIT3 = 0x0004;
    static int FLAG_BIT4 = 0x0008;
    static int FLAG_BIT5 = 0x0010;
    static int FLAG_BIT6 = 0x0020;
    static int FLAG_BIT7 = 0x0040;
    static int FLAG_BIT8 = 0x0080;
    static int FLAG_BIT9 = 0x0100;
    static int FLAG_BIT10 = 0x0200;
    static int FLAG_BIT11 = 0x0400;
    static int FLAG_BIT12 = 0x0800;
    static int FLAG_BIT13 = 0x1000;
    static int FLAG_BIT14 = 0x2000;
    static int FLAG_BIT15 = 0x4000;
    static int FLAG_BIT16 = 0x8000;
    /**
     * Covers bits 0x0040 through 0x8000; in verify, a TTTz/TTTy header without BIT5 fails if any
     * of these bits is set.
     */
    static int FLAG_MASK = FLAG_BIT7 | FLAG_BIT8 | FLAG_BIT9 | FLAG_BIT10 |
    FLAG_BIT11 | FLAG_BIT12 | FLAG_BIT13 | FLAG_BIT14 | FLAG_BIT15 |
    FLAG_BIT16;
    int  hash;    // 0xf4
    int  flags;   // 0xf8
    int  length;  // 0xfc

    public BookHeader3()
    {
        super();
    }

    /**
     * Returns 0 on success and 1000 on any exception; fields read before the failure keep their
     * new values.
     */
    public int read(BookReader reader)
    {
        try
        {
            byte[] buf = new byte[4];
            reader.read(header);
            reader.read(keyBlock);
            version = reader.readInt();
            checkValue = reader.readInt();
            reserved1 = reader.readInt();
            reserved2 = reader.readInt();
            reserved3 = reader.readInt();
            reserved4 = reader.readInt();
            // The four bytes at 0xf0 must be consumed between reserved4 and hash to keep the later
            // offsets aligned; they are decoded only after all the ints are read.
            reader.read(buf);
            hash = reader.readInt();
            flags = reader.readInt();
            length = reader.readInt();
            type = new String(buf, "Shift_JIS");
        }
        catch (Exception ex)
        {
            return 1000;
        }
        return 0;
    }

    /**
     * Always starts from offset 0; read's status code is discarded, so a failed read leaves the
     * fields at whatever point it stopped.
     */
    public BookHeader3(BookReader book)
    {
        try
        {
            book.seek(0);
            read(book);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Returns 0 when the header matches size and 1 otherwise. Tags TTTz and TTTy use checks chosen
     * by flags; any other tag accepts several hash forms, but only if length is at least 256.
     */
    public int verify(int size, int encKey)
    {
        int iCheck;
        // The low 28 bits of hash; for example, hash 0x10000100 gives 256.
        iCheck = hash & 0x0FFFFFFF;
        int iRet = 1;
        if (type.equals("TTTz") || type.equals("TTTy"))
        {
            if ((int)(flags & FLAG_BIT5) == FLAG_BIT5)
            {
                int SIGN = 0xfd37bc56;
                if (checkValue == (SIGN ^ encKey))
                {
                    // 長さの暗号解除
                    length ^= encKey;
                    // When checkValue matches, length is XORed with encKey in place, so a second
                    // call with the same key turns it back into the stored value.
                    if ((hash  ^ 0xf7bd563c) == size)
                    {
                        iRet = 0;
                    }
                    else if (~hash == size)
                    {
                        iRet = 0;
                    }
                    else if (iCheck == size)
                    {
                        iRet = 0;
                    }
                }
            }
            else if ((int)(flags & FLAG_MASK) == 0)
            {
                if ((int)(flags & FLAG_BIT4) == FLAG_BIT4)
                {
                    if ((hash  ^ 0xf7bd563c) == size)
                    {
                        iRet = 0;
                    }
                    else if (iCheck == size)
                    {
                        iRet = 0;
                    }
                }
                else
                {
                    if ((int)(flags & FLAG_BIT3) == FLAG_BIT3)
                    {
                        if (~hash == size)
                        {
                            iRet = 0;
                        }
                        else if (iCheck == size)
                        {
                            iRet = 0;
                        }
                    }
                    else
                    {
                        // Neither BIT4 nor BIT3 is set, so the header passes without any hash
                        // check.
                        iRet = 0;
                    }
                }
            }
        }
        else
        {
            // With size 1000, hash may be -1000, -2000 or -3000, or its low 28 bits may equal
            // 1000; 256 / 64 * 64 is 256, so length must be at least 256.
            if ((iCheck == size || hash == -size || hash == (-size * 2) || hash == (-size * 3)) && (length >= getBlockSize() / 64 * 64))
            {
                return 0;
            }
            iRet = 1;
        }
        return iRet;
    }

    /**
     * ContentInfo uses this 256 as the offset where the data after the header block begins.
     */
    public static int getBlockSize()
    {
        return (256);
    }

    public static int getPageSize()
    {
        return (256);
    }
}
