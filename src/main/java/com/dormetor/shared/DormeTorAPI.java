package com.dormetor.shared;

import ag.e_2;

import bj.a_2;
import bj.i_2;
import bj.l_2;
import bj.o_2;
import bj.p_2;
import bj.q_2;
import bj.s_2;
import bj.t_2;

import com.dormetor.shared.data.types.bodies.LogBluetooth;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.AddGuestRes;
import com.dormetor.shared.data.types.responses.AddUserToDeviceRes;
import com.dormetor.shared.data.types.responses.CheckTokenRes;
import com.dormetor.shared.data.types.responses.ComplexResponse;
import com.dormetor.shared.data.types.responses.DeviceDetailsRes;
import com.dormetor.shared.data.types.responses.DeviceLinkStatus;
import com.dormetor.shared.data.types.responses.DeviceRes;
import com.dormetor.shared.data.types.responses.DeviceUserRes;
import com.dormetor.shared.data.types.responses.DeviceUsersV2Res;
import com.dormetor.shared.data.types.responses.GoogleHomeRes;
import com.dormetor.shared.data.types.responses.HistoryResponse;
import com.dormetor.shared.data.types.responses.IntercomCallGroupRes;
import com.dormetor.shared.data.types.responses.IntercomSingleCallGroupRes;
import com.dormetor.shared.data.types.responses.LongLatRes;
import com.dormetor.shared.data.types.responses.OneTimeTokenResponse;
import com.dormetor.shared.data.types.responses.OpenGateRes;
import com.dormetor.shared.data.types.responses.RtcStunTurnRes;
import com.dormetor.shared.data.types.responses.SharedPreferencesUpdateResponse;
import com.dormetor.shared.data.types.responses.SimpleRes;
import com.dormetor.shared.data.types.responses.TimeStampResponse;
import com.dormetor.shared.data.types.responses.UnauthorizedLogRes;
import com.dormetor.shared.data.types.responses.UpdateUserRes;
import com.dormetor.shared.data.types.responses.UserCheckUpdateRes;
import com.dormetor.shared.data.types.responses.VerifyCodeRes;
import com.dormetor.shared.data.types.responses.VerifyCodeSecondaryRes;
import com.dormetor.shared.data.types.responses.VerifyPhoneRes;

import java.util.Map;

/**
 * Paths under un/ send no token header. verify/token sends x-bt-user-token. Every other call sends
 * the session token as x-bt-token.
 */
public interface DormeTorAPI {

    /**
     * The wire value is the lower-case string given to the constructor. Callers need getName(),
     * because name() returns TYPE_SMS or TYPE_PN.
     */
    enum Verify {

        TYPE_SMS("sms"),
        TYPE_PN("pn");
        String name;

        Verify(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * No token header is sent, so uid in the query is the only identity this call carries.
     */
    @bj.f("un/ts")
    e_2<TimeStampResponse> getTimeStamp(
            @bj.t_2(value = "uid")
            String uid);

    /**
     * Only the body map is sent; no header or query value accompanies it.
     */
    @o_2("un/k11")
    e_2<OneTimeTokenResponse> requestOneTimeToken(
            @a_2
                    Map<String, Object> deviceId);

    /**
     * The one-time token goes into the path, while country code and OS travel as query values
     * beside the body map.
     */
    @o_2("un/verify/start/{id}")
    e_2<OneTimeTokenResponse> sVerifyStart(
            @s_2(value = "id")
                    String oneTimeToken,
            @bj.t_2(value = "countryCode")
                    String country,
            @bj.t_2(value = "os")
                    String osValue,
            @a_2
                    Map<String, Object> deviceId);

    /**
     * Same path shape as un/verify/start, but without the os query value.
     */
    @o_2("un/verify/code/{id}")
    e_2<VerifyCodeRes> sVerifyCode(
            @s_2(value = "id")
                    String oneTimeToken,
            @bj.t_2(value = "countryCode")
                    String country,
            @a_2
                    Map<String, Object> deviceId);

    /**
     * This is the only call that sends its token as x-bt-user-token instead of x-bt-token.
     */
    @bj.f("verify/token")
    e_2<VerifyCodeRes> sVerifyToken(
            @bj.i_2(value = "x-bt-user-token")
                    String token);

    /**
     * No token header is sent; only the path id is passed.
     */
    @bj.f("un/secondary/init/{id}")
    e_2<VerifyCodeSecondaryRes> getDeviceLinkToken(
            @s_2(value = "id")
                    String id);

    @p_2("device/{id}/ota-file")
    e_2<SimpleRes> deviceOtaUpdateStatus(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @a_2
                    Map<String, Object> body);

    @p_2("device/{id}/call-group/{callGroupId}")
    e_2<SimpleRes> deviceUpdateCallGroup(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @s_2(value = "callGroupId")
                    String callGroupId,
            @a_2
                    Map<String, Object> body);

    @o_2("device/{id}/user")
    e_2<AddUserToDeviceRes> deviceAddAuthUserForDevice(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @a_2
                    Map<String, Object> body);

    @p_2("device/{id}/user")
    e_2<UpdateUserRes> deviceUpdateUserForDevice(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @a_2
                    Map<String, Object> body);

    @bj.b_2("device/{id}/user")
    e_2<SimpleRes> deviceRemoveUserFromDevice(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "pn")
                    String pn);
    /**
     * Uses the same annotation and path as deviceRemoveUserFromDevice, adding only callGroupId. A
     * route change has to be made in both.
     */
    @bj.b_2("device/{id}/user")
    e_2<SimpleRes> deviceRemoveUserFromVpDevice(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "pn")
                    String pn,
            @bj.t_2(value = "callGroupId")
                    String callGroupId);


