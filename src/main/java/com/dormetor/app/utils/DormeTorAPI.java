/*
 * Declares the server endpoints as one interface. Each method carries a Get, Post, Patch or Delete
 * annotation with a relative path, and returns a Call typed with the response class its reply is
 * read into. Paths under un/ take no token header, and every other method passes a token in
 * x-bt-token, except sVerifyToken, which uses x-bt-user-token. Braced path segments are filled
 * from the Path parameter with the same name, Query parameters add named values, and Body
 * parameters supply a map, an object or an array.
 */
package com.dormetor.app.utils;

import aa.Call;

import com.dormetor.app.data.types.bodies.LogBluetooth;
import com.dormetor.app.data.types.bodies.LogBody;
import com.dormetor.app.data.types.responses.AddGuestRes;
import com.dormetor.app.data.types.responses.AddUserToDeviceRes;
import com.dormetor.app.data.types.responses.CheckTokenRes;
import com.dormetor.app.data.types.responses.ComplexResponse;
import com.dormetor.app.data.types.responses.DeviceDetailsRes;
import com.dormetor.app.data.types.responses.DeviceLinkStatus;
import com.dormetor.app.data.types.responses.DeviceRes;
import com.dormetor.app.data.types.responses.DeviceUserRes;
import com.dormetor.app.data.types.responses.DeviceUsersV2Res;
import com.dormetor.app.data.types.responses.GoogleHomeRes;
import com.dormetor.app.data.types.responses.HistoryResponse;
import com.dormetor.app.data.types.responses.IntercomCallGroupRes;
import com.dormetor.app.data.types.responses.OneTimeTokenResponse;
import com.dormetor.app.data.types.responses.OpenGateRes;
import com.dormetor.app.data.types.responses.RtcStunTurnRes;
import com.dormetor.app.data.types.responses.SimpleRes;
import com.dormetor.app.data.types.responses.TimeStampResponse;
import com.dormetor.app.data.types.responses.UnauthorizedLogRes;
import com.dormetor.app.data.types.responses.UpdateUserRes;
import com.dormetor.app.data.types.responses.UserCheckUpdateRes;
import com.dormetor.app.data.types.responses.VerifyCodeRes;
import com.dormetor.app.data.types.responses.VerifyCodeSecondaryRes;
import com.dormetor.app.data.types.responses.VerifyPhoneRes;

import java.util.Map;

import mc.Body;
import mc.Delete;
import mc.Get;
import mc.Header;
import mc.Multipart;
import mc.Part;
import mc.Patch;
import mc.Path;
import mc.Post;
import mc.Query;

import nb.MultipartBody;

/**
 * Several methods share a verb and a path and differ only in the Query parameters they send, so
 * choose a method by its parameter list and not by its path alone.
 */
public interface DormeTorAPI {

    /* Unauthorize */
    @Get("un/ts")
    Call<TimeStampResponse> getTimeStamp();

    /**
     * Posts a caller-built map to un/k11 with no token header, like getTimeStamp above. The reply
     * is read into OneTimeTokenResponse, the same type that sVerifyStart returns. userUploadInfo
     * below is the first method that needs the token.
     */
    @Post("un/k11")
    Call<OneTimeTokenResponse> requestOneTimeToken(
            @mc.Body Map<String, Object> rBody);

    /* AUTHORIZE */
    @Patch("user/info")
    Call<SimpleRes> userUploadInfo(
            @Header("x-bt-token") String authKey,
            @mc.Body Map<String, String> data
    );

    /**
     * Sends only the token header. The CheckTokenRes reply adds ts to the SimpleRes fields.
     */
    @Get("user/check-token")
    Call<CheckTokenRes> userCheckToken(
            @Header("x-bt-token") String accessToken
    );

    /**
     * The four query values map by name: countryCode, pn from phone, prefix from senderId, and
     * deviceId. The reply is read into VerifyPhoneRes, which exposes pn and exists.
     */
    @Get("user/format-number")
    Call<VerifyPhoneRes> userCheckFormatNumber(
            @Header("x-bt-token") String accessToken,
            @Query("countryCode") String countryCode,
            @Query("pn") String phone,
            @Query("prefix") String senderId,
            @Query("deviceId") String deviceId
    );

