/*
 * Holds the two-name column arrays that GcmFileAccessor passes as the projection of each provider
 * query, and a helper that writes bytes as lowercase hexadecimal.
 */
package jp.co.welrirel.gpapps.external.error;

public final class ErrorMessages {
	
	public static final String[] responseDataLabels=new String[]{"RESPONSE DATA(Error Code)","Error String"};
	public static final String[] fileNameLabels=new String[]{"FILE_NAME (Error Code)","FILE_SIZE (Error String)"};
	public static final String[] dataSizeLabels=new String[]{"DATA_SIZE (Error Code)","DATA (Error String)"};
	public static final String[] fileSizeLabels=new String[]{"FILE_SIZE (Error Code)","Error String"};
	public static final String[] closeFileLabels=new String[]{"Error Code","Error String"};
	public static final String[] addAutoBookmarkLabels=new String[]{"Error Code","Error String"};
	public static final String[] positionLabels=new String[]{"Position (Error Code)","Error String"};
	public static final String[] addBookmarkLabels=new String[]{"Error Code","Error String"};
	public static final String[] getBookmarkLabels=new String[]{"Position (Error Code)","Error String"};
	public static final String[] deskPackageLabels=new String[]{"PackageName (Error Code)","ClassName(Error String)"};
	private static String[] fileSizeCodeLabels = { "FILE_SIZE(Error Code)", "Error String" };
	public static final String[] resumeLabels=new String[]{"Error Code","Error String"};

	/**
	 * byte列を16進文字列に変換
	 * 
	 * @param data 文字列に変換するbyte列
	 * @return 16進文字列
	 */
	public static String toHexString(byte[] data) {
		// A null array returns "" before data.length is read.
		if (data == null) {
			return "";
		}
		
        // offset is fixed at 0 and len is the full array length, so for any non-empty array the
        // range test below passes and every byte is converted.
        int offset = 0;
        int len = data.length;
        
        if (data == null || len == 0) {
            return "";
        }
        if (len > 0 && offset >= 0 && len+offset <= data.length) {
            StringBuffer buffer = new StringBuffer(2 * len);
            for (int i = offset; i < len + offset; ++i) {
                // 0x10未満は0を付加して2桁にする
                if ((0xff & data[i]) < 0x10) {
                    buffer.append("0");
                }
                // Each byte is masked to 0..255 and written as two lowercase hex digits. Byte -1
                // becomes 255, giving "ff". Byte 10 is below 0x10, so it gets "0" and then "a",
                // giving "0a". The output is 2 × data.length characters.
                buffer.append(Integer.toHexString(0xff & data[i]));
            }
            return buffer.toString();
        }
        return "";
	}
}
