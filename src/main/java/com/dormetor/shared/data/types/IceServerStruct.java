/*
 * Gson-mapped entry of an ICE server list that keeps the url and urls JSON keys as two separate
 * strings; either one stays null when its key is absent.
 */
package com.dormetor.shared.data.types;

import com.google.gson.annotations.SerializedName;

public class IceServerStruct
{
    @SerializedName("url")
    private String url;
    @SerializedName("urls")
    private String urls;

    public IceServerStruct() {
    }

    public String getUrl() {
        return this.url;
    }

    public String getUrls() {
        return this.urls;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }
}
