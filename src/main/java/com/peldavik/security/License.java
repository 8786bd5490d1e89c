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
        String encoded = "=V/ÐOÜùiW'ÓNÝû2Q}ÖMßû8U(ÔHÜ¬>T,ÑMÜú;T{ÔKßûoW~ÔOÝûnSyÔMÚñ>[zÐFÛ¨;S*ÔFÛª:Q-ÔFÜømV-ÔHÜ¨9Q|ÖGÚ¬9S.ÑKÜ¨8[,ÑLÜðnS{ÖOÜþ:U(ÔNØûiVyÑJØýn[*ÖLØ«2W&ÓNßú>Z~×KÚ¯nP{×Hß«?W'ÐLØ«9U}ÑFÛúoQ~ÓLÚø8T{×JÚùnPzÖHÝü2V'ÔMßÿ<U-×HÚñ?Z}ÖFÜð3W.ÑIÜ¯nW-ÓHÛÿ;V{ÔMÜünZ(ÐFÚü?U}ÑNßû?UyÓHßñ9W}ÖJØ¨hRzÖLÚýj[yÖJÜÿ:W|ÔGÜúnVzÑMÜú?T+×GÜª8S*×HÜü8W{ÖOØ¨oTzÑFßû3P-ÔHÜÿoQ.×Lßú=P'ÐKÚý;S(ÐFÝª<Z/ÑNßû=Z-×JØÿhP'ÔHÝüoSyÑOÝÿ3T&ÖJÜª:ZzÔLßª3Z,ÐOÛû8Q~ÔGÜªjQ&ÐMÚ¬mQ+ÔIØ¨oT~ÔNÛû;Z/×MÜÿ9V.ÖHÝ¯8P/×FÜª2P}ÖKÚ¬mT&ÐHÝÿ8R(ÓNÝ¨o[/ÖMÚÿhQyÓLÚ¨=V*×NÝù=[.ÑGÝ¨?[|ÖFÚ¨?P(ÔGßÿ>V-ÓNßñ9['ÐOÜª<U)ÐNÚø9W)×Mß¬3U-ÖMÜª>U}ÖNßñjR}ÑOÚð<S(ÖMÝü<Q'ÓIÚ¯=P(ÑGÝ¯>W~×NÜÿj[z×FÛÿ:Z,ÑLÚø?[,ÔJßû3T~ÐLÚ¬oU(ÓLÜø2S-×NÛ¯nS.×Jßñ;W+ÔOÝ¯8S|ÔLÝù=U'×MÚð:U|ÐMÝðmT+ÔJÛú;U~×LÚø9Z~ÖIÛñ3[)ÑGØñ2Z,ÖOÛþ8[y×NÚ¬3V(ÔMÛû9W'ÖJÝð=QzÔHÝùoW|ÑIßù=S(×OØþnT&ÔJÝ«>Z.ÑOßðjQ/ÑIÝû:WyÔIÜû>T{ÐGØ¨mZzÐHÚ«?PyÔNÝð?R.ÑFÚñ;Q,ÓMÚû:ZyÓFÛþjW{ÓGßñ;Q)ÓNÝý<S+ÓNÝª9Z+×NØþ2P+ÓKÜ¯>R+×FÛªmV/ÐMÜðjS/ÓLÜª3S/ÔIÝû:R.×Iß«iT~ÔOÛªnU|ÔIÝ«8Pz×LØÿ3S)ÑMÜý?[~ÐNÜùmW(ÑLÛ¯<W/×FØÿoV~ÑOÚ«:U{ÐJÝùmVyÔGÛûjV,ÐKÜü<V'ÖFÛû=P&ÑLÚømQ~×GÜð>V}ÑKßª9T*ÔNØú?P'×JÜýmQ,ÑGÝühR.ÓOÝý<R|ÑIßù2RzÑKÜñhZ'ÔOÚñ2U)ÖLßú>P(ÖLÝûoS*×GØñ?Q'ÐOÚþhQ.ÑGÝ¯iT&×KßþoV(ÓNØúnV|×OØ¬9W-ÑKÜ«nT+ÖKÛð?[/ÓLÜü8S-ÖKÝ¨mV'×NÝ¨8Q-ÓHÛûn[{ÔJÜüiSyÐOÛªmZ(×OÛÿmU/ÖFÛ¬<V&ÑHÝ¯8[|ÐHØú?V/ÑNßÿmW-ÖKØðnSzÓLßúoP{ÓHÜù3Z}ÔKßû8W}ÓGÚ«3P-ÔIÝ¯hS&ÔKÜ«jT*ÑFÝ¨>R-ÖHØøoR.×IÚü>V|ÔGÝùmV'ÐNØû3Q}ÖNÛÿ>VyÖMÜù9P-×FÚûhZ*×KÝñ3T|ÖHÝý?V{×FÚ«:Z(ÖIØ«2R/ÔIßûnT|ÑFßñ3R*ÓHÝðoR,ÓJÛü<V-ÐOÝ¯8Z/ÖHÛ«=[-×OØúiS'ÔIØñoU)ÓFÛÿ3V'ÖIÚÿiS}ÓGß¨8P~×OØþ<W/ÔLß¬hZ*ÐKÜ¨=U,ÖLØ«;V-ÐLÝ¬?[.ÖFÚ¨iRzÔFÜú3RzÐFØý?P(ÔGßñi[(ÓOßð?V+ÐJÝù8U+ÑGÜ¨i[(ÖMÝþn[,ÑGÝý3R.ÔHØù>R)ÔHÛ¬;R}×JÚ¯i[,ÖKÛø=QzÑJß¨=T/ÔHÝÿjS,ÓMÝý:SzÔFÝý2TzÓOÜ«hS/ÑGÚ«iQyÖGÛñ2U/ÔHÛªiR}ÔIÛþ8T(ÖGÝª>ZzÑOØ¯nU,ÖKØûiU.ÓLÚðmQ+ÐLØþ=W,×Iß«9S'ÓKß¯8[*ÔHÚÿ3V-ÐNßûmP+ÔHÛ¬9V{ÓLÛù=Z'ÔIÝñ>R*ÖKßÿ?V{ÖKßü?Q}ÓNØú=V*ÖGÚþ9Q~×MØðjV&ÔHØ¬nR'ÓMßÿ;Q(ÐLÚ¯8Z(ÔIßÿ;Z+ÑNÚÿ<V|ÖHÚªi[{ÓLÝ¨=Z*ÖHÚ«8P}ÔOÝ«h[/ÑIß¨3W,ÖGÛÿjR)×GÛømP}ÑFÛ¯iZ{ÖKÝð<Z}ÑFÜü<Q(ÓFÜøoZ*ÑLÝª8T{ÐKÛ«hU.×KØújR,×IÚª>W|ÐOÚù9U.×JÝù<U~ÖOÛªmQ+ÔJÚ¨9W/ÖGÜþ3U{ÔNÝûiT)ÐKØû=[&ÖKØð3[&×Oß¯?Q.ÑHØª<[-×JÛ¯?[}ÓFØ¬=U{ÑKÜým\u0015h\u000cr\u009b\u000fÜ¥o\u0002iÜ\u0014\u0097¥b\u0000zÛ\u000cÜ\u00ad";
        final int total = "=V/ÐOÜùiW'ÓNÝû2Q}ÖMßû8U(ÔHÜ¬>T,ÑMÜú;T{ÔKßûoW~ÔOÝûnSyÔMÚñ>[zÐFÛ¨;S*ÔFÛª:Q-ÔFÜømV-ÔHÜ¨9Q|ÖGÚ¬9S.ÑKÜ¨8[,ÑLÜðnS{ÖOÜþ:U(ÔNØûiVyÑJØýn[*ÖLØ«2W&ÓNßú>Z~×KÚ¯nP{×Hß«?W'ÐLØ«9U}ÑFÛúoQ~ÓLÚø8T{×JÚùnPzÖHÝü2V'ÔMßÿ<U-×HÚñ?Z}ÖFÜð3W.ÑIÜ¯nW-ÓHÛÿ;V{ÔMÜünZ(ÐFÚü?U}ÑNßû?UyÓHßñ9W}ÖJØ¨hRzÖLÚýj[yÖJÜÿ:W|ÔGÜúnVzÑMÜú?T+×GÜª8S*×HÜü8W{ÖOØ¨oTzÑFßû3P-ÔHÜÿoQ.×Lßú=P'ÐKÚý;S(ÐFÝª<Z/ÑNßû=Z-×JØÿhP'ÔHÝüoSyÑOÝÿ3T&ÖJÜª:ZzÔLßª3Z,ÐOÛû8Q~ÔGÜªjQ&ÐMÚ¬mQ+ÔIØ¨oT~ÔNÛû;Z/×MÜÿ9V.ÖHÝ¯8P/×FÜª2P}ÖKÚ¬mT&ÐHÝÿ8R(ÓNÝ¨o[/ÖMÚÿhQyÓLÚ¨=V*×NÝù=[.ÑGÝ¨?[|ÖFÚ¨?P(ÔGßÿ>V-ÓNßñ9['ÐOÜª<U)ÐNÚø9W)×Mß¬3U-ÖMÜª>U}ÖNßñjR}ÑOÚð<S(ÖMÝü<Q'ÓIÚ¯=P(ÑGÝ¯>W~×NÜÿj[z×FÛÿ:Z,ÑLÚø?[,ÔJßû3T~ÐLÚ¬oU(ÓLÜø2S-×NÛ¯nS.×Jßñ;W+ÔOÝ¯8S|ÔLÝù=U'×MÚð:U|ÐMÝðmT+ÔJÛú;U~×LÚø9Z~ÖIÛñ3[)ÑGØñ2Z,ÖOÛþ8[y×NÚ¬3V(ÔMÛû9W'ÖJÝð=QzÔHÝùoW|ÑIßù=S(×OØþnT&ÔJÝ«>Z.ÑOßðjQ/ÑIÝû:WyÔIÜû>T{ÐGØ¨mZzÐHÚ«?PyÔNÝð?R.ÑFÚñ;Q,ÓMÚû:ZyÓFÛþjW{ÓGßñ;Q)ÓNÝý<S+ÓNÝª9Z+×NØþ2P+ÓKÜ¯>R+×FÛªmV/ÐMÜðjS/ÓLÜª3S/ÔIÝû:R.×Iß«iT~ÔOÛªnU|ÔIÝ«8Pz×LØÿ3S)ÑMÜý?[~ÐNÜùmW(ÑLÛ¯<W/×FØÿoV~ÑOÚ«:U{ÐJÝùmVyÔGÛûjV,ÐKÜü<V'ÖFÛû=P&ÑLÚømQ~×GÜð>V}ÑKßª9T*ÔNØú?P'×JÜýmQ,ÑGÝühR.ÓOÝý<R|ÑIßù2RzÑKÜñhZ'ÔOÚñ2U)ÖLßú>P(ÖLÝûoS*×GØñ?Q'ÐOÚþhQ.ÑGÝ¯iT&×KßþoV(ÓNØúnV|×OØ¬9W-ÑKÜ«nT+ÖKÛð?[/ÓLÜü8S-ÖKÝ¨mV'×NÝ¨8Q-ÓHÛûn[{ÔJÜüiSyÐOÛªmZ(×OÛÿmU/ÖFÛ¬<V&ÑHÝ¯8[|ÐHØú?V/ÑNßÿmW-ÖKØðnSzÓLßúoP{ÓHÜù3Z}ÔKßû8W}ÓGÚ«3P-ÔIÝ¯hS&ÔKÜ«jT*ÑFÝ¨>R-ÖHØøoR.×IÚü>V|ÔGÝùmV'ÐNØû3Q}ÖNÛÿ>VyÖMÜù9P-×FÚûhZ*×KÝñ3T|ÖHÝý?V{×FÚ«:Z(ÖIØ«2R/ÔIßûnT|ÑFßñ3R*ÓHÝðoR,ÓJÛü<V-ÐOÝ¯8Z/ÖHÛ«=[-×OØúiS'ÔIØñoU)ÓFÛÿ3V'ÖIÚÿiS}ÓGß¨8P~×OØþ<W/ÔLß¬hZ*ÐKÜ¨=U,ÖLØ«;V-ÐLÝ¬?[.ÖFÚ¨iRzÔFÜú3RzÐFØý?P(ÔGßñi[(ÓOßð?V+ÐJÝù8U+ÑGÜ¨i[(ÖMÝþn[,ÑGÝý3R.ÔHØù>R)ÔHÛ¬;R}×JÚ¯i[,ÖKÛø=QzÑJß¨=T/ÔHÝÿjS,ÓMÝý:SzÔFÝý2TzÓOÜ«hS/ÑGÚ«iQyÖGÛñ2U/ÔHÛªiR}ÔIÛþ8T(ÖGÝª>ZzÑOØ¯nU,ÖKØûiU.ÓLÚðmQ+ÐLØþ=W,×Iß«9S'ÓKß¯8[*ÔHÚÿ3V-ÐNßûmP+ÔHÛ¬9V{ÓLÛù=Z'ÔIÝñ>R*ÖKßÿ?V{ÖKßü?Q}ÓNØú=V*ÖGÚþ9Q~×MØðjV&ÔHØ¬nR'ÓMßÿ;Q(ÐLÚ¯8Z(ÔIßÿ;Z+ÑNÚÿ<V|ÖHÚªi[{ÓLÝ¨=Z*ÖHÚ«8P}ÔOÝ«h[/ÑIß¨3W,ÖGÛÿjR)×GÛømP}ÑFÛ¯iZ{ÖKÝð<Z}ÑFÜü<Q(ÓFÜøoZ*ÑLÝª8T{ÐKÛ«hU.×KØújR,×IÚª>W|ÐOÚù9U.×JÝù<U~ÖOÛªmQ+ÔJÚ¨9W/ÖGÜþ3U{ÔNÝûiT)ÐKØû=[&ÖKØð3[&×Oß¯?Q.ÑHØª<[-×JÛ¯?[}ÓFØ¬=U{ÑKÜým\u0015h\u000cr\u009b\u000fÜ¥o\u0002iÜ\u0014\u0097¥b\u0000zÛ\u000cÜ\u00ad".length();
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
