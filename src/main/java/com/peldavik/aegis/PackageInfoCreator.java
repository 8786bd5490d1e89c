/*
 * Rebuilds a WardenInfo.PackageInfo from a Parcel: a package name, then a sparse array of UidInfo
 * entries keyed by int.
 */
package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Parcel creator for PackageInfo
 */
class PackageInfoCreator implements Parcelable.Creator<WardenInfo.PackageInfo> {
    @Override
    public WardenInfo.PackageInfo createFromParcel(Parcel in) {
        // Reads must follow the parcel's write order, and the UidInfo class loader lets the
        // array's entries be unparcelled.
        String name = in.readString();
        @SuppressWarnings("unchecked")
        SparseArray<WardenInfo.UidInfo> uids = in.readSparseArray(WardenInfo.UidInfo.class.getClassLoader());

        return new WardenInfo.PackageInfo(name, uids);
    }

    @Override
    public WardenInfo.PackageInfo[] newArray(int size) {
        return new WardenInfo.PackageInfo[size];
    }
}
