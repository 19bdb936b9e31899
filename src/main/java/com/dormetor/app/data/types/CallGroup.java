/*
 * Holds one call group's name, id, display number and code as strings, with a getter and setter
 * for each. Each field carries a b_2 annotation naming its key string. Instances pass between
 * Android components as a Parcelable, and writeToParcel and the Parcel constructor must handle the
 * fields in the same order.
 */
package com.dormetor.app.data.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import u8.b_2;

public class CallGroup implements Parcelable {

    @b_2("name")
    private String name;
    @b_2("_id")
    private String _id;
    @b_2("groupDisplayNumber")
    private String groupDisplayNumber;
    @b_2("code")
    private String code;


    /**
     * Leaves all four fields null until setters or other code assign them.
     */
    public CallGroup() {
    }

    public CallGroup(String name, String _id, String groupDisplayNumber, String code) {
        this.name = name;
        this._id = _id;
        this.groupDisplayNumber = groupDisplayNumber;
        this.code = code;
    }

    /**
     * Leaves groupDisplayNumber and code null, so getCode and getGroupDisplayNumber return null
     * for groups built this way.
     */
    public CallGroup(String name, String _id) {
        this.name = name;
        this._id = _id;
    }

    /**
     * Reads the strings in the order writeToParcel writes them: name, _id, groupDisplayNumber,
     * code. Reordering either side shifts each later value into the wrong field.
     */
    public CallGroup(Parcel in) {
        name = in.readString();
        _id = in.readString();
        groupDisplayNumber = in.readString();
        code = in.readString();
    }

    public static final Parcelable.Creator<CallGroup> CREATOR = new Parcelable.Creator<CallGroup>() {
        @Override
        public CallGroup createFromParcel(Parcel in) {
            return new CallGroup(in);
        }

        @Override
        public CallGroup[] newArray(int size) {
            // Returns an array of nulls of the requested length, as Parcelable.Creator expects.
            return new CallGroup[size];
        }
    };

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

    /**
     * Compares all four fields with Objects.equals, so null matches null. The getClass test means
     * a subclass instance never equals a plain CallGroup.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallGroup callGroup = (CallGroup) o;
        return Objects.equals(code, callGroup.code) && Objects.equals(name, callGroup.name) && Objects.equals(_id, callGroup._id) && Objects.equals(groupDisplayNumber, callGroup.groupDisplayNumber);
    }

    /**
     * Hashes the same four fields that equals compares, so equal groups always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, _id, groupDisplayNumber, code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(_id);
        dest.writeString(groupDisplayNumber);
        dest.writeString(code);
    }
}
