/*
 * Carries one user's profile and call settings, tagged field by field with b_2 keys, and lets it
 * pass through an Android Parcel. writeToParcel writes every field in a fixed order and the Parcel
 * constructor reads them back in that same order, with CREATOR routing the framework to that
 * constructor; the two lists must change together or every later field shifts. equals and hashCode
 * compare the same set of fields, treating userImage by content rather than by reference. The rest
 * are one-line getters and setters that store and return values unchanged.
 */
package com.dormetor.app.data.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import u8.b_2;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class User implements Parcelable {

    @b_2("id")
    private String id;

    @b_2("admin")
    private Boolean admin;

    @b_2("output1")
    private Boolean output1;

    @b_2("output2")
    private Boolean output2;

    @b_2("firstname")
    private String firstname;

    @b_2("lastname")
    private String lastname;

    @b_2("image")
    private Boolean image;

    @b_2("dialToOpen")
    private Boolean dialToOpen;

    @b_2("output1Latch")
    private Boolean output1Latch;
    @b_2("output2Latch")
    private Boolean output2Latch;

    // The byte array is stored and returned by reference; editing its contents later changes
    // equals and hashCode results.
    @b_2("userImage")
    private byte[] userImage;

    @b_2("dnd")
    private Boolean dnd;

    @b_2("hidden")
    private Boolean hidden;

    @b_2("groupManager")
    private Boolean groupManager;

    // Primitive ints default to 0 and are never null, unlike the Boolean fields, which start as
    // null.
    @b_2("callDuration")
    private int callDuration;

    @b_2("callOrder")
    private int callOrder;

    @b_2("callGroupId")
    private String callGroupId;

    @b_2("callGroupName")
    private String callGroupName;

    @b_2("groupHead")
    private Boolean groupHead;

    @b_2("secondaryDevice")
    private Boolean secondaryDevice;

    // Leaves every Boolean, String and array field null and both ints at 0 until set.
    public User() { }

    @Override
    public boolean equals( Object o )
    {
        if (this == o)
        {
            return true;
        }
        // Uses a getClass comparison, not instanceof, so a subclass instance never equals a plain
        // User.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        User user = (User) o;
        // Objects.equals treats two nulls as equal, so an unset Boolean only matches another unset
        // one, never false; Arrays.equals compares userImage byte by byte.
        return callDuration == user.callDuration
                && callOrder == user.callOrder && Objects.equals(admin, user.admin) && Objects
                .equals(id, user.id) && Objects.equals(output1, user.output1) && Objects
                .equals(output2, user.output2) && Objects.equals(firstname, user.firstname) && Objects
                .equals(lastname, user.lastname) && Objects.equals(image, user.image) && Objects
                .equals(dialToOpen, user.dialToOpen) && Objects
                .equals(output1Latch, user.output1Latch) && Objects
                .equals(output2Latch, user.output2Latch) && Arrays
                .equals(userImage, user.userImage) && Objects.equals(dnd, user.dnd) && Objects
                .equals(hidden, user.hidden) && Objects.equals(groupManager, user.groupManager) && Objects
                .equals(callGroupId, user.callGroupId) && Objects
                .equals(callGroupName, user.callGroupName) && Objects
                .equals(groupHead, user.groupHead);
    }

    // Boolean getters return the wrapper and may return null; unboxing the result straight into a
    // boolean then throws NullPointerException.
    public Boolean getAdmin()
    {
        return admin;
    }

    public int getCallDuration()
    {
        return callDuration;
    }

    public String getCallGroupId()
    {
        return callGroupId;
    }

    public String getCallGroupName()
    {
        return callGroupName;
    }

    public int getCallOrder()
    {
        return callOrder;
    }

    public Boolean getDialToOpen()
    {
        return dialToOpen;
    }

    public Boolean getDnd()
    {
        return dnd;
    }

    public String getFirstname()
    {
        return firstname;
    }

    public Boolean getGroupHead()
    {
        return groupHead;
    }

    public Boolean getGroupManager()
    {
        return groupManager;
    }

    public Boolean getHidden()
    {
        return hidden;
    }

    public String getId()
    {
        return id;
    }

    public Boolean getImage()
    {
        return image;
    }

    public String getLastname()
    {
        return lastname;
    }

    public Boolean getOutput1()
    {
        return output1;
    }

    public Boolean getOutput1Latch()
    {
        return output1Latch;
    }

    public Boolean getOutput2()
    {
        return output2;
    }

    public Boolean getOutput2Latch()
    {
        return output2Latch;
    }

    public Boolean getSecondaryDevice()
    {
        return secondaryDevice;
    }

    public byte[] getUserImage()
    {
        return userImage;
    }

    @Override
    public int hashCode() {
        // Objects.hash covers the same fields as equals apart from userImage, which is folded in
        // by content next, so equal users always hash alike.
        int result = Objects.hash(admin, id, output1, output2, firstname, lastname, image,
                dialToOpen, output1Latch, output2Latch, dnd, hidden, groupManager, callDuration,
                callOrder, callGroupId, callGroupName, groupHead
        );
        // Multiplying by 31 before adding mixes in the image hash; for example a field hash of 5
        // and an image hash of 7 give 31*5+7=162.
        result = 31 * result + Arrays.hashCode(userImage);
        return result;
    }

    public void setAdmin( Boolean admin )
    {
        this.admin = admin;
    }

    public void setCallDuration( int callDuration )
    {
        this.callDuration = callDuration;
    }

    public void setCallGroupId( String callGroupId )
    {
        this.callGroupId = callGroupId;
    }

    public void setCallGroupName( String callGroupName )
    {
        this.callGroupName = callGroupName;
    }

    public void setCallOrder( int callOrder )
    {
        this.callOrder = callOrder;
    }

    public void setDialToOpen( Boolean dialToOpen )
    {
        this.dialToOpen = dialToOpen;
    }

    public void setDnd( Boolean dnd )
    {
        this.dnd = dnd;
    }

    public void setFirstname( String firstname )
    {
        this.firstname = firstname;
    }

    public void setGroupHead( Boolean groupHead )
    {
        this.groupHead = groupHead;
    }

    public void setGroupManager( Boolean groupManager )
    {
        this.groupManager = groupManager;
    }

    public void setHidden( Boolean hidden )
    {
        this.hidden = hidden;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public void setImage( Boolean image )
    {
        this.image = image;
    }

    public void setLastname( String lastname )
    {
        this.lastname = lastname;
    }

    public void setOutput1( Boolean output1 )
    {
        this.output1 = output1;
    }

    public void setOutput1Latch( Boolean output1Latch )
    {
        this.output1Latch = output1Latch;
    }

    public void setOutput2( Boolean output2 )
    {
        this.output2 = output2;
    }

    public void setOutput2Latch( Boolean output2Latch )
    {
        this.output2Latch = output2Latch;
    }

    public void setSecondaryDevice( Boolean secondaryDevice )
    {
        this.secondaryDevice = secondaryDevice;
    }

    // Stores the caller's array without copying, so later edits by the caller show through here.
    public void setUserImage( byte[] userImage )
    {
        this.userImage = userImage;
    }

    // Android calls createFromParcel to rebuild a User from a Parcel written by writeToParcel, and
    // newArray to allocate typed arrays; the field must stay public static and named CREATOR for
    // that lookup.
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            // Returns an array of nulls of the given size.
            return new User[size];
        }
    };

    @Override
    public int describeContents()
    {
        // 0 declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Each nullable Boolean becomes one byte: 0 for null, 1 for true, 2 for false, so
        // admin=false is written as 2 and read back as false.
        dest.writeByte( (byte) (admin == null ? 0 : admin ? 1 : 2) );
        dest.writeString( this.id );
        dest.writeByte( (byte) (output1 == null ? 0 : output1 ? 1 : 2) );
        dest.writeByte( (byte) (output2 == null ? 0 : output2 ? 1 : 2) );
        dest.writeString( this.firstname );
        dest.writeString( this.lastname );
        dest.writeByte( (byte) (image == null ? 0 : image ? 1 : 2) );
        dest.writeByte( (byte) (dialToOpen == null ? 0 : dialToOpen ? 1 : 2) );
        dest.writeByte( (byte) (output1Latch == null ? 0 : output1Latch ? 1 : 2) );
        dest.writeByte( (byte) (output2Latch == null ? 0 : output2Latch ? 1 : 2) );
        // writeByteArray also records the length, letting createByteArray rebuild the same array,
        // including a null one.
        dest.writeByteArray(this.userImage);
        dest.writeByte( (byte) (dnd == null ? 0 : dnd ? 1 : 2) );
        dest.writeByte( (byte) (hidden == null ? 0 : hidden ? 1 : 2) );
        dest.writeByte( (byte) (groupManager == null ? 0 : groupManager ? 1 : 2) );
        // The ints go out as four-byte values with no null marker, since they cannot be null.
        dest.writeInt(this.callDuration);
        dest.writeInt(this.callOrder);
        dest.writeString( this.callGroupId );
        dest.writeString( this.callGroupName );
        dest.writeByte( (byte) (groupHead == null ? 0 : groupHead ? 1 : 2) );
        dest.writeByte( (byte) (secondaryDevice == null ? 0 : secondaryDevice ? 1 : 2) );
    }

    // A Parcel stores raw values without names, so each read simply takes whatever value sits next
    // at the current position.
    public User( Parcel parcel ) {
        byte admin_ = parcel.readByte();
        // Decodes the tri-state byte: 0 gives null, 1 gives true, and any other value, normally 2,
        // gives false.
        admin = admin_ == 0 ? null : admin_ == 1;
        id = parcel.readString();
        byte output1_ = parcel.readByte();
        output1 = output1_ == 0 ? null : output1_ == 1;
        byte output2_ = parcel.readByte();
        output2 = output2_ == 0 ? null : output2_ == 1;
        firstname = parcel.readString();
        lastname = parcel.readString();
        byte image_ = parcel.readByte();
        image = image_ == 0 ? null : image_ == 1;
        byte dialToOpen_ = parcel.readByte();
        dialToOpen = dialToOpen_ == 0 ? null : dialToOpen_ == 1;
        byte output1Latch_ = parcel.readByte();
        output1Latch = output1Latch_ == 0 ? null : output1Latch_ == 1;
        byte output2Latch_ = parcel.readByte();
        output2Latch = output2Latch_ == 0 ? null : output2Latch_ == 1;
        // createByteArray returns a fresh array, so the rebuilt User does not share its image
        // bytes with the original.
        userImage = parcel.createByteArray();
        byte dnd_ = parcel.readByte();
        dnd = dnd_ == 0 ? null : dnd_ == 1;
        byte hidden_ = parcel.readByte();
        hidden = hidden_ == 0 ? null : hidden_ == 1;
        byte groupManager_ = parcel.readByte();
        groupManager = groupManager_ == 0 ? null : groupManager_ == 1;
        callDuration = parcel.readInt();
        callOrder = parcel.readInt();
        callGroupId = parcel.readString();
        callGroupName = parcel.readString();
        byte groupHead_ = parcel.readByte();
        groupHead = groupHead_ == 0 ? null : groupHead_ == 1;
        byte secondaryDevice_ = parcel.readByte();
        // After this last read the parcel position sits just past this User's data.
        secondaryDevice = secondaryDevice_ == 0 ? null : secondaryDevice_ == 1;
    }

}
