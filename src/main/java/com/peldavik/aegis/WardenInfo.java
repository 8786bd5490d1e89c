/*
 * Keeps a per-user, lazily loaded cache that maps package names to PackageInfo records, each
 * holding a SparseArray of UidInfo entries that pair a uid with a mode. getWardenInfo loads a
 * user's map through wardenUtils.readPackages on first use, and each mutating method edits that
 * cached map before saving the whole map with wardenUtils.writePackages. The cache's public
 * methods are synchronized on the single instance returned by getInstance. The shared static
 * UidInfo.flag decides whether the lookup helpers take their early returns, and addPackageInfo
 * increments it while PacifierInfo.changeCount is non-zero.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class WardenInfo {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static WardenInfoCache wardenInfoCache;

    private static WardenUtils wardenUtils = WardenUtils.getInstance();

    public static class WardenInfoCache {
        private final SparseArray<Map<String, WardenInfo.PackageInfo>> packagesByUser;

        public WardenInfoCache() {
            this.packagesByUser = new SparseArray<>();
        }

        public static WardenInfoCache getInstance() {
            if (wardenInfoCache == null) {
                wardenInfoCache = new WardenInfoCache();
            }
            return wardenInfoCache;
        }

        /**
         * readPackages takes no user id, so every user's first load starts from whatever it
         * returns; later calls return that same map object, so callers' edits change the cache
         * directly.
         */
        public synchronized Map<String, PackageInfo> getWardenInfo(int userId) {
            Map<String, PackageInfo> packages = packagesByUser.get(userId);
            if (packages == null) {
                packages = WardenInfo.wardenUtils.readPackages();
                packagesByUser.put(userId, packages);
            }
            return packages;
        }


        /**
         * With flag at zero, a null array yields a fresh MODE_ERRORED entry for uid; otherwise the
         * uid is looked up in the given array.
         */
        private UidInfo findUidInfo(SparseArray<UidInfo> uidsInfo, int uid) {
            int flag = UidInfo.flag;
            UidInfo uidInfo = null;
            if (uidsInfo == null) {
                uidInfo = new WardenInfo.UidInfo(uid, WardenUtils.MODE_ERRORED);
                // A non-zero flag skips the early return
                if (flag == 0) {
                    return uidInfo;
                }
            }
            uidInfo = uidsInfo.get(uid);
            return uidInfo;
        }

        /**
         * Called with flag at zero, a null packageInfo gets a new array, while an existing one has
         * its own array reused; either way uid is set to a new MODE_ERRORED entry, replacing any
         * earlier entry for that uid.
         */
        private SparseArray<UidInfo> getOrCreateUidsInfo(PackageInfo packageInfo, String packageName, int uid) {
            int flag = UidInfo.flag;
            SparseArray<UidInfo> uidsInfo;
            if (packageInfo == null) {
                uidsInfo = new SparseArray<>();
                if (flag != 0) {
                    uidsInfo = packageInfo.getUidsInfo();
                }
            } else {
                uidsInfo = packageInfo.getUidsInfo();
            }
            uidsInfo.put(uid, findUidInfo(null, uid));
            return uidsInfo;
        }

        /**
         * Example with flag at zero: packages {"a": uids {1000}} and adding ("a", 1001) skips the
         * first branch, finds 1001 missing, and returns a new PackageInfo wrapping the same array,
         * now {1000, 1001}.
         */
        private PackageInfo getOrCreatePackageInfo(Map<String, PackageInfo> packages, String packageName, int uid) {
            int flag = UidInfo.flag;
            PackageInfo packageInfo;
            if (packages == null || packages.get(packageName) == null) {
                packageInfo = new PackageInfo(packageName, getOrCreateUidsInfo(null, packageName, uid));
                if (flag == 0) {
                    return packageInfo;
                }
            }
            if (packages.get(packageName).getUidsInfo().get(uid) == null) {
                packageInfo = new PackageInfo(packageName, getOrCreateUidsInfo(packages.get(packageName), packageName, uid));
                if (flag == 0) {
                    return packageInfo;
                }
            }
            return packages.get(packageName);
        }

        public synchronized void addPackageInfo(int userId, String packageName, int uid) {
            int flag = UidInfo.flag;
            Map<String, PackageInfo> packages = getWardenInfo(userId);
            if (packages == null) {
                packages = new HashMap<>();
            }
            // An empty map is passed as null so getOrCreatePackageInfo takes its package-absent
            // branch.
            packages.put(packageName, getOrCreatePackageInfo(packages.isEmpty() ? null : packages, packageName, uid));
            // Stores the map again so a HashMap created because getWardenInfo returned null is
            // kept in the cache.
            packagesByUser.put(userId, packages);
            WardenInfo.wardenUtils.writePackages(packages);
            if (PacifierInfo.changeCount != 0) {
                flag++;
                UidInfo.flag = flag;
            }
        }

        /**
         * User, package and uid must already be cached, since the chained lookups are not
         * null-checked here; the saved map is the same cached one just changed.
         */
        public synchronized void updateModeFromUid(int userId, String packageName, int uid, int mode) {
            packagesByUser.get(userId).get(packageName).getUidsInfo().get(uid).setMode(mode);
            WardenInfo.wardenUtils.writePackages(getWardenInfo(userId));
        }

        /**
         * Drops the package once its last uid is removed; a missing user or package throws
         * NullPointerException, which is caught, so nothing is written.
         */
        public synchronized void removePackageInfoFromUid(int userId, String packageName, int uid) {
            try {
                packagesByUser.get(userId).get(packageName).getUidsInfo().remove(uid);
                if (packagesByUser.get(userId).get(packageName).getUidsInfo().size() == 0) {
                    packagesByUser.get(userId).remove(packageName);
                }
                WardenInfo.wardenUtils.writePackages(packagesByUser.get(userId));
            } catch (NullPointerException e) {
            }
        }
    }

    public static class PackageInfo implements Parcelable {
        public static final Creator<PackageInfo> CREATOR = new PackageInfoCreator();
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

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The package name is written before the uid array, so reading must follow that order.
            out.writeString(packageName);
            out.writeSparseArray(uidsInfo);
        }
    }

    public static class UidInfo implements Parcelable {
        public static final Creator<UidInfo> CREATOR = new UidInfoCreator();
        /**
         * Static and shared across all instances; it starts at zero, the value that lets the cache
         * helpers return early.
         */
        public static int flag;
        private int mode;
        private int uid;

        public UidInfo(int uid, int mode) {
            this.uid = uid;
            this.mode = mode;
        }

        public int getUid() {
            return this.uid;
        }

        public int getMode() {
            return this.mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The uid is written before the mode, so reading must follow that order.
            out.writeInt(uid);
            out.writeInt(mode);
        }

    }
}
