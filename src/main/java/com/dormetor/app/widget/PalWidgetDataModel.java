/*
 * Holds one gate row for the widget picker: a display name, which can be changed, and a fixed
 * device id used to bind the widget.
 */
package com.dormetor.app.widget;

public class PalWidgetDataModel {
    private String gateName;
    private String gateDeviceId;

    public PalWidgetDataModel(String gateName, String gateDeviceId) {
        this.gateName = gateName;
        this.gateDeviceId = gateDeviceId;
    }
    public String getGateDeviceId() {
        return gateDeviceId;
    }

    public String getGateName() {
        return gateName;
    }

    public void setGateName(String gateName) {
        this.gateName = gateName;
    }

}
