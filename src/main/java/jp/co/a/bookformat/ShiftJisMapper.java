package jp.co.a.bookformat;

public final class ShiftJisMapper {
    /**
     * The two arrays are parallel and must stay the same length. The search is bounded by
     * fromCodes.length but indexes toCodes.
     */
    private static final int[] fromCodes = new int[]{34624, 34625, 34626, 34627, 34628, 34629, 34630, 34631, 34632, 34633, 34634, 34635, 34636, 34637, 34638, 34639, 34640, 34641, 34642, 34643, 34644, 34645, 34646, 34647, 34648, 34649, 34650, 34651, 34652, 34653, 34671, 34672, 34677, 34673, 34674, 34675, 34676, 34690, 34691, 34692, 34655, 34657, 34658, 34656, 34661, 34662, 34659, 34660, 34663, 34669, 34664, 34665, 34667, 34666, 34670, 34668, 34701, 34702, 34703, 34686, 34707, 34712, 34713, 34688, 34689};
    private static final int[] toCodes = new int[]{34112, 34113, 34114, 34115, 34116, 34117, 34118, 34119, 34120, 34121, 34122, 34123, 34124, 34125, 34126, 34127, 34128, 34129, 34130, 34131, 34207, 34208, 34209, 34210, 34211, 34212, 34213, 34214, 34215, 34216, 34368, 34370, 34374, 34376, 34378, 34380, 34381, 34459, 34460, 34461, 34719, 34720, 34721, 34722, 34727, 34728, 34729, 34731, 34732, 34733, 34735, 34736, 34738, 34739, 34740, 34741, 34789, 34790, 34791, 34792, 34880, 34881, 34882, 34900, 34901};

    // Rewrites matching double-byte codes in place: a code found in toCodes
    // is replaced by the entry at the same index in fromCodes.
    public static void mapCodes(byte[] input) {
        int code;
        if (input != null) {
            // Stopping one byte early keeps input[ix + 1] in bounds. A lone high byte at the end
            // is left as it is, and an empty or one-byte array is not scanned.
            int len = input.length - 1;
            int ix = 0;
            while (ix < len) {
                int b1 = input[ix] & 255;
                // A byte of 129 to 159 or 224 and above opens a two-byte pair, so its trail byte is
                // skipped whether or not it was rewritten; 160 to 223 are single-byte katakana.
                if (129 <= b1 && (b1 <= 159 || 224 <= b1)) {
                    // Only lead bytes from 132 to 136 are looked up.
                    if (132 <= b1 && b1 <= 136) {
                        // input[ix] << 8 sign-extends, and the 65280 mask keeps only the lead
                        // byte. Bytes 133 and 64 give 34112.
                        code = ((input[ix] << 8) & 65280) | (input[ix + 1] & 255);
                        // Codes outside the span of toCodes are rejected before the linear search.
                        if (33984 <= code && code <= 34974) {
                            int mapped = 0;
                            int i = 0;
                            int count = fromCodes.length;
                            // Linear search; the first match wins. 34112 matches toCodes[0] and
                            // becomes 34624, which is written back as bytes 135 and 64.
                            while (i < count) {
                                if (toCodes[i] == code) {
                                    mapped = fromCodes[i];
                                    break;
                                }
                                i++;
                            }
                            // 0 means no match, and the bytes stay unchanged.
                            if (mapped != 0) {
                                input[ix] = (byte) ((mapped & 65280) >> 8);
                                input[ix + 1] = (byte) (mapped & 255);
                            }
                        }
                    }
                    // skip the trail byte of a double-byte character
                    ix++;
                }
                ix++;
            }
        }
    }
}
