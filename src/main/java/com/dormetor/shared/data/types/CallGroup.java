/*
 * Models a call group as Gson fills it from JSON, using the keys in the SerializedName
 * annotations, and carries it between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the fields in the same order. The one nullable Boolean is packed
 * into a single byte so that null survives the trip.
 */
package com.dormetor.shared.data.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class CallGroup implements Parcelable {
    @SerializedName("name")
    private String name;
    @SerializedName("_id")
    private String _id;
    @SerializedName("groupDisplayNumber")
    private String groupDisplayNumber;
    @SerializedName("code")
    private String code;
    /**
     * Kept out of equals and hashCode, so two groups that differ only in this flag compare equal
     * and hash alike.
     */
    @SerializedName("callGroupHidden")
    private Boolean callGroupHidden;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallGroup callGroup = (CallGroup) o;
        return Objects.equals(code, callGroup.code) && Objects.equals(name, callGroup.name) && Objects.equals(_id, callGroup._id) && Objects.equals(groupDisplayNumber, callGroup.groupDisplayNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal groups always produce equal
        // hashes.
        return Objects.hash(name, _id, groupDisplayNumber, code);
    }

    public CallGroup(Parcel in) {
        name = in.readString();
        _id = in.readString();
        groupDisplayNumber = in.readString();
        code = in.readString();
        byte tmpCallGroupHidden = in.readByte();
        // Decodes the byte written by writeToParcel: 0 gives null, 1 gives true, and any other
        // value, normally 2, gives false.
        callGroupHidden = tmpCallGroupHidden == 0 ? null : tmpCallGroupHidden == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(_id);
        dest.writeString(groupDisplayNumber);
        dest.writeString(code);
        // Encodes null as 0, true as 1 and false as 2; for example a hidden group writes 1 and
        // reads back as true.
        dest.writeByte((byte) (callGroupHidden == null ? 0 : callGroupHidden ? 1 : 2));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by the exact name CREATOR when it rebuilds a CallGroup from a
     * Parcel.
     */
    public static final Creator<CallGroup> CREATOR = new Creator<CallGroup>() {
        @Override
        public CallGroup createFromParcel(Parcel in) {
            return new CallGroup(in);
        }

        @Override
        public CallGroup[] newArray(int size) {
            return new CallGroup[size];
        }
    };

    public CallGroup(String name, String _id, String groupDisplayNumber, String code, Boolean callGroupHidden) {
        this.name = name;
        this._id = _id;
        this.groupDisplayNumber = groupDisplayNumber;
        this.code = code;
        this.callGroupHidden = callGroupHidden;
    }

    /**
     * Leaves groupDisplayNumber, code and callGroupHidden null.
     */
    public CallGroup(String name, String _id) {
        this.name = name;
        this._id = _id;
    }

    public CallGroup() {
    }

    public Boolean getCallGroupHidden() {
        return callGroupHidden;
    }

    public String getCode() {
        return code;
    }

    public String getGroupDisplayNumber() {
        return groupDisplayNumber;
    }

    public String getName() {
        return name;
    }

    public String get_id() {
        return _id;
    }

    public void setCallGroupHidden(Boolean callGroupHidden) {
        this.callGroupHidden = callGroupHidden;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setGroupDisplayNumber(String groupDisplayNumber) {
        this.groupDisplayNumber = groupDisplayNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void set_id(String _id) {
        this._id = _id;
    }


}
