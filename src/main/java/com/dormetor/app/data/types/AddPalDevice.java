/*
 * Holds a device's serial number, code, names, color, icon, address map and QR-code flag, and
 * passes them between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must list the fields in the same order, and CREATOR uses that constructor to rebuild objects
 * from a parcel.
 */
package com.dormetor.app.data.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class AddPalDevice implements Parcelable {

    //region Declarations
    private String serialNumber;
    /**
     * String keys and values; the setter stores and the getter returns this same map reference.
     */
    private HashMap<String, String> address;
    private String name;
    private String color;
    private String icon;
    private String code;
    private String secondName;
    private boolean viaQrCode;
    //endregion

    //region Constructors
    public AddPalDevice() {
    }
    //endregion

    //region Get Methods

    public HashMap<String, String> getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getSecondName() {
        return secondName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isViaQrCode() {
        return viaQrCode;
    }
    //endregion

    //region Set Methods

    public void setAddress(HashMap<String, String> address) {
        this.address = address;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setViaQrCode(boolean viaQrCode) {
        this.viaQrCode = viaQrCode;
    }
    //endregion

    //region | Parcelable Methods |

    public static final Creator<AddPalDevice> CREATOR = new Creator<AddPalDevice>() {
        @Override
        public AddPalDevice createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads fields in the order writeToParcel
            // wrote them.
            return new AddPalDevice(in);
        }

        @Override
        public AddPalDevice[] newArray(int size) {
            return new AddPalDevice[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the parcel layout: serial number, code, name, second name, color,
        // icon, then the QR flag; adding a field means changing this method and the constructor
        // together.
        dest.writeString(serialNumber);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(secondName);
        dest.writeString(color);
        dest.writeString(icon);
        // The boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (viaQrCode ? 1 : 0));
    }

    /**
     * Reads back in writeToParcel's order; any nonzero flag byte reads as true.
     */
    public AddPalDevice(Parcel in) {
        serialNumber = in.readString();
        code = in.readString();
        name = in.readString();
        secondName = in.readString();
        color = in.readString();
        icon = in.readString();
        viaQrCode = in.readByte() != 0;
    }

    //endregion
}
