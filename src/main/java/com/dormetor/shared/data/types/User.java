/*
 * Describes one user record that Gson fills from JSON and that Android can pass between components
 * as a Parcelable. The Parcel constructor and writeToParcel must handle exactly the same fields in
 * exactly the same order. Each nullable Boolean travels as one tri-state byte, and each int and
 * String is written directly. userImage is only transferred on API 33 and later. equals and
 * hashCode cover every field, and they compare the image bytes by content.
 */
package com.dormetor.shared.data.types;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Objects;

public class User implements Parcelable {

    @SerializedName("admin")
    private Boolean admin;

    @SerializedName("id")
    private String id;

    @SerializedName("output1")
    private Boolean output1;

    @SerializedName("output2")
    private Boolean output2;

    @SerializedName("firstname")
    private String firstname;

    @SerializedName("lastname")
    private String lastname;

    @SerializedName("image")
    private Boolean image;

    @SerializedName("dialToOpen")
    private Boolean dialToOpen;

    @SerializedName("output1Latch")
    private Boolean output1Latch;

    @SerializedName("output2Latch")
    private Boolean output2Latch;

    /**
     * Raw image bytes; the getter and setter share this array reference rather than copying it, so
     * changes made to the array from outside alter this User and its hash.
     */
    @SerializedName("userImage")
    private byte[] userImage;

    @SerializedName("dnd")
    private Boolean dnd;

    @SerializedName("hidden")
    private Boolean hidden;

    @SerializedName("groupManager")
    private Boolean groupManager;

    /**
     * Primitive ints default to 0 when their JSON keys are absent, unlike the Boolean fields,
     * which stay null.
     */
    @SerializedName("callDuration")
    private int callDuration;

    @SerializedName("callOrder")
    private int callOrder;

    @SerializedName("callGroupId")
    private String callGroupId;

    @SerializedName("callGroupName")
    private String callGroupName;

    @SerializedName("groupHead")
    private Boolean groupHead;

    @SerializedName("secondaryDevice")
    private Boolean secondaryDevice;

    /**
     * The JSON key is localOnly, not the field name, so renaming the field does not change the
     * wire format but changing the annotation does.
     */
    @SerializedName("localOnly")
    private Boolean userLocalOnly;

    @SerializedName("groupDisplayNumber")
    private String groupDisplayNumber;

    /**
     * Gson uses this no-arg constructor when it builds a User from JSON, so any field missing from
     * the JSON keeps its Java default.
     */
    public User()
    {
        super();
    }

