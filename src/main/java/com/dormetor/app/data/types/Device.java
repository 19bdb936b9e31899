/*
 * Holds one device record as mutable fields and carries it across Android process or component
 * boundaries through the Parcelable protocol. writeToParcel flattens the fields into a Parcel in a
 * fixed sequence. The Parcel constructor, reached through CREATOR, reads them back in that same
 * sequence, so the two methods must always be edited together. Nullable Boolean fields travel as
 * one tri-state byte each, strings as Parcel strings, and the two int fields as plain ints. The
 * getters and setters only read or replace a field, with no checks or conversion.
 */
package com.dormetor.app.data.types;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import u8.b_2;

public class Device implements Parcelable {
    @b_2("address")
    private String address;
    @b_2("admin")
    private Boolean admin;
    @b_2("id")
    private String id;
    @b_2("key")
    private String key;
    /**
     * Every field carries a b_2 annotation whose string mostly matches the field name; macAddress
     * is the exception, tagged bt_mac_address.
     */
    @b_2("bt_mac_address")
    private String macAddress;
    @b_2("model")
    private String model;
    @b_2("name1")
    private String name1;
    @b_2("name2")
    private String name2;
    /**
     * The Nullable fields may hold null at any time, and callers of their getters must handle that
     * case.
     */
    @Nullable
    @b_2("customName1")
    private String customName1;
    @Nullable
    @b_2("customName2")
    private String customName2;
    @Nullable
    @b_2("displayName")
    private String displayName;
    @b_2("output1")
    private Boolean output1;
    @b_2("output2")
    private Boolean output2;
    @b_2("relay1")
    private String relay1;
    @b_2("relay2")
    private String relay2;
    @b_2("output1LatchStatus")
    private Boolean output1LatchStatus;
    @b_2("output2LatchStatus")
    private Boolean output2LatchStatus;
    @b_2("output1Latch")
    private Boolean output1Latch;
    @b_2("output2Latch")
    private Boolean output2Latch;
    @b_2("output1Disabled")
    private Boolean output1Disabled;
    @b_2("output2Disabled")
    private Boolean output2Disabled;
    @b_2("output1Icon")
    private String output1Icon;
    @Nullable
    @b_2("output1Color")
    private String output1Color;
    @Nullable
    @b_2("output2Icon")
    private String output2Icon;
    @Nullable
    @b_2("output2Color")
    private String output2Color;
    /**
     * gateIndex and callOrder are primitives, so they can never be null and are 0 until something
     * assigns them.
     */
    @b_2("gateIndex")
    private int gateIndex;
    @b_2("validUntil")
    private String validUntil;
    @b_2("notifications")
    private Boolean notifications;
    @Nullable
    @b_2("callGroupId")
    private String callGroupId;
    @b_2("callOrder")
    private int callOrder;
    @b_2("googleAssistantActive")
    private Boolean googleAssistantActive;
    @Nullable
    @b_2("output1GoogleAssistantChallenge")
    private String output1GoogleAssistantChallenge;
    @Nullable
    @b_2("output2GoogleAssistantChallenge")
    private String output2GoogleAssistantChallenge;
    /**
     * Leaves every reference field null and both int fields 0; parcelling such an instance writes
     * a 0 byte for every Boolean, which reads back as null.
     */
    public Device() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or swapping a
     * read without the matching write shifts every later value into the wrong field.
     */
    public Device(Parcel in) {
        address = in.readString();
        // Decodes the tri-state byte: 0 gives null, 1 gives true, and any other value gives false.
        // Example: a false admin is written as 2, and 2 == 1 is false, so admin becomes
        // Boolean.FALSE.
        byte admin = in.readByte();
        this.admin = admin == 0 ? null : admin == 1;
        id = in.readString();
        key = in.readString();
        macAddress = in.readString();
        model = in.readString();
        name1 = in.readString();
        name2 = in.readString();
        customName1 = in.readString();
        customName2 = in.readString();
        displayName = in.readString();
        // The locals here shadow the fields, which is why the assignments use this.; the decoding
        // is the same tri-state rule as for admin.
        byte output = in.readByte();
        this.output1 = output == 0 ? null : output == 1;
        byte output2 = in.readByte();
        this.output2 = output2 == 0 ? null : output2 == 1;
        relay1 = in.readString();
        relay2 = in.readString();
        byte output1LatchStatus = in.readByte();
        this.output1LatchStatus = output1LatchStatus == 0 ? null : output1LatchStatus == 1;
        byte output2LatchStatus = in.readByte();
        this.output2LatchStatus = output2LatchStatus == 0 ? null : output2LatchStatus == 1;
        byte output1Latch = in.readByte();
        this.output1Latch = output1Latch == 0 ? null : output1Latch == 1;
        byte output2Latch = in.readByte();
        this.output2Latch = output2Latch == 0 ? null : output2Latch == 1;
        byte output1Disabled = in.readByte();
        this.output1Disabled = output1Disabled == 0 ? null : output1Disabled == 1;
        byte output2Disabled = in.readByte();
        this.output2Disabled = output2Disabled == 0 ? null : output2Disabled == 1;
        output1Icon = in.readString();
        output1Color = in.readString();
        output2Icon = in.readString();
        output2Color = in.readString();
        // Ints carry no null marker, so gateIndex is read directly with readInt.
        gateIndex = in.readInt();
        validUntil = in.readString();
        byte notifications = in.readByte();
        this.notifications = notifications == 0 ? null : notifications == 1;
        callGroupId = in.readString();
        // callOrder sits between the callGroupId string and the googleAssistantActive byte,
        // matching its place in writeToParcel.
        callOrder = in.readInt();
        byte googleAssistantActive = in.readByte();
        this.googleAssistantActive = googleAssistantActive == 0 ? null : googleAssistantActive == 1;
        output1GoogleAssistantChallenge = in.readString();
        output2GoogleAssistantChallenge = in.readString();
    }

