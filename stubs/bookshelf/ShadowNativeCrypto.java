/*
 * Makes NativeCrypto's c and d ignore their sessionKey argument, so their output depends only on
 * the request id and the data.
 */
package bookshelf;

import jp.co.welrirel.gpapps.external.manager.NativeCrypto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the maker's native library "gcmc" behind NativeCrypto (not available): a
 * Robolectric shadow that loads nothing and does the session handshake's transform in Java.
 * c and d are one plain reversible transform, which BookshelfProvider uses too.
 */
@Implements(NativeCrypto.class)
public class ShadowNativeCrypto {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** A short key, shorter than the messages GcmFileAccessor mixes it with. */
    @Implementation
    protected static byte[] b() {
        return new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08};
    }

    @Implementation
    protected static byte[] c(int reqId, byte[] sessionKey, byte[] data) {
        return transform(reqId, data);
    }

    @Implementation
    protected static byte[] d(int reqId, byte[] sessionKey, byte[] data) {
        return transform(reqId, data);
    }

    /** XORs each byte with a stream made from the request id; applying it twice gives the data back. */
    static byte[] transform(int reqId, byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ (0x5A + reqId + i * 31));
        }
        return out;
    }
}