    @p_2("device/{id}/user/settings")
    e_2<SimpleRes> deviceUpdateUserAppSettings(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @a_2
                    Map<String, Object> body);

    @o_2("device/{id}")
    e_2<DeviceDetailsRes> deviceCreateNewDevice(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @a_2
                    Map<String, Object> body);

    @bj.b_2("device/{id}")
    e_2<SimpleRes> deviceDeleteDevice(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id);

    @o_2("secondary/init/{id}")
    e_2<SimpleRes> establishDeviceLink(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @a_2
                    Map<String, Object> body);

    @bj.f("device/{id}")
    e_2<DeviceDetailsRes> deviceGetDeviceDetails(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "opId")
                    String opId);

    @bj.f("place/{id}/add-guest")
    e_2<AddGuestRes> deviceGetAddGuest(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id);

    @bj.f("place/{id}/unauthorized-log")
    e_2<UnauthorizedLogRes> deviceGetUnauthorizedLog(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id);

    /**
     * skip and limit are primitives, so they cannot be left out. filter is a String and may be
     * null.
     */
    @bj.f("device/{id}/users-v2")
    e_2<DeviceUsersV2Res> deviceGetAuthUsersForDevice(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id, @bj.t_2(value = "skip")
            int skip, @bj.t_2(value = "limit")
            int limit,
    @bj.t_2(value = "filter")
    String filter
    );

    @bj.f("device/{id}/user")
    e_2<DeviceUserRes> deviceGetDeviceUserDetails(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "pn")
                    String pn);

    /**
     * Same skip, limit and filter query values as the users-v2 call.
     */
    @bj.f("device/{id}/call-groups")
    e_2<IntercomCallGroupRes> deviceGetCallGroups(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "skip")
            int skip,
            @bj.t_2(value = "limit")
            int limit,
            @bj.t_2(value = "filter")
            String filter);
    @bj.f("device/{id}/call-group/{callGroupId}")
    e_2<IntercomSingleCallGroupRes> deviceGetCallGroup(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @s_2(value = "callGroupId")
                    String callGroupId);

    @bj.f("devices")
    e_2<DeviceRes> deviceGetAllAuthDevices(
            @bj.i_2(value = "x-bt-token")
                    String token);

    @bj.f("device/{id}/image/{output}")
    e_2<SimpleRes> deviceGetDeviceImage(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id,
            @s_2(value = "output")
                    String output);

    /**
     * Five methods share device/{id}/open-gate and differ only in the query values they send. This
     * one sends openBy and outputNum.
     */
    @bj.f("device/{id}/open-gate")
    e_2<OpenGateRes> deviceOpenGate3G(
            @i_2(value = "x-bt-token")
            String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "openBy")
            int openBy,
            @bj.t_2(value = "outputNum")
            String output);

    /**
     * Sends the same values as deviceOpenGate3G plus rn.
     */
    @bj.f("device/{id}/open-gate")
    e_2<OpenGateRes> deviceOpenGate4G(
            @i_2(value = "x-bt-token")
            String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "openBy")
            int openBy,
            @bj.t_2(value = "outputNum")
            String output,
            @t_2(value = "rn")
                    String randomNum);

    /**
     * Sends no openBy. The latch states and disabled flags are boxed Booleans, so callers may pass
     * null for any of them.
     */
    @bj.f("device/{id}/open-gate")
    e_2<OpenGateRes> deviceLockGate3G(
            @i_2(value = "x-bt-token")
            String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "outputNum")
            String output,
            @t_2(value = "output1LatchStatus")
            Boolean latch1Status,
            @t_2(value = "output2LatchStatus")
            Boolean latch2Status,
            @t_2(value = "output1Disabled")
            Boolean isLatch1Disabled,
            @t_2(value = "output2Disabled")
            Boolean isLatch2Disabled);

    /**
     * Sends only the output 1 latch status beside outputNum.
     */
    @bj.f("device/{id}/open-gate")
    e_2<OpenGateRes> deviceLatchOutput1Gate3G(
            @i_2(value = "x-bt-token")
            String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "outputNum")
            String output,
            @bj.t_2(value = "output1LatchStatus")
            Boolean latch1Status);
    /**
     * Sends only the output2LatchStatus query value beside outputNum.
     */
    @bj.f("device/{id}/open-gate")
    e_2<OpenGateRes> deviceLatchOutput2Gate3G(
            @i_2(value = "x-bt-token")
            String token,
            @s_2(value = "id")
                    String id,
            @bj.t_2(value = "outputNum")
            String output,
            @bj.t_2(value = "output2LatchStatus")
            Boolean latch1Status);

    @bj.f("device/{id}/ota-file")
    e_2<ComplexResponse> deviceGetOtaFile(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @s_2(value = "id")
                    String id);
    /**
     * Every input besides the token is passed as a query string; nothing here parses or formats
     * the number.
     */
    @bj.f("user/format-number")
    e_2<VerifyPhoneRes> userCheckFormatNumber(
            @i_2(value = "x-bt-token")
            String token,
            @t_2(value = "countryCode")
            String countryCode,
            @t_2(value = "pn")
            String pn,
            @t_2(value = "prefix")
            String prefix,
            @t_2(value = "deviceId")
            String deviceId);

    @o_2("user/bt-logs")
    e_2<SimpleRes> userBluetoothOpenLog(
            @bj.i_2(value = "x-bt-token")
            String token,
            @a_2
                    LogBluetooth logBluetooth);

    @bj.f("user/setting")
    e_2<SimpleRes> userGetUserSetting(
            @bj.i_2(value = "x-bt-token")
                    String token);

    /**
     * opId is sent as a query value here, as it is on the device details call.
     */
    @bj.f("user/shared-pref")
    e_2<SharedPreferencesUpdateResponse> getSharedPreferences(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @bj.t_2(value = "os")
                    String os,
            @bj.t_2(value = "opId")
                    String opId);
    @bj.f("secondary/status")
    e_2<DeviceLinkStatus> getDeviceLinkStatus(
            @bj.i_2(value = "x-bt-token")
                    String token);

    @bj.f("secondary/unlink")
    e_2<SimpleRes> getDeviceUnlink(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @bj.t_2(value = "secondary")
                    String secondary);

    /**
     * placeId is sent as a query value, not as part of the path.
     */
    @bj.f("address/coordinates")
    e_2<LongLatRes> getDeviceLongLat(
            @bj.i_2(value = "x-bt-token")
            String token,
            @t_2(value = "placeId")
                    String placeId);

    @bj.b_2("user/setting")
    e_2<SimpleRes> userDeleteUserSetting(
            @bj.i_2(value = "x-bt-token")
                    String token);

    @p_2("user/setting")
    e_2<SimpleRes> userUpdateUserSetting(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @a_2
                    Map<String, Object> body);

    /**
     * The result type is Object, so no typed response model is bound for this call.
     */
    @bj.f("user/image")
    e_2<Object> userUpdateUserImage(
            @bj.i_2(value = "x-bt-token")
                    String token);
    @bj.f("user/checkupdate")
    e_2<UserCheckUpdateRes> userCheckUpdates(
            @bj.i_2(value = "x-bt-token")
                    String token,
            @bj.t_2(value = "v")
                    String v
            );
    @p_2("user")
    e_2<SimpleRes> userUpdateUserDetails(
            @bj.i_2(value = "x-bt-token")
            String token,
            @a_2
                    Map<String, Object> body);
    /**
     * user/image is also declared by userUpdateUserImage under a different annotation and without
     * a body part.
     */
    @l_2
    @p_2("user/image")
    e_2<SimpleRes> uploadImage(@i_2(value = "x-bt-token") String token, @q_2 wh.u_2.c_2 image);

    /**
     * Unlike the other body maps, this one takes String values only.
     */
    @p_2("user/info")
    e_2<SimpleRes> userUploadInfo(@i_2("x-bt-token") String token, @a_2 Map<String, String> info);

    /**
     * ts and ts_diff are Strings, so callers must format the time and the timezone offset
     * themselves.
     */
    @bj.f("user/check-token")
    e_2<CheckTokenRes> userCheckToken(@bj.i_2(value = "x-bt-token") String token, @bj.t_2(value = "ts") String time, @bj.t_2(value = "ts_diff") String timezoneOffset);

    /**
     * The body is an array of LogBody, so several entries go out in one call.
     */
    @p_2("user/log")
    e_2<SimpleRes> userLogDB(@bj.i_2(value = "x-bt-token") String token, @bj.a_2 LogBody[] body);
    /**
     * Same user/log path as userLogDB; here the device id goes out as the id query value.
     */
    @bj.f("user/log")
    e_2<HistoryResponse> userGetLog(@bj.i_2(value = "x-bt-token") String token, @bj.t_2(value = "id") String deviceId);

    @bj.f("user/get-google-home-code")
    e_2<GoogleHomeRes> getGoogleHomeCode(@bj.i_2(value = "x-bt-token") String token);

    @bj.f("user/google-home-resync")
    e_2<SimpleRes> googleHomeReSync(@bj.i_2(value = "x-bt-token") String token);

    @bj.f("user/ice")
    e_2<RtcStunTurnRes> vpGetStunTurn(@bj.i_2(value = "x-bt-token") String token);


}