    /**
     * Three methods reach user/setting: this one reads it, userUpdateUserSetting patches it with a
     * map body, and userDeleteUserSetting deletes it. All three read only SimpleRes.
     */
    @Get("user/setting")
    Call<SimpleRes> userGetUserSetting(
            @Header("x-bt-token") String accessToken);

    @Patch("user/setting")
    Call<SimpleRes> userUpdateUserSetting(
            @Header("x-bt-token") String accessToken,
            @mc.Body Map<String, Object> params
    );

    @Delete("user/setting")
    Call<SimpleRes> userDeleteUserSetting(
            @Header("x-bt-token") String accessToken
    );

    /**
     * Reads code, googleCode and googleHomeExists into GoogleHomeRes. googleHomeReSync below calls
     * a separate path and reads only SimpleRes.
     */
    @Get("user/get-google-home-code")
    Call<GoogleHomeRes> getGoogleHomeCode(
            @Header("x-bt-token") String accessToken);

    @Get("user/google-home-resync")
    Call<SimpleRes> googleHomeReSync(@Header("x-bt-token") String accessToken);

    /**
     * Marked Multipart, so the single MultipartBody.Part built by the caller is sent as a part of
     * a multipart request rather than as a Body parameter.
     */
    @Multipart
    @Patch("user/image")
    Call<SimpleRes> uploadImage(
            @Header("x-bt-token") String accessToken,
            @Part MultipartBody.Part body
    );

    /**
     * Sends versionName as the v query and reads the reply into UserCheckUpdateRes.
     */
    @Get("user/checkupdate")
    Call<UserCheckUpdateRes> userCheckUpdates(
            @Header("x-bt-token") String accessToken,
            @Query("v") String versionName // checks if app needs update
    );

    /**
     * opId is sent as a query value, not as part of the path. deviceCreateNewDevice posts to the
     * same device/{id} path and reads the same DeviceDetailsRes.
     */
    @Get("device/{id}")
    Call<DeviceDetailsRes> deviceGetDeviceDetails(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("opId") String opId
    );

    /**
     * Both braced segments must be supplied: deviceId fills {id} and output fills {output}.
     */
    @Get("device/{id}/image/{output}")
    Call<SimpleRes> deviceGetDeviceImage(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Path("output") String output
    );

    /**
     * Posts to secondary/init/{id} with the token and a map body. getDeviceLinkToken below reads
     * VerifyCodeSecondaryRes from the un/ form of the same path with no token and no body.
     */
    @Post("secondary/init/{id}")
    Call<SimpleRes> establishDeviceLink(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @mc.Body Map<String, Object> body
    );

    @Get("un/secondary/init/{id}")
    Call<VerifyCodeSecondaryRes> getDeviceLinkToken(@Path("id") String deviceId);

    /**
     * Takes only the token and reads both link slots into DeviceLinkStatus in one reply.
     */
    @Get("secondary/status")
    Call<DeviceLinkStatus> getDeviceLinkStatus(
            @Header("x-bt-token") String accessToken
    );

    /**
     * Declared with Get, and the secondary query value is its only input besides the token.
     */
    @Get("secondary/unlink")
    Call<SimpleRes> getDeviceUnlink(
            @Header("x-bt-token") String accessToken,
            @Query("secondary") String secondary);

    /**
     * Uses the same path as deviceGetDeviceDetails but posts a map body instead of an opId query.
     */
    @Post("device/{id}")
    Call<DeviceDetailsRes> deviceCreateNewDevice(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @mc.Body Map<String, Object> body
    );

    /**
     * Deletes by the path alone, with no body and no query.
     */
    @Delete("device/{id}")
    Call<SimpleRes> deviceDeleteDevice(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId
    );

    /**
     * Five methods share device/{id}/user: this patch, the post in deviceAddAuthUserForDevice, the
     * get in deviceGetDeviceUserDetails, and two deletes. Every form except the patch and the post
     * names the user by the pn query.
     */
    @Patch("device/{id}/user")
    Call<UpdateUserRes> deviceUpdateUserForDevice(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @mc.Body Map<String, Object> body
    );

