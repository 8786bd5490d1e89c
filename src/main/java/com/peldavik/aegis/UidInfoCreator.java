package com.peldavik.aegis;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Parcel creator for UidInfo
 */
class UidInfoCreator implements Parcelable.Creator<PacifierInfo.UidInfo> {
    @Override
    public PacifierInfo.UidInfo createFromParcel(Parcel in) {
        int uid = in.readInt();
        int mode = in.readInt();
        @SuppressWarnings("unchecked")
        HashMap<String, String> options = in.readHashMap(HashMap.class.getClassLoader());
        return new PacifierInfo.UidInfo(uid, mode, options);
    }

    @Override
    public PacifierInfo.UidInfo[] newArray(int size) {
        return new PacifierInfo.UidInfo[size];
    }
}
