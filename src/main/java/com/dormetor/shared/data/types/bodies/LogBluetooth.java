/*
 * Holds the Bluetooth log upload text: setLog replaces it, and appendToLog adds to its end.
 */
package com.dormetor.shared.data.types.bodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the Bluetooth log upload: one text.
 */
public class LogBluetooth {

    @SerializedName("log")
    private String log;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void appendToLog(String text) {
        // A null log takes text as it is, so no leading "null" appears.
        this.log = log == null ? text : log + text;
    }
}
