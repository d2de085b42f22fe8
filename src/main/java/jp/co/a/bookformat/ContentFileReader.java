/*
 * Reads bytes from one file inside a container path through the static GcmFileAccessor and Context
 * that setup stores, so setup must run before any instance reads. Each instance keeps its own path
 * and byte position. The constructor keeps the path text after the first "/" that follows "!/".
 * readBytes copies data at the current position in chunks and advances the position, and readInt
 * and readShort build big-endian values from it.
 */
package jp.co.a.bookformat;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;

import jp.co.welrirel.gpapps.external.error.ExternalException;
import jp.co.welrirel.gpapps.external.manager.GcmFileAccessor;

public final class ContentFileReader
{
    private static final Logger logger = new Logger("GcmFile");
    private static GcmFileAccessor manager = null;
    private static Context context = null;

    private String path = "";
    private long position = 0;

    static public void setup(GcmFileAccessor accessor, Context appContext)
    {
        manager = accessor;
        context = appContext;
    }

    static public void close()
    {
    }

    public ContentFileReader(String contentPath)
    {
        // "!/" の後に続く最初の "/" 以降をパスとする
        int idx = contentPath.indexOf("!/");
        // For "a.zip!/root/dir/f.bin" this gives "dir/f.bin". If "!/" is missing, indexOf returns
        // -1 and the search for "/" starts at index 1.
        idx = contentPath.indexOf("/", idx + 2) + 1;
        path = contentPath.substring(idx);
        position = 0;
    }

    /**
     * Clears the path too, so later reads and length use an empty path until a new instance is
     * made.
     */
    public final void reset()
    {
        path = "";
        position = 0;
    }

    public final void seek(long newPosition) throws IOException
    {
        // Only negative positions are rejected; a position past the end of the file is accepted
        // here.
        if (newPosition < 0)
        {
            throw new IOException();
        }
        position = newPosition;
    }

    public final int read(byte[] buf) throws ExternalException
    {
        return readBytes(buf, buf.length);
    }

    public final long length() throws ExternalException
    {
        return manager.getFileSize(context, path);
    }

    public final int readInt() throws EOFException, ExternalException
    {
        byte[] ibuf = new byte[4];
        if (readBytes(ibuf, ibuf.length) != ibuf.length)
        {
            throw new EOFException();
        }
        // Big-endian: bytes 00 00 01 02 give 258.
        return (((ibuf[0] & 0xFF) << 24) + ((ibuf[1] & 0xFF) << 16) + ((ibuf[2] & 0xFF) << 8) + (ibuf[3] & 0xFF));
    }

    /**
     * Returns the number of bytes actually copied, starting at buf[0]. A chunk shorter than
     * requested ends the loop, so a result below length means the data ran out. With length
     * 1,200,000 the chunks are 524,288, 524,288 and 151,424.
     */
    public final int readBytes(byte[] buf, int length) throws ExternalException
    {
        long readBytes = 0;
        long bufferPos = 0;
        
        // 512KB単位で読み込む
        while (readBytes < length)
        {
        	long cap = length - readBytes;
        	if (cap > 512*1024)
        		cap = 512*1024;
	        long chunkRead = manager.getFileParts(context, position, cap, path, buf, bufferPos);
	        position += chunkRead;
	        bufferPos += chunkRead;
	        readBytes += chunkRead;
	        if (chunkRead < cap)
	        	break;
        }

        return (int)readBytes;
    }

    public final short readShort() throws EOFException, ExternalException
    {
        byte[] ibuf = new byte[2];
        if (readBytes(ibuf, ibuf.length) != ibuf.length)
        {
            throw new EOFException();
        }
        // The cast keeps the sign: bytes FF FE give -2.
        return (short) (((ibuf[0] & 0xFF) << 8) | (ibuf[1] & 0xFF));
    }
}