    /**
     * Posts a map body and reads AddUserToDeviceRes, whose invite, image, userId and messageText
     * fields come back with the result.
     */
    @Post("device/{id}/user")
    Call<AddUserToDeviceRes> deviceAddAuthUserForDevice(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @mc.Body Map<String, Object> body
    );

    /**
     * Names the user only through the pn query, filled from phoneNumber.
     * deviceRemoveUserFromVpDevice uses the same verb and path but adds callGroupId.
     */
    @Delete("device/{id}/user")
    Call<SimpleRes> deviceRemoveUserFromDevice(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("pn") String phoneNumber
    );

    @Get("device/{id}/user")
    Call<DeviceUserRes> deviceGetDeviceUserDetails(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("pn") String phoneNumber
    );

    /**
     * Paged by skip and limit, which are primitive ints and so can never be left out as null, plus
     * a filter string. The DeviceUsersV2Res reply carries len, start and count next to the user
     * data.
     */
    @Get("device/{id}/users-v2")
    Call<DeviceUsersV2Res> deviceGetAuthUsersForDevice(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("skip") int skip,
            @Query("limit") int limit,
            @Query("filter") String filter
    );

    /**GET VERIFY**/
    @Get("verify/token")
    Call<VerifyCodeRes> sVerifyToken(
            @Header("x-bt-user-token") String userToken
    );

    /**
     * sVerifyCode and sVerifyStart put senderId in the path and countryCode in the query, and
     * neither needs a token. sVerifyStart also sends os and reads OneTimeTokenResponse, while
     * sVerifyCode reads VerifyCodeRes, the same type as sVerifyToken above.
     */
    @Post("un/verify/code/{id}")
    Call<VerifyCodeRes> sVerifyCode(
            @Path("id") String senderId,
            @Query("countryCode") String countryCode,
            @mc.Body Map<String, Object> body);

    @Post("un/verify/start/{id}")
    Call<OneTimeTokenResponse> sVerifyStart(
            @Path("id") String senderId,
            @Query("countryCode") String countryCode,
            @Query("os") String os,
            @mc.Body Map<String, Object> body);

    /**
     * Both single call-group methods address one group through the {callGroupId} path segment and
     * read OpenGateRes. The create form below is a Post with no body.
     */
    @Get("device/{id}/call-group/{callGroupId}")
    Call<OpenGateRes> deviceGetCallGroup(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Path("callGroupId") String callGroupId);

    /**
     * Needs no body, because the device and the group both travel in the path.
     */
    @Post("device/{id}/call-group/{callGroupId}")
    Call<OpenGateRes> deviceCreateCallGroup(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Path("callGroupId") String callGroupId);

    /**
     * Lists groups with the same skip, limit and filter trio as deviceGetAuthUsersForDevice, and
     * reads IntercomCallGroupRes with its paging ints and its callGroups list.
     */
    @Get("device/{id}/call-groups")
    Call<IntercomCallGroupRes> deviceGetCallGroups(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("skip") int skip,
            @Query("limit") int limit,
            @Query("filter") String filter
    );

    /**
     * Patches device/{id}/user/settings with a map body. This is a separate path from user/setting
     * and its three methods above.
     */
    @Patch("device/{id}/user/settings")
    Call<SimpleRes> deviceUpdateUserAppSettings(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @mc.Body Map<String, Object> params
    );

    /**
     * Takes only the token and reads DeviceRes.
     */
    @Get("devices")
    Call<DeviceRes> deviceGetAllAuthDevices(
            @Header("x-bt-token") String accessToken
    );

    /**
     * Reads device/{id}/ota-file into ComplexResponse. deviceOtaUpdateStatus below patches the
     * same path with a map body.
     */
    @Get("device/{id}/ota-file")
    Call<ComplexResponse> deviceGetOtaFile(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId
    );

    /**
     * The two place/{id} methods put the deviceId argument into the {id} slot of a place path.
     */
    @Get("place/{id}/add-guest")
    Call<AddGuestRes> deviceGetAddGuest(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId
    );

    /**
     * Reads UnauthorizedLogRes, whose flags read false when the reply omits them.
     */
    @Get("place/{id}/unauthorized-log")
    Call<UnauthorizedLogRes> deviceGetUnauthorizedLog(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId
    );

