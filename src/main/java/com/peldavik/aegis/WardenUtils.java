package com.peldavik.aegis;

import android.os.Environment;
import android.util.AtomicFile;
import android.util.Slog;
import android.util.SparseArray;
import android.util.Xml;

import com.android.internal.util.FastXmlSerializer;
import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WardenUtils {

    public static final int MODE_ALLOWED = 0;
    public static final int MODE_ERRORED = 1;


    public static final String TAG;
    private static final AtomicFile wardenFile;
    private static WardenUtils instance;
    private int version = 0;
    private static final String[] strings;

    static {
        String STRING_START = "uÛ\u0094(Ø4%dÛ\u008f Ø>ÎVÕÆ?É;\u009cV\u009a\u0091>Ô.\u0087LÝÆ;Ü(\u008aGÔÆ*Ô6\u008b\u0018\u009a\u0007RÛ\u0085'Ü=\u008b wÔ\u008d\"Ò-\u0080\u0002ß\u008a)Ð?\u0080V\u009a\u0093\"Ù?\u009c\u0002\u0086\u0091-Ï>\u008bL\u0084Ül!wÔ\u008d\"Ò-\u0080\u0002ß\u008a)Ð?\u0080V\u009a\u0093\"Ù?\u009c\u0002\u0086\u0096-Þ1\u008fEßØv\u009d\u0006UÛ\u0094(Ø4\u0007Tß\u0094?Ô5\u0080";
        int len = STRING_START.length();
        char b = '\u0006';
        int i = -1;
        String[] result = new String[12];
        int index = 0;

        do {
            i++;
            char[] tmp = STRING_START.substring(i, i + b).toCharArray();
            if (1 >= tmp.length) {
                tmp[0] ^= 0xee;
            }

            for (int z = 0; z < tmp.length; z++) {
                char c = tmp[z];
                switch (z % 7) {
                    case 0:
                        tmp[z] = (char) (c ^ 0x22);
                        break;
                    case 1:
                        tmp[z] = (char) (c ^ 0xba);
                        break;
                    case 2:
                        tmp[z] = (char) (c ^ 0xe6);
                        break;
                    case 3:
                        tmp[z] = (char) (c ^ 0x4c);
                        break;
                    case 4:
                        tmp[z] = (char) (c ^ 0xbd);
                        break;
                    case 5:
                        tmp[z] = (char) (c ^ 0x5a);
                        break;
                    default:
                        tmp[z] = (char) (c ^ 0xee);
                        break;
                }
            }
            result[index++] = new String(tmp).intern();
            i += b;
            if (i >= len)
                break;
            b = STRING_START.charAt(i);
        } while (true);
        STRING_START = "Cß\u0081%Î\u0005\u008aCÎ\u0087/dÛ\u008f Ø>ÎVÕÆ;Ï3\u009aG\u009a\u0091-Ï>\u008bL\u009a\u0080%Ñ?Â\u0002È\u0083?É5\u009cKÔ\u0081lß;\u008dIÏ\u0096v\u009d\u0014lÕÆ;Ü(\u008aGÔÆ*Ô6\u008b\u0002Ã\u00838\u0087z\nUÛ\u0094(Ø4ÀZ×\u008a\u0008WÓ\u0082aÔ4\u0088M";
        len = STRING_START.length();
        b = '\n';
        i = -1;
        do {
            i++;
            char[] tmp = STRING_START.substring(i, i + b).toCharArray();
            if (1 >= tmp.length) {
                tmp[0] ^= 0xee;
            }

            for (int z = 0; z < tmp.length; z++) {
                char c = tmp[z];
                switch (z % 7) {
                    case 0:
                        tmp[z] = (char) (c ^ 0x22);
                        break;
                    case 1:
                        tmp[z] = (char) (c ^ 0xba);
                        break;
                    case 2:
                        tmp[z] = (char) (c ^ 0xe6);
                        break;
                    case 3:
                        tmp[z] = (char) (c ^ 0x4c);
                        break;
                    case 4:
                        tmp[z] = (char) (c ^ 0xbd);
                        break;
                    case 5:
                        tmp[z] = (char) (c ^ 0x5a);
                        break;
                    default:
                        tmp[z] = (char) (c ^ 0xee);
                        break;
                }
            }
            result[index++] = new String(tmp).intern();
            i += b;
            if (i >= len)
                break;
            b = STRING_START.charAt(i);
        } while (true);

        strings = result;
        TAG = strings[0];

        wardenFile = new AtomicFile(new File(
                new File(Environment.getDataDirectory(), strings[7]),
                strings[10]));

    }

    /**
     * Gets the singleton instance of WardenUtils.
     * 
     * @return the singleton instance of WardenUtils.
     */
    public static WardenUtils getInstance() {
        if (instance == null) {
            instance = new WardenUtils();
        }
        return instance;
    }

    /**
     * Writes the packages to the warden file
     * 
     * @param packages
     *            the current list of packages from memory
     */
    void writePackages(Map<String, WardenInfo.PackageInfo> packages) {

        synchronized (wardenFile) {
            FileOutputStream fstream = null;
            try {
                fstream = wardenFile.startWrite();
            } catch (IOException e) {
                Slog.w(strings[0], strings[1] + e.toString());
                return;
            }

            try {
                XmlSerializer serializer = new FastXmlSerializer();
                serializer.setOutput(fstream, StandardCharsets.UTF_8.name());
                serializer.startDocument(null, true);
                serializer.startTag(null, strings[5]);
                serializer.attribute(null, strings[6], String.valueOf(1));
                Iterator<String> packagesIterator = packages.keySet()
                        .iterator();
                while (packagesIterator.hasNext()) {
                    String packageName = packagesIterator.next();
                    serializer.startTag(null, strings[2]);
                    WardenInfo.PackageInfo packageinfo = packages.get(packageName);
                    serializer.attribute(null, "name", packageinfo.getPackageName());
                    SparseArray<WardenInfo.UidInfo> uids = packageinfo
                            .getUidsInfo();
                    int i = 0;
                    do {
                        if (i >= uids.size()) {
                            serializer.endTag(null, strings[2]);
                            break;
                        }
                        serializer.startTag(null, strings[11]);
                        WardenInfo.UidInfo uidinfo = uids.valueAt(i);
                        serializer.attribute(null, "uid",
                                String.valueOf(uidinfo.getUid()));
                        serializer.attribute(null, "mode",
                                Integer.toString(uidinfo.getMode()));
                        serializer.endTag(null, strings[11]);
                        i++;
                    } while (true);
                }
                serializer.endTag(null, strings[5]);
                serializer.endDocument();
                wardenFile.finishWrite(fstream);
            } catch (IOException e) {
                Slog.w(strings[0], strings[8] + e.toString());
                wardenFile.failWrite(fstream);
                return;
            }
        }
    }

    /**
     * Reads the warden file from disk and parses it into memory
     * 
     * @return the current packages, or null if the file is missing or invalid
     */
    Map<String, WardenInfo.PackageInfo> readPackages() {
        synchronized (wardenFile) {
            synchronized (this) {
                FileInputStream stream;
                try {
                    stream = wardenFile.openRead();
                } catch (FileNotFoundException e) {
                    Slog.w(strings[0], strings[9] + e.toString());
                    return null;
                }

                final Map<String, WardenInfo.PackageInfo> packages = new HashMap<String, WardenInfo.PackageInfo>();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(stream, StandardCharsets.UTF_8.name());

                    int type;
                    /* We don't really care what the first tag is. We just want
                     * to make sure we're at a start tag for processing further
                     * down.
                     */
                    while ((type = parser.next()) != XmlPullParser.START_TAG
                            && type != XmlPullParser.END_DOCUMENT) {
                        // empty loop
                    }

                    if (type != XmlPullParser.START_TAG) {
                        return null;
                    }

                    final int depth = parser.getDepth();

                    do {

                        type = parser.next();

                        if (type == XmlPullParser.END_DOCUMENT
                                || type == XmlPullParser.END_TAG
                                && parser.getDepth() <= depth) {
                            break;
                        }

                        if (type == XmlPullParser.END_TAG
                                || type == XmlPullParser.TEXT) {
                            continue;
                        }
                        String tagName = parser.getName();

                        if (tagName.equals(strings[5])) {
                            version = Integer.valueOf(parser.getAttributeValue(
                                    null, strings[6]));
                            if (version < 1) {
                                return null;
                            } else {
                                continue;
                            }
                        } else if (tagName.equals(strings[2])) {
                            WardenInfo.PackageInfo packageinfo = readPackageInfo(parser);
                            packages.put(packageinfo.getPackageName(),
                                    packageinfo);
                        } else {
                            Slog.w(strings[0], strings[3] + parser.getName());
                            XmlUtils.skipCurrentTag(parser);
                        }
                    } while (true);

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                return packages;
            }
        }
    }

    /**
     * Gets the PackageInfo from a PackageInfo node
     * 
     * @param parser
     *            the XML Pull Parser
     * @return the PackageInfo
     * @throws NumberFormatException
     * @throws XmlPullParserException
     * @throws IOException
     */
    private WardenInfo.PackageInfo readPackageInfo(XmlPullParser parser)
            throws NumberFormatException, XmlPullParserException, IOException {
        String name = parser.getAttributeValue(null, "name");

        final int depth = parser.getDepth();

        SparseArray<WardenInfo.UidInfo> uids = new SparseArray<WardenInfo.UidInfo>();
        do {
            final int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT
                    || type == XmlPullParser.END_TAG && parser.getDepth() <= depth) {
                break;
            }
            if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                continue;
            }
            try {
                String tagName = parser.getName();
                if (tagName.equals(strings[11])) {
                    WardenInfo.UidInfo uidinfo = readUidInfo(parser);
                    uids.put(uidinfo.getUid(), uidinfo);
                } else {
                    Slog.w(strings[0], strings[4] + parser.getName());
                    XmlUtils.skipCurrentTag(parser);
                }
            } catch (NumberFormatException e) {
                throw e;
            }
        } while (true);
        return new WardenInfo.PackageInfo(name, uids);
    }

    /**
     * Gets the UidInfo from an Uid node
     * 
     * @param parser
     *            the XML Pull Parser
     * @return the UidInfo
     * @throws NumberFormatException
     * @throws XmlPullParserException
     * @throws IOException
     */
    private WardenInfo.UidInfo readUidInfo(XmlPullParser parser)
            throws NumberFormatException, XmlPullParserException, IOException {
        int uid = Integer.parseInt(parser.getAttributeValue(null, "uid"));
        int mode = Integer.parseInt(parser.getAttributeValue(null, "mode"));
        return new WardenInfo.UidInfo(uid, mode);
    }
}
