/*
 * Plain holder for two strings, url and urls, each tagged with a b_2 key equal to its field name,
 * with direct getters and setters.
 */
package com.dormetor.app.data.types;

import u8.b_2;

public class IceServerStruct {

    @b_2("url")
    private String url;

    @b_2("urls")
    private String urls;

    public String getUrl()
    {
        return url;
    }

    public String getUrls()
    {
        return urls;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public void setUrls( String urls )
    {
        this.urls = urls;
    }

}
