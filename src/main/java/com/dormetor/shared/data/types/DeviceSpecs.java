/*
 * Holds the device settings found in Device as plain fields, without JSON names or Parcel support.
 * It adds widget ids, last-open strings, and in-range and auto-open flags that Device does not
 * have.
 */
package com.dormetor.shared.data.types;

import java.util.List;

public class DeviceSpecs {

    private String deviceId;

    private String name1, name2, customName1, customName2, displayName, model;
    /**
     * These primitive booleans default to false, unlike the nullable Boolean flags of Device and
     * of the later field group here.
     */
    private boolean output1LatchStatus, output2LatchStatus, output1Latch, output2Latch, isInRange, output1Disabled, output2Disabled, autoOpen;
    private String output1Icon, output1Color, output2Icon, output2Color, relay1, relay2;
    private int widgetId, widgetId2;
    private String lastOpen, lastOpen2, callGroupId;
    private int gateIndex, callOrder;

    private Boolean output1, output2, googleAssistantActive, admin, localOnly, notifications;
    private String output1GoogleAssistantChallenge, output2GoogleAssistantChallenge;
    private String key, validUntil, address, simStatus;
    private String macAddress;
    private String groupId;
    private GeoFence geoFence1, geoFence2;
    private List<Double> addressCoordination;

}
