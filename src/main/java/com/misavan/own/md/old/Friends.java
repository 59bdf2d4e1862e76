/*
 * Carries one country entry between screens as a Parcelable: the shown code, the server code and
 * the name. They are written and read in that order, and only servercode is public.
 */
package com.misavan.own.md.old;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 国家/地区：显示的国家码、提交给服务器的代码、名称
 */
public class Friends implements Parcelable {

    private String countrycode;
    public String servercode;
    private String countryname;

    public Friends(String countrycode, String servercode, String countryname) {
        this.countrycode = countrycode;
        this.servercode = servercode;
        this.countryname = countryname;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public String getCountryname() {
        return countryname;
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the argument order in createFromParcel, because a parcel is
        // read back in the order it was written.
        dest.writeString(countrycode);
        dest.writeString(servercode);
        dest.writeString(countryname);
    }

    public static final Creator<Friends> CREATOR = new Creator<Friends>() {
        @Override
        public Friends createFromParcel(Parcel in) {
            // Java evaluates the three readString calls left to right, so they land in
            // countrycode, servercode and countryname.
            return new Friends(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Friends[] newArray(int size) {
            return new Friends[size];
        }
    };
}
