package com.peldavik.aegis;

import android.app.AppGlobals;
import android.os.RemoteException;

public class ProtectedActionUtils {
    private static final String[] decodedStrings;

    // Decodes the string table; the first chunk is 7 chars long, every later chunk is prefixed with its length.
    static {
        int tmp = 0;
        String[] decodedStringsTemp = new String[12];
        String s = "\u0013\u00807*òÝ¬\r\\\u00845$è\u0080õ\"¤\u0013\nÇª\"\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0017\u008290¯£º\u0011\u008c6*ä\u0081\u0088\u0017\u0097&*â\u0096\"\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0011\u00919,ïÝ\u008c3·\u0014\u0006Ï¬\u0098:¤\u001e\u0004Ä· \u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0017\u008290¯¤º\u0000\u00815-Ò\u0096©\u0004\u008c3&\u0013\\\u00955/å\u0092\u00ad\u001b\u008e~0ä\u0090®\u0000\u008c$:¯";
        int length = "\u0013\u00807*òÝ¬\r\\\u00845$è\u0080õ\"¤\u0013\nÇª\"\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0017\u008290¯£º\u0011\u008c6*ä\u0081\u0088\u0017\u0097&*â\u0096\"\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0011\u00919,ïÝ\u008c3·\u0014\u0006Ï¬\u0098:¤\u001e\u0004Ä· \u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0017\u008290¯¤º\u0000\u00815-Ò\u0096©\u0004\u008c3&\u0013\\\u00955/å\u0092\u00ad\u001b\u008e~0ä\u0090®\u0000\u008c$:¯"
                .length();
        char chunkLength = '\u0007';
        int i = -1;
        outer:
        while (true) {
            i++;
            String chunk = s.substring(i, i + chunkLength);
            int part = -1;
            while (true) {
                String decoded = decodeString(prepareChars(chunk));
                switch (part) {
                    case 0:
                        decodedStringsTemp[tmp++] = decoded;
                        if ((i += chunkLength) < length) {
                            chunkLength = s.charAt(i);
                            break;
                        }
                        decodedStrings = decodedStringsTemp;
                        break outer;
                    default:
                        decodedStringsTemp[tmp++] = decoded;
                        if ((i += chunkLength) < length) {
                            chunkLength = s.charAt(i);
                            continue outer;
                        }
                        s = "\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝ²\u001c\u00915-õÝ\u0016\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝ¨\u0017\u0086%1è\u0087¢\\$\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0011\u00919,ïÝ\u008b3¦\u0019\u0005È¶\u0089-¦\u0018\u0002Ï´\u009e6\u0010\\\u00955/å\u0092\u00ad\u001b\u008e~ í\u009c®\u0016Ë#\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0011\u00919,ïÝ\u0097;¦\u0015\rÒ¶\u00841\u00ad\u0015\u0000Ê¶\u009f\u001c\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝ´\u0001Ë\u00126è\u009f¿!\u0080\"5è\u0090¾";
                        length = "\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝ²\u001c\u00915-õÝ\u0016\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝ¨\u0017\u0086%1è\u0087¢\\$\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0011\u00919,ïÝ\u008b3¦\u0019\u0005È¶\u0089-¦\u0018\u0002Ï´\u009e6\u0010\\\u00955/å\u0092\u00ad\u001b\u008e~ í\u009c®\u0016Ë#\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝº\u0011\u00919,ïÝ\u0097;¦\u0015\rÒ¶\u00841\u00ad\u0015\u0000Ê¶\u009f\u001c\u0011\u008a=mñ\u0096·\u0016\u0084&*êÝ´\u0001Ë\u00126è\u009f¿!\u0080\"5è\u0090¾"
                                .length();
                        chunkLength = '\u0014';
                        i = -1;
                        break;
                }
                i++;
                chunk = s.substring(i, i + chunkLength);
                part = 0;
            }
        }
    }

    private static boolean isPrimaryAction(String action) {
        return decodedStrings[0].equals(action);
    }

    private static boolean containsKeyword(String configClass) {
        return configClass.contains(decodedStrings[9]);
    }

    private static boolean containsRestrictedTerm(String action, String configClass) {
        return action.contains(decodedStrings[1]) ||
                action.contains(decodedStrings[5]) ||
                configClass.contains(decodedStrings[7]);
    }

    private static boolean equalsKnownPair(String action, String configClass) {
        return action.equals(decodedStrings[3]) ||
                action.equals(decodedStrings[10]) ||
                action.equals(decodedStrings[8]) ||
                configClass.equals(decodedStrings[4]) ||
                configClass.equals(decodedStrings[11]) ||
                decodedStrings[2].equals(configClass);
    }

    private static boolean isProtectedBroadcastAction(String action) {
        try {
            if (action.startsWith(decodedStrings[6]))
                return true;
            if (!AppGlobals.getPackageManager().isProtectedBroadcast(action))
                return false;
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    public static boolean isProtectedAction(String action, String configClass) {
        return isPrimaryAction(action)
                || containsKeyword(configClass)
                || containsRestrictedTerm(action, configClass)
                || isProtectedBroadcastAction(action)
                || equalsKnownPair(action, configClass);
    }

    private static char[] prepareChars(String value) {
        int justAnInt = 219;
        char[] tmpCharArray = value.toCharArray();
        if (tmpCharArray.length < 2)
            tmpCharArray[0] = (char) (tmpCharArray[0] ^ justAnInt);
        return tmpCharArray;
    }

    private static String decodeString(char[] tmpCharArray) {
        for (int i = 0, n = tmpCharArray.length; i < n; i++) {
            int exKey;
            switch (i % 7) {
                case 0:
                    exKey = 0x72;
                    break;
                case 1:
                    exKey = 0xE5;
                    break;
                case 2:
                    exKey = 0x50;
                    break;
                case 3:
                    exKey = 0x43;
                    break;
                case 4:
                    exKey = 0x81;
                    break;
                case 5:
                    exKey = 0xF3;
                    break;
                default:
                    exKey = 0xDB;
                    break;
            }
            tmpCharArray[i] = ((char) (tmpCharArray[i] ^ exKey));
        }
        return new String(tmpCharArray).intern();
    }
}