    /**
     * Uses the same Delete path and pn query as deviceRemoveUserFromDevice, and differs only by
     * the extra callGroupId query.
     */
    @Delete("device/{id}/user")
    Call<SimpleRes> deviceRemoveUserFromVpDevice(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("pn") String phoneNumber,
            @Query("callGroupId") String callGroupId
    );

    /**
     * Sends its status as a map body to the same path that deviceGetOtaFile reads.
     */
    @Patch("device/{id}/ota-file")
    Call<SimpleRes> deviceOtaUpdateStatus(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @mc.Body Map<String, Object> body
    );

    /**
     * Four methods Get device/{id}/open-gate and all read OpenGateRes. This one sends only
     * outputNum, and the three below add latch or disable flags. Those flags are boxed Booleans,
     * so callers may pass null.
     */
    @Get("device/{id}/open-gate")
    Call<OpenGateRes> deviceOpenGate3G(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("outputNum") String outputNum
    );

    /**
     * Adds output1LatchStatus beside outputNum.
     */
    @Get("device/{id}/open-gate")
    Call<OpenGateRes> deviceLatchOutput1Gate3G(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("outputNum") String outputNum,
            @Query("output1LatchStatus") Boolean output1LatchStatus
    );

    /**
     * Adds output2LatchStatus in place of the output1 flag and otherwise matches the method above.
     */
    @Get("device/{id}/open-gate")
    Call<OpenGateRes> deviceLatchOutput2Gate3G(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("outputNum") String outputNum,
            @Query("output2LatchStatus") Boolean output2LatchStatus
    );

    /**
     * Sends all four flags in one request: both latch states and both disabled states.
     */
    @Get("device/{id}/open-gate")
    Call<OpenGateRes> deviceLockGate3G(
            @Header("x-bt-token") String accessToken,
            @Path("id") String deviceId,
            @Query("outputNum") String outputNum,
            @Query("output1LatchStatus") Boolean output1LatchStatus,
            @Query("output2LatchStatus") Boolean output2LatchStatus,
            @Query("output1Disabled") Boolean output1Disabled,
            @Query("output2Disabled") Boolean output2Disabled
    );

    /**
     * Posts a LogBluetooth object rather than a map to user/bt-logs.
     */
    @Post("user/bt-logs")
    Call<SimpleRes> userBluetoothOpenLog(
            @Header("x-bt-token") String authKey,
            @mc.Body LogBluetooth body
    );

    /**
     * Fills the id query from senderId, and the HistoryResponse reply holds the log as a List of
     * HistoryElement.
     */
    @Get("user/log")
    Call<HistoryResponse> userGetLog(
            @Header("x-bt-token") String authKey,
            @Query("id") String senderId
    );

    /**
     * Sends an array of LogBody as the body, so several entries go out in one Patch.
     */
    @Patch("user/log")
    Call<SimpleRes> userLogDB(
            @Header("x-bt-token") String userToken,
            @mc.Body LogBody[] body);

    /**
     * Returns Call of Object, so the reply is bound to no response class and callers must inspect
     * what they get.
     */
    @Get("user/image")
    Call<Object> userUpdateUserImage(
            @Header("x-bt-token") String userToken);

    /**
     * Patches the bare user path with a map body, which is distinct from user/info and
     * user/setting.
     */
    @Patch("user")
    Call<SimpleRes> userUpdateUserDetails(
            @Header("x-bt-token") String userToken,
            @mc.Body Map<String, Object> body);

    /**
     * Reads the RtcStunTurnStruct from user/ice into RtcStunTurnRes.
     */
    @Get("user/ice")
    Call<RtcStunTurnRes> vpGetStunTurn(
            @Header("x-bt-token") String authKey
    );

    /**
     * Pairs two constants with the strings sms and pn, held in the public name field and returned
     * by getName. That field is separate from the built-in name() method, so TYPE_SMS.name() gives
     * TYPE_SMS while getName() gives sms.
     */
    enum Verify {
        TYPE_SMS("sms"), TYPE_PN("pn");

        public String name;

        Verify(String value) {
            name = value;
        }

        public String getName() {
            return name;
        }
    }
}
