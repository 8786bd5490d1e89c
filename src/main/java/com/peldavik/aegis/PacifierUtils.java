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

public class PacifierUtils {
    public static final int MODE_ALLOWED = 0;
    public static final int MODE_ERRORED = 1;

    private static PacifierUtils instance = null;
    public static final String TAG;
    private int version = 0;

    private static final AtomicFile file;
    private static final String[] strings;
    static {
            // Decode the packed string table chunk by chunk, first blob then second blob
            String string = "VïPZßB¶zþ[Z\u0090Pùg®MUÆS¬5\u0006tíJ]ßX\u0016[á\u001eDÑUÿsç[F\u0090Pÿyë\u001eMÕB¬5\"@àUZßAø5ëRQÝSøa®KZÔSä5²NUÓ_ð|ëL\n\u008a\u0016\ntëY]Ãiòtú_\"@àUZßAø5ëRQÝSøa®KZÔSä5²K]Ô\u001bÿ{èQ\n\u008a\u0016\u0008`çZ\u0019ÙXðz\u0007eï]_ÑQó\u0007cëLGÙYø\u000ceï]]Ö_óg FYÜ\u0008eï]]Ö_óg";
            String[] _strings = new String[14];
            int _strings_index = 0;
            int _length = "VïPZßB¶zþ[Z\u0090Pùg®MUÆS¬5\u0006tíJ]ßX\u0016[á\u001eDÑUÿsç[F\u0090Pÿyë\u001eMÕB¬5\"@àUZßAø5ëRQÝSøa®KZÔSä5²NUÓ_ð|ëL\n\u008a\u0016\ntëY]Ãiòtú_\"@àUZßAø5ëRQÝSøa®KZÔSä5²K]Ô\u001bÿ{èQ\n\u008a\u0016\u0008`çZ\u0019ÙXðz\u0007eï]_ÑQó\u0007cëLGÙYø\u000ceï]]Ö_óg FYÜ\u0008eï]]Ö_óg".length();
            char _chunk_length = '\u0016';
            int _pos = -1;
            boolean _second_blob = false;
            while (true) {
                _pos++;
                String string2 = string.substring(_pos, _pos + _chunk_length);
                char[] _chars = string2.toCharArray();
                if (_chars.length < 2) {
                    _chars[0] = (char) (_chars[0] ^ 150);
                }
                for (int _chars_index = 0; _chars_index < _chars.length; _chars_index++) {
                    int key;
                    switch (_chars_index % 7) {
                        case 0:
                            key = 21;
                            break;
                        case 1:
                            key = 142;
                            break;
                        case 2:
                            key = 62;
                            break;
                        case 3:
                            key = 52;
                            break;
                        case 4:
                            key = 176;
                            break;
                        case 5:
                            key = 54;
                            break;
                        default:
                            key = 150;
                            break;
                    }
                    _chars[_chars_index] = (char) (_chars[_chars_index] ^ key);
                }
                _strings[_strings_index++] = new String(_chars).intern();
                if ((_pos += _chunk_length) < _length) {
                    _chunk_length = string.charAt(_pos);
                    continue;
                }
                if (_second_blob) {
                    break;
                }
                _second_blob = true;
                string = "SïWXÕR¶aá\u001eGÑ@ó5þ_WÙPÿpü\u001eRÙZó5!@àUZßAø5ëRQÝSøa®KZÔSä5²NUÓ]÷rë\u0000\u000e\u0090\u0008Eï]]Ö_óg";
                _length = "SïWXÕR¶aá\u001eGÑ@ó5þ_WÙPÿpü\u001eRÙZó5!@àUZßAø5ëRQÝSøa®KZÔSä5²NUÓ]÷rë\u0000\u000e\u0090\u0008Eï]]Ö_óg".length();
                _chunk_length = '\u001d';
                _pos = -1;
            }
            strings = _strings;
            TAG = strings[13];
            file = new AtomicFile(new File(new File(Environment.getDataDirectory(), strings[4]), strings[9]));
        }

    public static PacifierUtils getInstance() {
        if (instance == null) {
            instance = new PacifierUtils();
        }
        return instance;
    }

    void saveInfo(Map<String, PacifierInfo.PackageInfo> packageInfoMap) {
        // A set flag makes every loop run its body once before its first check
        boolean flags = WardenInfo.UidInfo.flag != 0;

        synchronized (file) {

            FileOutputStream stream;
            try {
                stream = file.startWrite();
            } catch (java.io.IOException e) {
                Slog.w(TAG, strings[0] + e.toString());
                return;
            }

            try {
                XmlSerializer xml = new FastXmlSerializer();
                xml.setOutput(stream, StandardCharsets.UTF_8.name());
                xml.startDocument(null, true);
                xml.startTag(null, strings[10]);
                xml.attribute(null, strings[8], String.valueOf(1));
                Iterator<String> iterator = packageInfoMap.keySet().iterator();
                for (boolean jumper = flags; jumper || iterator.hasNext(); jumper = false) {
                    xml.startTag(null, strings[7]);
                    PacifierInfo.PackageInfo packageInfo = packageInfoMap.get(iterator.next());
                    xml.attribute(null, "name", packageInfo.getPackageName());
                    SparseArray<PacifierInfo.UidInfo> uidsInfo = packageInfo.getUidsInfo();
                    boolean uidJumper = flags;
                    for (int i = 0; uidJumper || i < uidsInfo.size(); i++) {
                        uidJumper = false;
                        xml.startTag(null, strings[6]);
                        PacifierInfo.UidInfo uidInfo = uidsInfo.valueAt(i);
                        xml.attribute(null, "uid", String.valueOf(uidInfo.getUid()));
                        xml.attribute(null, "mode", Integer.toString(uidInfo.getMode()));
                        Map<String, PacifierInfo.Action> actions = uidInfo.getActions();
                        Iterator<String> it = actions.keySet().iterator();
                        for (boolean actionJumper = flags; actionJumper || it.hasNext(); actionJumper = false) {
                            PacifierInfo.Action action = actions.get(it.next());
                            xml.startTag(null, strings[1]);
                            xml.attribute(null, "name", action.getName());
                            xml.attribute(null, "mode", String.valueOf(action.getMode()));
                            xml.endTag(null, strings[1]);
                        }
                        xml.endTag(null, strings[6]);
                    }
                    xml.endTag(null, strings[7]);
                }
                xml.endTag(null, strings[10]);
                xml.endDocument();
                file.finishWrite(stream);
            } catch (IOException e) {
                Slog.w(TAG, strings[11] + e.toString());
                file.failWrite(stream);
            }
        }
    }

