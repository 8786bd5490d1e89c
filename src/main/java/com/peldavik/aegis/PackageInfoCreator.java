package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Parcel creator for PackageInfo
 */
class PackageInfoCreator implements Parcelable.Creator<PacifierInfo.PackageInfo> {
    @Override
    public PacifierInfo.PackageInfo createFromParcel(Parcel in) {
        String name = in.readString();
        @SuppressWarnings("unchecked")
        SparseArray<PacifierInfo.UidInfo> uids = in.readSparseArray(SparseArray.class.getClassLoader());

        return new PacifierInfo.PackageInfo(name, uids);
    }

    @Override
    public PacifierInfo.PackageInfo[] newArray(int size) {
        return new PacifierInfo.PackageInfo[size];
    }
}
