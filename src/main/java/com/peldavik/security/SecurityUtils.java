package com.peldavik.security;

public final class SecurityUtils {

    private native static String nativeGetPrivateRSAPrivKey();
    protected static synchronized String getPrivateRSAPrivKey() {
        return nativeGetPrivateRSAPrivKey();
    }
    private native static String nativeGetPrivateRSAPubKey();
    protected static synchronized String getPrivateRSAPubKey() {
        return nativeGetPrivateRSAPubKey();
    }
    public static boolean flag;

    public static String toHex(byte[] bytes) {
        boolean flag = SecurityUtils.flag;
        if (bytes == null) return "";
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        int i = 0;
        // with the flag set, the first byte is appended before the end check
        boolean skipCheck = flag;
        while(true) {
                if(skipCheck || i < bytes.length) {
                        skipCheck = false;
                        appendHexByte(hex, bytes[i]);
                        i++;
                } else {
                        return hex.toString();
                }
        }
   }

    public static byte[] toByte(String src) {
    	
	boolean flag = SecurityUtils.flag;
	
    	int tmp = 0;
	byte[] result = new byte[src.length() / 2];
        int i = 0;
        // with the flag set, the first byte is parsed before the end check
        boolean skipCheck = flag;
	while(true) {
		if(skipCheck || i < result.length) {
			skipCheck = false;
			tmp = i * 2;
			result[i] = Integer.valueOf(src.substring(tmp, tmp + 2), 16).byteValue();
			i++;
		} else {
			return result;
		}
	}
   }

    private static void appendHexByte(StringBuffer hex, byte b) {
        hex.append(decodedStrings[0].charAt((b >> 4) & 0xf))
                .append(decodedStrings[0].charAt((b >> 0) & 0xf));
    }

    private static final String[] decodedStrings;

    static {
        String[] decoded = new String[2];
        int index = 0;
        String packed = "\"\u001bg\u000f<¾\u0090%\u0012l]jèÂwL\rbO9XiýÏyu>Yqø";
        int length = packed.length();
        char chunkLength = '\u0010';
        int pos = -1;
        // every entry after the first is preceded by a char holding its length
        while (true) {
            pos++;
            decoded[index++] = decodeString(
                    decodeChars(packed.substring(pos, pos + chunkLength))
            );
            if ((pos += chunkLength) >= length) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
        decodedStrings = decoded;
        System.loadLibrary(decodedStrings[1]);
    }

    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xa6;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int x;
            switch (i % 7) {
                case 0:
                    x = 18;
                    break;
                case 1:
                    x = 42;
                    break;
                case 2:
                    x = 85;
                    break;
                case 3:
                    x = 60;
                    break;
                case 4:
                    x = 8;
                    break;
                case 5:
                    x = 139;
                    break;
                default:
                    x = 166;
                    break;
            }
            chars[i] ^= x;
        }
        return new String(chars).intern();
    }
}