    /**
     * Returning 0 tells Android the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here must stay in step with the read at the same position in the Parcel
        // constructor.
        dest.writeString(address);
        // Encodes a nullable Boolean as one byte: null becomes 0, true becomes 1, false becomes 2.
        // Example: admin set to false yields (byte) 2, and admin left null yields 0.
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
        // Written as a raw int, so an unset gateIndex goes out as 0 and cannot be told apart from
        // an explicit 0.
        dest.writeInt(gateIndex);
        dest.writeString(validUntil);
        dest.writeByte((byte) (notifications == null ? 0 : notifications ? 1 : 2));
        dest.writeString(callGroupId);
        dest.writeInt(callOrder);
        // Same tri-state encoding as admin, so a null googleAssistantActive comes back as null
        // rather than false.
        dest.writeByte((byte) (googleAssistantActive == null ? 0 : googleAssistantActive ? 1 : 2));
        dest.writeString(output1GoogleAssistantChallenge);
        dest.writeString(output2GoogleAssistantChallenge);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild Device instances from a
     * Parcel; createFromParcel delegates to the Parcel constructor, and newArray returns an array
     * whose slots are all null.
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

    public String getAddress() {
        return address;
    }

    /**
     * May return null when admin was never set or came from a 0 byte; assigning the result to a
     * primitive boolean then throws NullPointerException.
     */
    public Boolean getAdmin() {
        return admin;
    }

    @Nullable
    public String getCallGroupId() {
        return callGroupId;
    }

    /**
     * Returns 0 when callOrder was never assigned.
     */
    public int getCallOrder() {
        return callOrder;
    }

    @Nullable
    public String getCustomName1() {
        return customName1;
    }

    @Nullable
    public String getCustomName2() {
        return customName2;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    public int getGateIndex() {
        return gateIndex;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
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

    @Nullable
    public String getOutput1Color() {
        return output1Color;
    }

    public Boolean getOutput1Disabled() {
        return output1Disabled;
    }

    @Nullable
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

    @Nullable
    public String getOutput2Color() {
        return output2Color;
    }

    public Boolean getOutput2Disabled() {
        return output2Disabled;
    }

    @Nullable
    public String getOutput2GoogleAssistantChallenge() {
        return output2GoogleAssistantChallenge;
    }

    @Nullable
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

    public String getValidUntil() {
        return validUntil;
    }

    /**
     * Returns a boxed Boolean despite the is- prefix, so the result may be null and needs the same
     * care as getAdmin.
     */
    public Boolean isGoogleAssistantActive() {
        return googleAssistantActive;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    /**
     * Accepts null, which matches the Nullable annotation on the field and its getter.
     */
    public void setCallGroupId(String callGroupId) {
        this.callGroupId = callGroupId;
    }

    public void setCallOrder(int callOrder) {
        this.callOrder = callOrder;
    }

    public void setCustomName1(@Nullable String customName1) {
        this.customName1 = customName1;
    }

    public void setCustomName2(@Nullable String customName2) {
        this.customName2 = customName2;
    }

    public void setDisplayName(@Nullable String displayName) {
        this.displayName = displayName;
    }

    /**
     * Stores the value as given, with no range check against anything.
     */
    public void setGateIndex(int gateIndex) {
        this.gateIndex = gateIndex;
    }

    public void setGoogleAssistantActive(Boolean googleAssistantActive) {
        this.googleAssistantActive = googleAssistantActive;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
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

    /**
     * Passing null here makes output1 go through the parcel as the 0 byte and come back as null.
     */
    public void setOutput1(Boolean output1) {
        this.output1 = output1;
    }

    public void setOutput1Color(@Nullable  String output1Color) {
        this.output1Color = output1Color;
    }

    public void setOutput1Disabled(Boolean output1Disabled) {
        this.output1Disabled = output1Disabled;
    }

    public void setOutput1GoogleAssistantChallenge(@Nullable String output1GoogleAssistantChallenge) {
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

    public void setOutput2Color(@Nullable String output2Color) {
        this.output2Color = output2Color;
    }

    public void setOutput2Disabled(Boolean output2Disabled) {
        this.output2Disabled = output2Disabled;
    }

    public void setOutput2GoogleAssistantChallenge(@Nullable String output2GoogleAssistantChallenge) {
        this.output2GoogleAssistantChallenge = output2GoogleAssistantChallenge;
    }

    public void setOutput2Icon(@Nullable String output2Icon) {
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

    /**
     * Stored as the raw string with no parsing or format check.
     */
    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }
}
