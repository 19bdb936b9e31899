package com.dormetor.shared.data.types;

import da.JsonName;

/**
 * Both url and urls hold a single String each, and either may be null.
 */
public class IceServerStruct
{
    @JsonName("url")
    private String url;
    @JsonName("urls")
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
