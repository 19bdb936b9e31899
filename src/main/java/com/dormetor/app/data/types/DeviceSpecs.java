/*
 * Holds the stored description of one device as private fields, each tagged with a b_2 string key,
 * mixing nullable Boolean wrappers with primitive boolean and int fields. The class has no
 * constructor, getters or setters of its own, so nothing in it reads or writes these fields; it
 * only fixes their names, types and keys.
 */
package com.dormetor.app.data.types;

import u8.b_2;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class DeviceSpecs {

    // The b_2 key here is "id", not the field name deviceId.
    @b_2("id")
    private String deviceId;

    // Boolean wrappers such as this one start as null, unlike the primitive boolean fields further
    // down, which start as false.
    @b_2("admin")
    private Boolean admin;

    @b_2("lastOpen")
    private String lastOpen;

    @b_2("lastOpen2")
    private String lastOpen2;

    @b_2("key")
    private String key;

    // The key "bt_mac_address" differs from the field name macAddress.
    @b_2("bt_mac_address")
    private String macAddress;

    @b_2("address")
    private String address;

    @b_2("name1")
    private String name1;
    @b_2("name2")
    private String name2;

    @b_2("customName1")
    private String customName1;
    @b_2("customName2")
    private String customName2;

    @b_2("displayName")
    private String displayName;

    @b_2("model")
    private String model;

    @b_2("output1")
    private Boolean output1;

    @b_2("output2")
    private Boolean output2;

    @b_2("relay1")
    private String relay1;

    @b_2("relay2")
    private String relay2;

    // Both widget ids are primitive ints, so an unset id reads as 0 rather than null.
    @b_2("widgetId")
    private int widgetId;

    @b_2("widgetId2")
    private int widgetId2;

    @b_2("notifications")
    private Boolean notifications;

    @b_2("output1Latch")
    private boolean output1Latch;
    @b_2("output2Latch")
    private boolean output2Latch;

    @b_2("output1LatchStatus")
    private boolean output1LatchStatus;
    @b_2("output2LatchStatus")
    private boolean output2LatchStatus;
    @b_2("output1Disabled")
    private boolean output1Disabled;
    @b_2("output2Disabled")
    private boolean output2Disabled;

    @b_2("googleAssistantActive")
    private Boolean googleAssistantActive;

    @b_2("output1GoogleAssistantChallenge")
    private String output1GoogleAssistantChallenge;
    @b_2("output2GoogleAssistantChallenge")
    private String output2GoogleAssistantChallenge;

    @b_2("output1Color")
    private String output1Color;
    @b_2("output2Color")
    private String output2Color;

    @b_2("output1Icon")
    private String output1Icon;
    @b_2("output2Icon")
    private String output2Icon;

    @b_2("callGroupId")
    private String callGroupId;

    // The only field in this class without a b_2 key.
    private boolean autoOpen;

    @b_2("gateIndex")
    private int gateIndex;

    @b_2("callOrder")
    private int callOrder;

    @b_2("isInRange")
    private boolean isInRange;

    @b_2("validUntil")
    private String validUntil;

}
