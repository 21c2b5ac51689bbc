/*
 * A country that the Wi-Fi can be set to: its display name and its two-letter code, passed to
 * clients through IFusionService.
 */
package com.symbol.fusionservice;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable {

    private final String mName;
    private final String mCode;

    public Country(String name, String code) {
        mName = name;
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mCode);
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        public Country createFromParcel(Parcel in) {
            return new Country(in.readString(), in.readString());
        }

        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
