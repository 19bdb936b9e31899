/*
 * Extends SimpleRes with a log list of HistoryElement entries under the key "log". The list is
 * null until it is set, and DormeTorAPI.userGetLog returns this type.
 */
package com.dormetor.app.data.types.responses;

import com.dormetor.app.data.types.HistoryElement;

import java.util.ArrayList;
import java.util.List;

import u8.FieldKey;

public class HistoryResponse extends SimpleRes {

    @FieldKey("log")
    private List<HistoryElement> log;

    public List<HistoryElement> getLog() {
        return log;
    }

    public void setLog(ArrayList log) {
        this.log = log;
    }
}
