/*
 * Parcelable carrier for one notification's key, id, package name and small-icon bitmap, so it can
 * travel in an Intent extra from NLService to LockActivity. writeToParcel and the Parcel
 * constructor must handle the fields in the same order (string, int, string, parcelable), or the
 * receiving side reads them back shifted.
 */
package com.zaldetia.screenon.always.on.object;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class NotiObject implements Parcelable {
    private String key;
    private int id;
    private String pkgName;
    private Bitmap smallIcon;
    public NotiObject(String key, int id, String pkgName, Bitmap smallIcon) {
        this.key = key;
        this.id = id;
        this.pkgName = pkgName;
        this.smallIcon = smallIcon;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public Bitmap getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(Bitmap smallIcon) {
        this.smallIcon = smallIcon;
    }

    /**
     * Rebuilds an instance for CREATOR. The bitmap is read with Bitmap's class loader so
     * readParcelable can find its creator.
     */
    protected NotiObject(Parcel in) {
        key = in.readString();
        id = in.readInt();
        pkgName = in.readString();
        smallIcon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(id);
        dest.writeString(pkgName);
        dest.writeParcelable(smallIcon, flags);
    }

    @Override
    public int describeContents() {
        // Zero because no field carries a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires this static field to recreate instances from a Parcel.
     */
    public static final Creator<NotiObject> CREATOR = new Creator<NotiObject>() {
        @Override
        public NotiObject createFromParcel(Parcel in) {
            return new NotiObject(in);
        }

        @Override
        public NotiObject[] newArray(int size) {
            return new NotiObject[size];
        }
    };
}
