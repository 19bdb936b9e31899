package com.dormetor.shared.data.types.responses;

import com.dormetor.shared.data.types.HistoryElement;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a "log" list of HistoryElement entries to SimpleRes; the list is null when the key is
 * absent.
 */
public class HistoryResponse extends SimpleRes {

    @SerializedName("log")
    private List<HistoryElement> log;


    public List<HistoryElement> getLog() {
        return log;
    }

    /**
     * Takes a raw ArrayList and stores that same list instance.
     */
    public void setLog(ArrayList log) {
        this.log = log;
    }

}