    // Nullable booleans are stored as 0 = null, 1 = true, 2 = false
    public User(Parcel in) {
        // Reads must follow the order in writeToParcel byte for byte; for example, a stored 2 is
        // not 0 and not 1, so it becomes Boolean.FALSE.
        byte admin_tmp = in.readByte();
        admin = admin_tmp == 0 ? null : admin_tmp == 1;
        id = in.readString();
        byte output1_tmp = in.readByte();
        output1 = output1_tmp == 0 ? null : output1_tmp == 1;
        byte output2_tmp = in.readByte();
        output2 = output2_tmp == 0 ? null : output2_tmp == 1;
        firstname = in.readString();
        lastname = in.readString();
        byte image_tmp = in.readByte();
        image = image_tmp == 0 ? null : image_tmp == 1;
        byte dialToOpen_tmp = in.readByte();
        dialToOpen = dialToOpen_tmp == 0 ? null : dialToOpen_tmp == 1;
        byte output1Latch_tmp = in.readByte();
        output1Latch = output1Latch_tmp == 0 ? null : output1Latch_tmp == 1;
        byte output2Latch_tmp = in.readByte();
        output2Latch = output2Latch_tmp == 0 ? null : output2Latch_tmp == 1;
        // Both this read and the matching write check the same SDK condition, so on a given device
        // the blob is either written and read or skipped by both, and the fields after it stay
        // aligned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            userImage = in.readBlob();
        }
        byte dnd_tmp = in.readByte();
        dnd = dnd_tmp == 0 ? null : dnd_tmp == 1;
        byte hidden_tmp = in.readByte();
        hidden = hidden_tmp == 0 ? null : hidden_tmp == 1;
        byte groupManager_tmp = in.readByte();
        groupManager = groupManager_tmp == 0 ? null : groupManager_tmp == 1;
        // Ints are read directly with no null marker, matching writeInt in writeToParcel.
        callDuration = in.readInt();
        callOrder = in.readInt();
        callGroupId = in.readString();
        callGroupName = in.readString();
        byte groupHead_tmp = in.readByte();
        groupHead = groupHead_tmp == 0 ? null : groupHead_tmp == 1;
        byte secondaryDevice_tmp = in.readByte();
        secondaryDevice = secondaryDevice_tmp == 0 ? null : secondaryDevice_tmp == 1;
        byte userLocalOnly_tmp = in.readByte();
        userLocalOnly = userLocalOnly_tmp == 0 ? null : userLocalOnly_tmp == 1;
        groupDisplayNumber = in.readString();
    }

    /**
     * Android finds this static CREATOR to rebuild Users from a Parcel; createFromParcel delegates
     * to the Parcel constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened form carries no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        // getClass comparison means an instance of any subclass is never equal to a plain User,
        // even with identical fields.
        if (o == null || getClass() != o.getClass())
            return false;

        User user = (User) o;

        // Objects.equals treats two nulls as equal and a null versus a value as unequal;
        // Arrays.equals compares userImage by content, so two Users holding separate but identical
        // byte arrays are equal.
        if( callDuration != user.callDuration
            || callOrder != user.callOrder
            || !Objects.equals(admin, user.admin)
            || !Objects.equals(id, user.id)
            || !Objects.equals(output1, user.output1)
            || !Objects.equals(output2, user.output2)
            || !Objects.equals(firstname, user.firstname)
            || !Objects.equals(lastname, user.lastname)
            ||!Objects.equals(image, user.image)
            || !Objects.equals(dialToOpen, user.dialToOpen)
            || !Objects.equals(output1Latch, user.output1Latch)
            || !Objects.equals(output2Latch, user.output2Latch)
            || !Arrays.equals(userImage, user.userImage)
            || !Objects.equals(dnd, user.dnd)
            || !Objects.equals(hidden, user.hidden)
            || !Objects.equals(groupManager, user.groupManager)
            || !Objects.equals(callGroupId, user.callGroupId)
            || !Objects.equals(callGroupName, user.callGroupName)
            || !Objects.equals(groupHead, user.groupHead)
            || !Objects.equals(secondaryDevice, user.secondaryDevice)
            || !Objects.equals(userLocalOnly, user.userLocalOnly)
            || !Objects.equals(groupDisplayNumber, user.groupDisplayNumber)
        )
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // userImage is left out of Objects.hash because an array's own hashCode is identity-based
        // and would break the contract with equals, which compares the bytes by content.
        int result = Objects.hash(admin, id, output1, output2, firstname, lastname, image, dialToOpen, output1Latch, output2Latch, dnd, hidden, groupManager, callDuration, callOrder, callGroupId,
                callGroupName, groupHead, secondaryDevice, userLocalOnly, groupDisplayNumber);

        // Arrays.hashCode mixes in the image bytes by content and returns 0 for a null array; the
        // factor 31 combines it with the hash of the other fields.
        result = 31 * result + Arrays.hashCode(userImage);

        return result;
    }

    public Boolean getAdmin() {
        return this.admin;
    }

    public int getCallDuration() {
        return this.callDuration;
    }

    public String getCallGroupId() {
        return this.callGroupId;
    }

    public String getCallGroupName() {
        return this.callGroupName;
    }

    public int getCallOrder() { return this.callOrder; }

    public Boolean getDialToOpen() {
        return this.dialToOpen;
    }

    public Boolean getDnd() {
        return this.dnd;
    }

    public String getFirstname() {
        return this.firstname;
    }

    public String getGroupDisplayNumber() { return this.groupDisplayNumber; }

    public Boolean getGroupHead() { return this.groupHead; }

    public Boolean getGroupManager() {
        return this.groupManager;
    }

    public Boolean getHidden() { return this.hidden; }

    public String getId() {
        return this.id;
    }

    public Boolean getImage() {
        return this.image;
    }

    public String getLastname() {
        return this.lastname;
    }

    public Boolean getOutput1() {
        return this.output1;
    }

    public Boolean getOutput1Latch() {
        return this.output1Latch;
    }

    public Boolean getOutput2() {
        return this.output2;
    }

    public Boolean getOutput2Latch() {
        return this.output2Latch;
    }

    public Boolean getSecondaryDevice() {
        return this.secondaryDevice;
    }

    public byte[] getUserImage() {
        return this.userImage;
    }

    public Boolean getUserLocalOnly() {
        return this.userLocalOnly;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public void setCallDuration(int callDuration) {
        this.callDuration = callDuration;
    }

    public void setCallGroupId(String callGroupId) {
        this.callGroupId = callGroupId;
    }

    public void setCallGroupName(String callGroupName) {
        this.callGroupName = callGroupName;
    }

    public void setCallOrder(int callOrder) {
        this.callOrder = callOrder;
    }

    public void setDialToOpen(Boolean dialToOpen) {
        this.dialToOpen = dialToOpen;
    }

    public void setDnd(Boolean dnd) {
        this.dnd = dnd;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setGroupDisplayNumber(String groupDisplayNumber) {        this.groupDisplayNumber = groupDisplayNumber; }

    public void setGroupHead(Boolean groupHead) {
        this.groupHead = groupHead;
    }

    public void setGroupManager(Boolean groupManager) {
        this.groupManager = groupManager;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(Boolean image) {
        this.image = image;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setOutput1(Boolean output1) {
        this.output1 = output1;
    }

    public void setOutput1Latch(Boolean output1Latch) {
        this.output1Latch = output1Latch;
    }

    public void setOutput2(Boolean output2) {
        this.output2 = output2;
    }

    public void setOutput2Latch(Boolean output2Latch) {
        this.output2Latch = output2Latch;
    }

    public void setSecondaryDevice(Boolean secondaryDevice) {
        this.secondaryDevice = secondaryDevice;
    }

    public void setUserImage(byte[] userImage) {
        this.userImage = userImage;
    }

    public void setUserLocalOnly(Boolean userLocalOnly) {
        this.userLocalOnly = userLocalOnly;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Tri-state encoding example: null writes 0, TRUE writes 1 and FALSE writes 2. Any field
        // added or moved here must be added or moved at the same position in the Parcel
        // constructor.
        dest.writeByte((byte) (admin == null ? 0 : admin ? 1 : 2));
        dest.writeString(id);
        dest.writeByte((byte) (output1 == null ? 0 : output1 ? 1 : 2));
        dest.writeByte((byte) (output2 == null ? 0 : output2 ? 1 : 2));
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeByte((byte) (image == null ? 0 : image ? 1 : 2));
        dest.writeByte((byte) (dialToOpen == null ? 0 : dialToOpen ? 1 : 2));
        dest.writeByte((byte) (output1Latch == null ? 0 : output1Latch ? 1 : 2));
        dest.writeByte((byte) (output2Latch == null ? 0 : output2Latch ? 1 : 2));
        // On devices below API 33 nothing is written for userImage, so a User rebuilt there always
        // has a null image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            dest.writeBlob(userImage);
        }
        dest.writeByte((byte) (dnd == null ? 0 : dnd ? 1 : 2));
        dest.writeByte((byte) (hidden == null ? 0 : hidden ? 1 : 2));
        dest.writeByte((byte) (groupManager == null ? 0 : groupManager ? 1 : 2));
        // callDuration and callOrder are written directly, so a receiver always gets a value and
        // never null.
        dest.writeInt(callDuration);
        dest.writeInt(callOrder);
        dest.writeString(callGroupId);
        dest.writeString(callGroupName);
        dest.writeByte((byte) (groupHead == null ? 0 : groupHead ? 1 : 2));
        dest.writeByte((byte) (secondaryDevice == null ? 0 : secondaryDevice ? 1 : 2));
        dest.writeByte((byte) (userLocalOnly == null ? 0 : userLocalOnly ? 1 : 2));
        // groupDisplayNumber is the last item written and also the last item read by the Parcel
        // constructor; new fields belong after it in both methods.
        dest.writeString(groupDisplayNumber);
    }
}
