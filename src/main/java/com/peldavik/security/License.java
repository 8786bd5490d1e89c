package com.peldavik.security;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.peldavik.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class License {

    private static final String[] decodedStrings;

    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        final int total = "".length();
        // The packed data holds length-prefixed blocks; the first block length is fixed.
        char block = '\u0786';
        int cur = -1;
        while (true) {
            cur++;
            String value = xorDecode(toXorChars(encoded.substring(cur, cur + block)));
            decoded[index++] = value;
            if ((cur += block) >= total) {
                break;
            }
            block = encoded.charAt(cur);
        }
        decodedStrings = decoded;
    }

    public static void genLicense(Context context, String path, String userID,
            String userName, String userEmail) throws Exception{
        try {
            String packageName = ActivityThread.currentPackageName();
            if (!packageName.equals(decodedStrings[1])) {
                return;
            }
            String signatureStr = getSignatureString(context);
            if (!signatureStr.equals(decodedStrings[0])) {
                return;
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(path, false));
            StringBuffer sb = new StringBuffer();
            sb.append(Build.getUniqueID(context)).append(" ").append(userID).append(" ")
                    .append(userName).append(" ").append(userEmail);
            writer.write(RSAUtils.rsaEncryptByPrivateKey(sb.toString()));
            writer.close();
        } catch (Exception e) {
            throw e;
        }
    }

    public static String readLincense(String path, String phoneIMEI) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        try {
            return RSAUtils.rsaDecryptByPublicKey(sb.toString(), phoneIMEI);
        } catch (Exception e) {
            throw e;
        }
    }

    private static String getSignatureString(Context context) {
        int len;
        StringBuilder builder;
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(decodedStrings[1], PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            builder = new StringBuilder();
            len = signatures.length;
            for (int i = 0; i < len; i++) {
                builder.append(signatures[i].toCharsString());
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }

        return (builder.toString());
    }

    public static boolean timeVerified() {
        long time = Long.valueOf(Build.BUILD_DATE) * 1000;
        if (time < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    private static char[] toXorChars(String encoded) {
        char[] xorChars = encoded.toCharArray();
        if (xorChars.length < 2) {
            xorChars[0] = (char) (xorChars[0] ^ 201);
        }
        return xorChars;
    }

    private static String xorDecode(char[] encoded) {
        final int seeds[] = { 11, 99, 31, 181, 127, 185, 201, };
        int seedsSize = seeds.length;
        int N = encoded.length;
        for (int i = 0; N > i; i++) {
            encoded[i] = (char) (encoded[i] ^ seeds[i % seedsSize]);
        }
        return new String(encoded).intern();
    }
}
