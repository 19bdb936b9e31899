/*
 * Models one controllable device as Gson fills it from JSON, mapping each field through its
 * SerializedName key, and moves it between Android components as a Parcelable. Most settings come
 * in pairs suffixed 1 and 2, and two GeoFence objects and a coordinate list travel with them.
 * writeToParcel and the Parcel constructor walk the fields in one fixed sequence, which differs
 * from the declaration order. Every nullable Boolean is carried as a tri-state byte. No equals or
 * hashCode is declared, so two devices compare by identity only.
 */
package com.dormetor.shared.data.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Device implements Parcelable {

    /**
     * The JSON key and field name match here but differ elsewhere, as with bt_mac_address and
     * addressCoord, so renaming a field leaves the JSON format unchanged while editing an
     * annotation changes it.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("name1")
    private String name1;
    @SerializedName("name2")
    private String name2;
    @SerializedName("customName1")
    private String customName1;
    @SerializedName("customName2")
    private String customName2;
    @SerializedName("displayName")
    private String displayName;
    /**
     * A nullable Boolean, so a missing JSON value stays null rather than false, and the parcel
     * code keeps that null too.
     */
    @SerializedName("admin")
    private Boolean admin;
    @SerializedName("model")
    private String model;
    @SerializedName("output1")
    private Boolean output1;
    @SerializedName("output2")
    private Boolean output2;
    @SerializedName("relay1")
    private String relay1;
    @SerializedName("relay2")
    private String relay2;
    /**
     * Latch mode and latch status are separate Booleans per output, and each is parceled as its
     * own tri-state byte.
     */
    @SerializedName("output1LatchStatus")
    private Boolean output1LatchStatus;
    @SerializedName("output2LatchStatus")
    private Boolean output2LatchStatus;
    @SerializedName("output1Latch")
    private Boolean output1Latch;
    @SerializedName("output2Latch")
    private Boolean output2Latch;
    @SerializedName("output1Disabled")
    private Boolean output1Disabled;
    /**
     * Disabled flags may be null as well as true or false, and all three states survive parceling.
     */
    @SerializedName("output2Disabled")
    private Boolean output2Disabled;
    @SerializedName("output1Icon")
    private String output1Icon;
    @SerializedName("output1Color")
    private String output1Color;
    @SerializedName("output2Icon")
    private String output2Icon;
    @SerializedName("output2Color")
    private String output2Color;
    /**
     * A primitive, so an absent JSON value leaves 0, and the parcel carries it with writeInt with
     * no null state.
     */
    @SerializedName("gateIndex")
    private int gateIndex;
    @SerializedName("key")
    private String key;
    /**
     * Held as a String, so no date parsing happens here.
     */
    @SerializedName("validUntil")
    private String validUntil;
    @SerializedName("address")
    private String address;
    @SerializedName("notifications")
    private Boolean notifications;
    @SerializedName("callGroupId")
    private String callGroupId;
    /**
     * Also a primitive that defaults to 0; it is written right after callGroupId in the parcel.
     */
    @SerializedName("callOrder")
    private int callOrder;
    /**
     * Starts as an empty list so the Parcel constructor can read into it; Gson replaces it when
     * the addressCoord key is present.
     */
    @SerializedName("addressCoord")
    private List<Double> addressCoordination = new ArrayList<>();
    @SerializedName("googleAssistantActive")
    private Boolean googleAssistantActive;
    /**
     * Per-output strings, parceled after the googleAssistantActive byte and before groupId.
     */
    @SerializedName("output1GoogleAssistantChallenge")
    private String output1GoogleAssistantChallenge;
    @SerializedName("output2GoogleAssistantChallenge")
    private String output2GoogleAssistantChallenge;
    @SerializedName("groupId")
    private String groupId;
    /**
     * Stored under the JSON key bt_mac_address, yet parceled early, right after key.
     */
    @SerializedName("bt_mac_address")
    private String macAddress;
    @SerializedName("localOnly")
    private Boolean localOnly;
    @SerializedName("simStatus")
    private String simStatus;
    /**
     * Each geo fence is a nested Parcelable, written whole inside this device's parcel.
     */
    @SerializedName("geoFence1")
    private GeoFence geoFence1;
    @SerializedName("geoFence2")
    private GeoFence geoFence2;

    /**
     * Rebuilds a device from a Parcel by reading values in exactly the sequence writeToParcel
     * writes them. Parcel stores no field names, so adding, removing or reordering a read without
     * the matching write shifts every later value onto the wrong field.
     */
    public Device(Parcel in) {
        address = in.readString();
        byte tmpAdmin = in.readByte();
        // 0 means null, 1 means true and any other byte, 2 as written, means false; for instance
        // admin false goes out as 2 and reads back as false.
        admin = tmpAdmin == 0 ? null : tmpAdmin == 1;
        id = in.readString();
        key = in.readString();
        macAddress = in.readString();
        model = in.readString();
        name1 = in.readString();
        name2 = in.readString();
        customName1 = in.readString();
        customName2 = in.readString();
        displayName = in.readString();
        byte tmpOutput1 = in.readByte();
        output1 = tmpOutput1 == 0 ? null : tmpOutput1 == 1;
        byte tmpOutput2 = in.readByte();
        output2 = tmpOutput2 == 0 ? null : tmpOutput2 == 1;
        relay1 = in.readString();
        relay2 = in.readString();
        byte tmpOutput1LatchStatus = in.readByte();
        // Latch status values are read before latch mode values, matching the writer's sequence.
        output1LatchStatus = tmpOutput1LatchStatus == 0 ? null : tmpOutput1LatchStatus == 1;
        byte tmpOutput2LatchStatus = in.readByte();
        output2LatchStatus = tmpOutput2LatchStatus == 0 ? null : tmpOutput2LatchStatus == 1;
        byte tmpOutput1Latch = in.readByte();
        output1Latch = tmpOutput1Latch == 0 ? null : tmpOutput1Latch == 1;
        byte tmpOutput2Latch = in.readByte();
        output2Latch = tmpOutput2Latch == 0 ? null : tmpOutput2Latch == 1;
        byte tmpOutput1Disabled = in.readByte();
        output1Disabled = tmpOutput1Disabled == 0 ? null : tmpOutput1Disabled == 1;
        byte tmpOutput2Disabled = in.readByte();
        output2Disabled = tmpOutput2Disabled == 0 ? null : tmpOutput2Disabled == 1;
        output1Icon = in.readString();
        output1Color = in.readString();
        output2Icon = in.readString();
        output2Color = in.readString();
        gateIndex = in.readInt();
        validUntil = in.readString();
        byte tmpNotifications = in.readByte();
        notifications = tmpNotifications == 0 ? null : tmpNotifications == 1;
        callGroupId = in.readString();
        callOrder = in.readInt();
        byte tmpGoogleAssistantActive = in.readByte();
        googleAssistantActive = tmpGoogleAssistantActive == 0 ? null : tmpGoogleAssistantActive == 1;
        output1GoogleAssistantChallenge = in.readString();
        output2GoogleAssistantChallenge = in.readString();
        groupId = in.readString();
        byte tmpLocalOnly = in.readByte();
        // localOnly follows groupId and precedes simStatus, the last string before the nested
        // fences.
        localOnly = tmpLocalOnly == 0 ? null : tmpLocalOnly == 1;
        simStatus = in.readString();
        // The GeoFence class loader lets Parcel locate GeoFence.CREATOR; each fence is read from
        // the slot where it was written.
        geoFence1 = in.readParcelable(GeoFence.class.getClassLoader());
        geoFence2 = in.readParcelable(GeoFence.class.getClassLoader());
        // readList appends to the list, which the field initializer has already made empty before
        // this body runs, so the result holds only the parceled coordinates.
        in.readList(addressCoordination, Double.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence starts with address, not id, so a new field must be inserted at the same
        // point here and in the Parcel constructor.
        dest.writeString(address);
        // The nested ternary maps null to 0, true to 1 and false to 2, so three states fit in one
        // byte.
        dest.writeByte((byte) (admin == null ? 0 : admin ? 1 : 2));
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(macAddress);
        dest.writeString(model);
        dest.writeString(name1);
        dest.writeString(name2);
        dest.writeString(customName1);
        dest.writeString(customName2);
        dest.writeString(displayName);
        dest.writeByte((byte) (output1 == null ? 0 : output1 ? 1 : 2));
        dest.writeByte((byte) (output2 == null ? 0 : output2 ? 1 : 2));
        dest.writeString(relay1);
        dest.writeString(relay2);
        dest.writeByte((byte) (output1LatchStatus == null ? 0 : output1LatchStatus ? 1 : 2));
        dest.writeByte((byte) (output2LatchStatus == null ? 0 : output2LatchStatus ? 1 : 2));
        dest.writeByte((byte) (output1Latch == null ? 0 : output1Latch ? 1 : 2));
        dest.writeByte((byte) (output2Latch == null ? 0 : output2Latch ? 1 : 2));
        dest.writeByte((byte) (output1Disabled == null ? 0 : output1Disabled ? 1 : 2));
        dest.writeByte((byte) (output2Disabled == null ? 0 : output2Disabled ? 1 : 2));
        dest.writeString(output1Icon);
        dest.writeString(output1Color);
        dest.writeString(output2Icon);
        dest.writeString(output2Color);
        // gateIndex and callOrder go out as four-byte ints, never as tri-state bytes.
        dest.writeInt(gateIndex);
        dest.writeString(validUntil);
        // notifications sits between validUntil and callGroupId; moving it would put a byte where
        // the reader expects a string.
        dest.writeByte((byte) (notifications == null ? 0 : notifications ? 1 : 2));
        dest.writeString(callGroupId);
        dest.writeInt(callOrder);
        dest.writeByte((byte) (googleAssistantActive == null ? 0 : googleAssistantActive ? 1 : 2));
        dest.writeString(output1GoogleAssistantChallenge);
        dest.writeString(output2GoogleAssistantChallenge);
        dest.writeString(groupId);
        dest.writeByte((byte) (localOnly == null ? 0 : localOnly ? 1 : 2));
        dest.writeString(simStatus);
        // Passing flags on lets the nested GeoFence see the same write context as this device.
        dest.writeParcelable(geoFence1, flags);
        dest.writeParcelable(geoFence2, flags);
        // Written last, so the coordinate values follow every other field, and readList in the
        // constructor must stay last as well.
        dest.writeList(addressCoordination);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR; reading a Device relies on
     * it, just as Device relies on GeoFence.CREATOR.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Gson and callers that fill the device through setters can use this constructor. Every field
     * stays null, 0 or, for the coordinates, an empty list until it is set.
     */
    public Device() {
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the stored list itself, so a caller that adds or clears coordinates changes this
     * device.
     */
    public List<Double> getAddressCoordination() {
        return addressCoordination;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public String getCallGroupId() {
        return callGroupId;
    }

    public int getCallOrder() {
        return callOrder;
    }

    public String getCustomName1() {
        return customName1;
    }

    public String getCustomName2() {
        return customName2;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getGateIndex() {
        return gateIndex;
    }

    public GeoFence getGeoFence1() {
        return geoFence1;
    }

    public GeoFence getGeoFence2() {
        return geoFence2;
    }

    public Boolean getGoogleAssistantActive() {
        return googleAssistantActive;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * The identifier comes from the JSON key id and has no null check or default.
     */
    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Boolean getLocalOnly() {
        return localOnly;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModel() {
        return model;
    }

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    public Boolean getNotifications() {
        return notifications;
    }

    public Boolean getOutput1() {
        return output1;
    }

    public String getOutput1Color() {
        return output1Color;
    }

    public Boolean getOutput1Disabled() {
        return output1Disabled;
    }

    public String getOutput1GoogleAssistantChallenge() {
        return output1GoogleAssistantChallenge;
    }

    public String getOutput1Icon() {
        return output1Icon;
    }

    public Boolean getOutput1Latch() {
        return output1Latch;
    }

    public Boolean getOutput1LatchStatus() {
        return output1LatchStatus;
    }

    public Boolean getOutput2() {
        return output2;
    }

    public String getOutput2Color() {
        return output2Color;
    }

    public Boolean getOutput2Disabled() {
        return output2Disabled;
    }

    public String getOutput2GoogleAssistantChallenge() {
        return output2GoogleAssistantChallenge;
    }

    public String getOutput2Icon() {
        return output2Icon;
    }

    public Boolean getOutput2Latch() {
        return output2Latch;
    }

    public Boolean getOutput2LatchStatus() {
        return output2LatchStatus;
    }

    public String getRelay1() {
        return relay1;
    }

    public String getRelay2() {
        return relay2;
    }

    public String getSimStatus() {
        return simStatus;
    }

    public String getValidUntil() {
        return validUntil;
    }

    /**
     * Returns the same value as getGoogleAssistantActive, including null.
     */
    public Boolean isGoogleAssistantActive() {
        return googleAssistantActive;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Stores the given list by reference, replacing the empty one made at construction.
     */
    public void setAddressCoordination(List<Double> addressCoordination) {
        this.addressCoordination = addressCoordination;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public void setCallGroupId(String callGroupId) {
        this.callGroupId = callGroupId;
    }

    public void setCallOrder(int callOrder) {
        this.callOrder = callOrder;
    }

    public void setCustomName1(String customName1) {
        this.customName1 = customName1;
    }

    public void setCustomName2(String customName2) {
        this.customName2 = customName2;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGateIndex(int gateIndex) {
        this.gateIndex = gateIndex;
    }

    /**
     * Stores the fence by reference, so later edits to that GeoFence show up in this device.
     */
    public void setGeoFence1(GeoFence geoFence1) {
        this.geoFence1 = geoFence1;
    }

    public void setGeoFence2(GeoFence geoFence2) {
        this.geoFence2 = geoFence2;
    }

    public void setGoogleAssistantActive(Boolean googleAssistantActive) {
        this.googleAssistantActive = googleAssistantActive;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLocalOnly(Boolean localOnly) {
        this.localOnly = localOnly;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setNotifications(Boolean notifications) {
        this.notifications = notifications;
    }

    public void setOutput1(Boolean output1) {
        this.output1 = output1;
    }

    public void setOutput1Color(String output1Color) {
        this.output1Color = output1Color;
    }

    public void setOutput1Disabled(Boolean output1Disabled) {
        this.output1Disabled = output1Disabled;
    }

    public void setOutput1GoogleAssistantChallenge(String output1GoogleAssistantChallenge) {
        this.output1GoogleAssistantChallenge = output1GoogleAssistantChallenge;
    }

    public void setOutput1Icon(String output1Icon) {
        this.output1Icon = output1Icon;
    }

    public void setOutput1Latch(Boolean output1Latch) {
        this.output1Latch = output1Latch;
    }

    public void setOutput1LatchStatus(Boolean output1LatchStatus) {
        this.output1LatchStatus = output1LatchStatus;
    }

    public void setOutput2(Boolean output2) {
        this.output2 = output2;
    }

    public void setOutput2Color(String output2Color) {
        this.output2Color = output2Color;
    }

    public void setOutput2Disabled(Boolean output2Disabled) {
        this.output2Disabled = output2Disabled;
    }

    public void setOutput2GoogleAssistantChallenge(String output2GoogleAssistantChallenge) {
        this.output2GoogleAssistantChallenge = output2GoogleAssistantChallenge;
    }

    public void setOutput2Icon(String output2Icon) {
        this.output2Icon = output2Icon;
    }

    public void setOutput2Latch(Boolean output2Latch) {
        this.output2Latch = output2Latch;
    }

    public void setOutput2LatchStatus(Boolean output2LatchStatus) {
        this.output2LatchStatus = output2LatchStatus;
    }

    public void setRelay1(String relay1) {
        this.relay1 = relay1;
    }

    public void setRelay2(String relay2) {
        this.relay2 = relay2;
    }

    public void setSimStatus(String simStatus) {
        this.simStatus = simStatus;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }
}