    Map<String, PacifierInfo.PackageInfo> loadInfo() {
        FileInputStream stream;
        boolean flags = WardenInfo.UidInfo.flag != 0;
        synchronized (file) {
            synchronized (this) {
                try {
                    stream = file.openRead();
                } catch (FileNotFoundException e) {
                    Slog.w(TAG, strings[2] + e.toString());
                    return null;
                }
                Map<String, PacifierInfo.PackageInfo> packageInfoMap = new HashMap<String, PacifierInfo.PackageInfo>();
                int type;
                try {
                    XmlPullParser xml = Xml.newPullParser();
                    xml.setInput(stream, StandardCharsets.UTF_8.name());

                    while ((type = xml.next()) != XmlPullParser.START_TAG
                            && type != XmlPullParser.END_DOCUMENT) {
                        ;
                    }
                    if (type != XmlPullParser.START_TAG) {
                        return null;
                    }
                    int outerDepth = xml.getDepth();
                    boolean jumper = flags;
                    while (jumper || (type = xml.next()) != XmlPullParser.END_DOCUMENT
                            && (type != XmlPullParser.END_TAG || xml.getDepth() > outerDepth)) {
                        jumper = false;
                        if (type != XmlPullParser.END_TAG
                                && (type != XmlPullParser.TEXT || flags)) {
                            if (xml.getName().equals(strings[10])) {
                                this.version = Integer.valueOf(xml.getAttributeValue(null, strings[8]));
                                if (this.version < 1) {
                                    return null;
                                }
                            } else {
                                if (xml.getName().equals(strings[7])) {
                                    PacifierInfo.PackageInfo packageInfo = readPackageInfo(xml);
                                    packageInfoMap.put(packageInfo.getPackageName(), packageInfo);
                                    if (!flags) {
                                        continue;
                                    }
                                }
                                Slog.w(TAG, strings[3] + xml.getName());
                                XmlUtils.skipCurrentTag(xml);
                            }
                        }
                    }

                    return packageInfoMap;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                return packageInfoMap;
            }
        }
    }

    private PacifierInfo.PackageInfo readPackageInfo(XmlPullParser xml) throws NumberFormatException, XmlPullParserException, IOException {
        boolean flags = WardenInfo.UidInfo.flag != 0;
        String name = xml.getAttributeValue(null, "name");
        int type;
        int outerDepth = xml.getDepth();
        SparseArray<PacifierInfo.UidInfo> uidsInfo = new SparseArray<PacifierInfo.UidInfo>();
        while ((type = xml.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || xml.getDepth() > outerDepth)) {
            try {
                if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT && !flags) {
                    continue;
                }
                if (xml.getName().equals(strings[6])) {
                    PacifierInfo.UidInfo uidInfo = readUidInfo(xml);
                    uidsInfo.put(uidInfo.getUid(), uidInfo);
                    if (!flags) {
                        continue;
                    }
                }
                Slog.w(TAG, strings[12] + xml.getName());
                XmlUtils.skipCurrentTag(xml);
            } catch (NumberFormatException ex) {
                throw ex;
            }
        }
        return new PacifierInfo.PackageInfo(name, uidsInfo);
    }

    private PacifierInfo.UidInfo readUidInfo(XmlPullParser xml) throws NumberFormatException, XmlPullParserException, IOException {
        int uid = Integer.parseInt(xml.getAttributeValue(null, "uid"));
        boolean flags = WardenInfo.UidInfo.flag != 0;
        int mode = Integer.parseInt(xml.getAttributeValue(null, "mode"));

        int type;
        int outerDepth = xml.getDepth();
        Map<String, PacifierInfo.Action> actions = new HashMap<String, PacifierInfo.Action>();
        while ((type = xml.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG
                || xml.getDepth() > outerDepth)) {
            try {
                if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT && !flags) {
                    continue;
                }
                if (xml.getName().equals(strings[1])) {
                    String actionName = xml.getAttributeValue(null, "name");
                    String actionMode = xml.getAttributeValue(null, "mode");
                    PacifierInfo.Action action = new PacifierInfo.Action(actionName, Integer.parseInt(actionMode));
                    actions.put(actionName, action);
                    if (!flags) {
                        continue;
                    }
                }
                Slog.w(TAG, strings[5] + xml.getName());
                XmlUtils.skipCurrentTag(xml);
            } catch (NumberFormatException e1) {
                throw e1;
            }
        }

        return new PacifierInfo.UidInfo(uid, mode, actions);
    }
}
