package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Holds three strings under the keys "k", "p" and "pn" beside the SimpleRes fields. Each is null
 * when its key is missing.
 */
public class OneTimeTokenResponse extends SimpleRes {
    @SerializedName("k")
    private String k;
    /**
     * The Java field is named pk but maps to the JSON key "p", which getPk and setPk expose.
     */
    @SerializedName("p")
    private String pk;
    @SerializedName("pn")
    private String pn;

    public String getK() {
        return k;
    }
    public String getPk() {
        return pk;
    }
    public String getPn() {
        return pn;
    }
    public void setK(String k) {
        this.k = k;
    }
    public void setPk(String pk) {
        this.pk = pk;
    }
    public void setPn(String pn) {
        this.pn = pn;
    }

}
