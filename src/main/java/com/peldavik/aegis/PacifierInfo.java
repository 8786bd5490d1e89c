/*
 * Keeps, for each user, a map from package name to parcelable records nested as PackageInfo, then
 * UidInfo per uid, then Action per action name, each uid and action carrying an int mode. One
 * cache object holds these maps, loading a user's map from PacifierUtils.loadInfo on first access
 * and writing the whole map back through PacifierUtils.saveInfo after each change. addActionInfo
 * walks the nesting from the top and creates missing package, uid and action levels in
 * MODE_ALLOWED. The public cache methods are synchronized on the cache instance.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class PacifierInfo {
    /**
     * Set by PacifierInfoCache.getInstance on its first call and returned by every later call.
     */
    private static PacifierInfoCache cache = null;
    private static PacifierUtils utils = PacifierUtils.getInstance();

    /**
     * Raised by addActionInfo only when WardenInfo.UidInfo.flag is nonzero.
     */
    public static int changeCount = 0;

    public static class Action implements Parcelable {
        private String name;
        private int mode;

        public Action(String name, int mode) {
            this.name = name;
            this.mode = mode;
        }

        public String getName() {
            return name;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode){
            this.mode = mode;
        }

        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int pos) {
            // The write order, name then mode, must match the order in which the Parcel
            // constructor reads the fields back.
            out.writeString(name);
            out.writeInt(mode);
        }

        public static final Parcelable.Creator<Action> CREATOR
                = new Parcelable.Creator<Action>() {
            public Action createFromParcel(Parcel in) {
                return new Action(in);
            }

            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        private Action(Parcel in) {
            name = in.readString();
            mode = in.readInt();
        }
    }
    public static class UidInfo implements Parcelable {
        private int uid;
        private int mode;
        private Map<String, Action> actions;

        public UidInfo(int uid, int mode, Map<String, Action> actions) {
            this.uid = uid;
            this.mode = mode;
            this.actions = actions;
        }

        public int getUid() {
            return uid;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public Map<String, Action> getActions() {
            return actions;
        }

        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int pos) {
            out.writeInt(uid);
            out.writeInt(mode);
            // Each Action value is written as a Parcelable, so reading the map back needs the
            // Action class loader.
            out.writeMap(actions);
        }

        public static final Parcelable.Creator<UidInfo> CREATOR
                = new Parcelable.Creator<UidInfo>() {
            public UidInfo createFromParcel(Parcel in) {
                return new UidInfo(in);
            }

            public UidInfo[] newArray(int size) {
                return new UidInfo[size];
            }
        };

        private UidInfo(Parcel in) {
            uid = in.readInt();
            mode = in.readInt();
            // readMap fills a map that already exists, so an empty one is created before the call.
            actions = new HashMap<String, Action>();
            in.readMap(actions, Action.class.getClassLoader());
        }
    }
    public static class PackageInfo implements Parcelable {
        private String packageName;
        private SparseArray<UidInfo> uidsInfo;

        public PackageInfo(String packageName, SparseArray<UidInfo> uidsInfo) {
            this.packageName = packageName;
            this.uidsInfo = uidsInfo;
        }

        public String getPackageName() {
            return packageName;
        }

        public SparseArray<UidInfo> getUidsInfo() {
            return uidsInfo;
        }

        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int pos) {
            out.writeString(packageName);
            // The UidInfo entries are written as Parcelables and rebuilt with the UidInfo class
            // loader in the Parcel constructor.
            out.writeSparseArray(uidsInfo);
        }

        public static final Parcelable.Creator<PackageInfo> CREATOR
                = new Parcelable.Creator<PackageInfo>() {
            public PackageInfo createFromParcel(Parcel in) {
                return new PackageInfo(in);
            }

            public PackageInfo[] newArray(int size) {
                return new PackageInfo[size];
            }
        };

        private PackageInfo(Parcel in) {
            packageName = in.readString();
            uidsInfo = in.readSparseArray(UidInfo.class.getClassLoader());
        }
    }
    public static class PacifierInfoCache {
        /**
         * Keyed by user id; a user has no entry until getPacifierInfo loads one.
         */
        private final SparseArray<Map<String, PackageInfo>> packagesByUser =
                new SparseArray<Map<String, PackageInfo>>();

        public static PacifierInfoCache getInstance() {
            if (cache == null) {
                cache = new PacifierInfoCache();
            }

            return cache;
        }

        /**
         * loadInfo takes no user id, so each user's first map is built from the same stored file.
         * If loadInfo returns null, null is stored, and the next call for that user reads the file
         * again.
         */
        public synchronized Map<String, PackageInfo> getPacifierInfo(int userId) {
            Map<String, PackageInfo> packageInfoMap = packagesByUser.get(userId);
            if (packageInfoMap == null) {
                packageInfoMap = utils.loadInfo();
                packagesByUser.put(userId, packageInfoMap);
            }
            return packageInfoMap;
        }

        /**
         * With a null uidInfo and a zero flag a new map is started; otherwise the uid's own map is
         * changed in place. The action is stored under its own name and replaces any earlier
         * action with that name.
         */
        private Map<String, Action> putAction(
                UidInfo uidInfo, String name, Action action) {
            int flag = WardenInfo.UidInfo.flag;
            Map<String, Action> actions;
            if (uidInfo == null) {
                actions = new HashMap<>();
                if (flag != 0) {
                    actions = uidInfo.getActions();
                }
            } else  {
                actions = uidInfo.getActions();
            }
            actions.put(action.getName(), action);

            return actions;
        }

        /**
         * Called with a null array from ensureUidsInfo, and then returns a new MODE_ALLOWED
         * UidInfo that holds only the given action.
         */
        private UidInfo ensureUidInfo(
                SparseArray<UidInfo> uidsInfo, String name, int uid, Action action) {
            int flag = WardenInfo.UidInfo.flag;
            UidInfo uidInfo;
            if (uidsInfo == null) {
                uidInfo = new UidInfo(uid, PacifierUtils.MODE_ALLOWED, putAction(null, name, action));
                if (flag == 0) {
                    return uidInfo;
                }
            }
            uidInfo = uidsInfo.get(uid);
            return uidInfo;
        }

        /**
         * Any entry already stored for the uid in the package's array is replaced by a new UidInfo
         * that holds only the action.
         */
        private SparseArray<UidInfo> ensureUidsInfo(
                PackageInfo packageInfo, String name, int uid, Action action) {
            int flag = WardenInfo.UidInfo.flag;
            SparseArray<UidInfo> uidsInfo;
            if (packageInfo == null) {
                uidsInfo = new SparseArray<UidInfo>();
                if (flag != 0) {
                    uidsInfo = packageInfo.getUidsInfo();
                }
            } else {
                uidsInfo = packageInfo.getUidsInfo();
            }
            uidsInfo.put(uid, ensureUidInfo(null, name, uid, action));
            return uidsInfo;
        }

        private PackageInfo ensurePackageInfo(
                Map<String, PackageInfo> packageInfoMap, String name, int uid, Action action) {
            int flag = WardenInfo.UidInfo.flag;
            PackageInfo packageInfo;

            // Case one: the package is unknown, so a new PackageInfo is built with a single uid.
            if (packageInfoMap == null ||
                    (packageInfoMap.get(name) == null)) {
                packageInfo = new PackageInfo(name, ensureUidsInfo(null, name, uid, action));
                if (flag == 0) {
                    return packageInfo;
                }
            }
            // Case two: the package exists but the uid does not. The existing array gains the uid
            // in place, and a new PackageInfo wraps that same array.
            if ((packageInfoMap.get(name).getUidsInfo().get(uid)) == null) {
                packageInfo = new PackageInfo(name, ensureUidsInfo(packageInfoMap.get(name), name, uid, action));
                if (flag == 0) {
                    return packageInfo;
                }
            }
            // Case three: the uid exists without this action, so the action is added to the uid's
            // map in place.
            if ((packageInfoMap.get(name).getUidsInfo().get(uid)).getActions().get(action.getName()) == null) {
                packageInfo = packageInfoMap.get(name);
                packageInfo.getUidsInfo().get(uid).getActions().put(action.getName(), action);
                if (flag == 0) {
                    return packageInfo;
                }
            }

            // Case four: the action already exists and keeps its stored mode. For example,
            // re-adding an action stored in MODE_ERRORED leaves it in MODE_ERRORED.
            return packageInfoMap.get(name);
        }

        public synchronized void addActionInfo(int userId, String packageName, int uid, String actionName) {
            Action action = new Action(actionName,PacifierUtils.MODE_ALLOWED);
            Map<String, PackageInfo> packageInfoMap = getPacifierInfo(userId);
            // getPacifierInfo returns null when no stored data could be loaded, so the user starts
            // from an empty map.
            if (packageInfoMap == null) {
                packageInfoMap = new HashMap<>();
            }
            // An empty map is looked up as if there were none
            Map<String, PackageInfo> existingInfoMap = packageInfoMap.isEmpty() ? null : packageInfoMap;
            // In cases three and four this puts back the same PackageInfo object; in cases one and
            // two it replaces the entry.
            packageInfoMap.put(packageName, ensurePackageInfo(
                    existingInfoMap, packageName, uid, action));
            // Needed when the map was newly created above, because otherwise the cache would still
            // hold null for this user.
            packagesByUser.put(userId, packageInfoMap);
            utils.saveInfo(packagesByUser.get(userId));
            if(WardenInfo.UidInfo.flag != 0){
                changeCount ++;
            }
        }
        /**
         * Only the uid-level mode changes, and the modes of the uid's actions stay as they are.
         * The user must already be loaded and must hold the package and uid, because the chained
         * lookups have no null checks.
         */
        public synchronized void updateModeFromUid(int userId, String packageName, int uid, int mode){
            packagesByUser.get(userId).get(packageName).getUidsInfo().get(uid).setMode(mode);
            utils.saveInfo(packagesByUser.get(userId));
        }
        /**
         * Drops the package when its last uid is removed. If the user or package is missing, the
         * NullPointerException is caught and nothing is saved.
         */
        public synchronized void removePackageInfoFromUid(int userId, String packageName, int uid) {
            try {
                packagesByUser.get(userId).get(packageName).getUidsInfo().remove(uid);
                if (packagesByUser.get(userId).get(packageName).getUidsInfo().size() == 0) {
                    packagesByUser.get(userId).remove(packageName);
                }
                utils.saveInfo(packagesByUser.get(userId));
            } catch (NullPointerException e) {
                // Nothing stored for this user or package
            }
        }
    }
}
