package com.dormetor.app.data.types;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.yahoo.squidb.annotations.ColumnSpec;
import com.yahoo.squidb.annotations.TableModelSpec;

/**
 * The tableName must stay "bguser", the same name DormeTorUser's TABLE uses.
 */
@TableModelSpec(className = "DormeTorUser", tableName = "bguser")
public class UserSpecs {

    private String deviceId;
    private Boolean admin;
    private String userId;
    private Boolean output1;
    private Boolean output2;
    private Boolean dialToOpen;
    private String image;
    private String name;

    /**
     * "false" here corresponds to the "DEFAULT 0" column and the false defaults in DormeTorUser.
     */
    @ColumnSpec(defaultValue= "false")
    @Expose
    @SerializedName("output1Latch")
    private Boolean output1Latch;

    @ColumnSpec(defaultValue= "false")
    @Expose
    @SerializedName("output2Latch")
    private Boolean output2Latch;

}
