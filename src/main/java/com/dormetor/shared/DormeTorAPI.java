/*
 * Declares the Retrofit service for the gate-control backend: each method maps to one HTTP
 * request, and its Observable, from the RxJava 3 adapter, sends the request when subscribed and
 * emits the parsed response. Paths have no leading slash, so Retrofit resolves them against the
 * base URL it was built with, and that base URL must end in a slash. The five calls under the un/
 * prefix send no auth header, sVerifyToken sends x-bt-user-token, and every other method sends the
 * session token in x-bt-token. Several methods share one path and differ only in their query
 * parameters.
 */
package com.dormetor.shared;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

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

import okhttp3.MultipartBody;

public interface DormeTorAPI {

    /**
     * Wire values for the verification channel; getName returns the lowercase string the backend
     * expects rather than the constant's Java name.
     */
    enum Verify {

        TYPE_SMS("sms"),
        TYPE_PN("pn");
        /**
         * Package-private and not final, so code in this package could reassign it; nothing in
         * this interface does.
         */
        String name;

        Verify(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Unauthenticated; uid goes as a query parameter, and Retrofit leaves the parameter out when
     * uid is null.
     */
    @GET("un/ts")
    Observable<TimeStampResponse> getTimeStamp(
            @Query(value = "uid")
            String uid);

    /**
     * The whole map is serialized as the JSON request body by the configured converter, not only a
     * device id as the parameter name suggests.
     */
    @POST("un/k11")
    Observable<OneTimeTokenResponse> requestOneTimeToken(
            @Body
                    Map<String, Object> deviceId);

    /**
     * The one-time token is placed in the path, percent-encoded by Retrofit, while the country and
     * OS values go as query parameters.
     */
    @POST("un/verify/start/{id}")
    Observable<OneTimeTokenResponse> sVerifyStart(
            @Path(value = "id")
                    String oneTimeToken,
            @Query(value = "countryCode")
                    String country,
            @Query(value = "os")
                    String osValue,
            @Body
                    Map<String, Object> deviceId);

    /**
     * Same path-token and country-query shape as sVerifyStart, but it answers with a VerifyCodeRes
     * instead of another one-time token.
     */
    @POST("un/verify/code/{id}")
    Observable<VerifyCodeRes> sVerifyCode(
            @Path(value = "id")
                    String oneTimeToken,
            @Query(value = "countryCode")
                    String country,
            @Body
                    Map<String, Object> deviceId);

    /**
     * Unlike the authenticated calls below it, this one sends its token in the x-bt-user-token
     * header.
     */
    @GET("verify/token")
    Observable<VerifyCodeRes> sVerifyToken(
            @Header(value = "x-bt-user-token")
                    String token);

    /**
     * Unauthenticated counterpart of establishDeviceLink: it reads a link token for the given id
     * without any header.
     */
    @GET("un/secondary/init/{id}")
    Observable<VerifyCodeSecondaryRes> getDeviceLinkToken(
            @Path(value = "id")
                    String id);

    /**
     * Reports OTA status for a device by PUT, while deviceGetOtaFile reads the same path by GET.
     */
    @PUT("device/{id}/ota-file")
    Observable<SimpleRes> deviceOtaUpdateStatus(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Body
                    Map<String, Object> body);

    @PUT("device/{id}/call-group/{callGroupId}")
    Observable<SimpleRes> deviceUpdateCallGroup(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Path(value = "callGroupId")
                    String callGroupId,
            @Body
                    Map<String, Object> body);

    /**
     * One path, three verbs: POST adds a user, the PUT below updates one, and the DELETE below
     * removes one chosen by the pn query.
     */
    @POST("device/{id}/user")
    Observable<AddUserToDeviceRes> deviceAddAuthUserForDevice(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Body
                    Map<String, Object> body);

    @PUT("device/{id}/user")
    Observable<UpdateUserRes> deviceUpdateUserForDevice(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Body
                    Map<String, Object> body);

    @DELETE("device/{id}/user")
    Observable<SimpleRes> deviceRemoveUserFromDevice(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Query(value = "pn")
                    String pn);
    /**
     * Same DELETE path as deviceRemoveUserFromDevice; the only difference is the extra callGroupId
     * query, which Retrofit drops when it is null.
     */
    @DELETE("device/{id}/user")
    Observable<SimpleRes> deviceRemoveUserFromVpDevice(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Query(value = "pn")
                    String pn,
            @Query(value = "callGroupId")
                    String callGroupId);


    /**
     * Updates per-user settings under a sub-path, separate from the device/{id}/user record
     * changed by deviceUpdateUserForDevice.
     */
    @PUT("device/{id}/user/settings")
    Observable<SimpleRes> deviceUpdateUserAppSettings(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Body
                    Map<String, Object> body);

    /**
     * POST to device/{id} creates the device and returns its details; the GET and DELETE on the
     * same path read and remove it.
     */
    @POST("device/{id}")
    Observable<DeviceDetailsRes> deviceCreateNewDevice(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Body
                    Map<String, Object> body);

    @DELETE("device/{id}")
    Observable<SimpleRes> deviceDeleteDevice(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id);

    /**
     * Authenticated counterpart of getDeviceLinkToken on the same secondary/init/{id} path,
     * without the un/ prefix.
     */
    @POST("secondary/init/{id}")
    Observable<SimpleRes> establishDeviceLink(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Body
                    Map<String, Object> body);

    /**
     * opId is optional on the wire: a null value makes Retrofit omit the query parameter.
     */
    @GET("device/{id}")
    Observable<DeviceDetailsRes> deviceGetDeviceDetails(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Query(value = "opId")
                    String opId);

    /**
     * Uses the place/ prefix rather than device/, with the same id path parameter and token
     * header.
     */
    @GET("place/{id}/add-guest")
    Observable<AddGuestRes> deviceGetAddGuest(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id);

    /**
     * Reads the place's unauthorized-access log with the same header and path shape as
     * deviceGetAddGuest.
     */
    @GET("place/{id}/unauthorized-log")
    Observable<UnauthorizedLogRes> deviceGetUnauthorizedLog(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id);

    /**
     * Paged listing: skip and limit are primitives, so they are always sent (for example skip=20,
     * limit=10 asks for the third page of ten), while a null filter is left out.
     */
    @GET("device/{id}/users-v2")
    Observable<DeviceUsersV2Res> deviceGetAuthUsersForDevice(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id, @Query(value = "skip")
            int skip, @Query(value = "limit")
            int limit,
    @Query(value = "filter")
    String filter
    );

    /**
     * Fetches a single user's record on the device, selected by phone number through the pn query.
     */
    @GET("device/{id}/user")
    Observable<DeviceUserRes> deviceGetDeviceUserDetails(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Query(value = "pn")
                    String pn);

    /**
     * Same skip, limit and filter paging contract as deviceGetAuthUsersForDevice, applied to call
     * groups.
     */
    @GET("device/{id}/call-groups")
    Observable<IntercomCallGroupRes> deviceGetCallGroups(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Query(value = "skip")
            int skip,
            @Query(value = "limit")
            int limit,
            @Query(value = "filter")
            String filter);
    /**
     * Single-group read matching the PUT in deviceUpdateCallGroup on the same path.
     */
    @GET("device/{id}/call-group/{callGroupId}")
    Observable<IntercomSingleCallGroupRes> deviceGetCallGroup(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Path(value = "callGroupId")
                    String callGroupId);

    /**
     * Takes no id; the token alone decides which devices come back.
     */
    @GET("devices")
    Observable<DeviceRes> deviceGetAllAuthDevices(
            @Header(value = "x-bt-token")
                    String token);

    /**
     * The output path segment is an arbitrary string and is URL-encoded by Retrofit before being
     * placed in the path.
     */
    @GET("device/{id}/image/{output}")
    Observable<SimpleRes> deviceGetDeviceImage(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id,
            @Path(value = "output")
                    String output);

    /**
     * Several methods below share the open-gate path and differ only in the query set; this one
     * sends openBy as an int and the output number as a string.
     */
    @GET("device/{id}/open-gate")
    Observable<OpenGateRes> deviceOpenGate3G(
            @Header(value = "x-bt-token")
            String token,
            @Path(value = "id")
                    String id,
            @Query(value = "openBy")
            int openBy,
            @Query(value = "outputNum")
            String output);

    /**
     * Same as deviceOpenGate3G plus an rn query carrying the caller's random number.
     */
    @GET("device/{id}/open-gate")
    Observable<OpenGateRes> deviceOpenGate4G(
            @Header(value = "x-bt-token")
            String token,
            @Path(value = "id")
                    String id,
            @Query(value = "openBy")
            int openBy,
            @Query(value = "outputNum")
            String output,
            @Query(value = "rn")
                    String randomNum);

    /**
     * Sends all four latch and disable flags at once; as boxed Booleans any of them may be null,
     * and Retrofit then omits that parameter.
     */
    @GET("device/{id}/open-gate")
    Observable<OpenGateRes> deviceLockGate3G(
            @Header(value = "x-bt-token")
            String token,
            @Path(value = "id")
                    String id,
            @Query(value = "outputNum")
            String output,
            @Query(value = "output1LatchStatus")
            Boolean latch1Status,
            @Query(value = "output2LatchStatus")
            Boolean latch2Status,
            @Query(value = "output1Disabled")
            Boolean isLatch1Disabled,
            @Query(value = "output2Disabled")
            Boolean isLatch2Disabled);

    /**
     * Sends only output1LatchStatus, so the request leaves output 2 latch state out of the query.
     */
    @GET("device/{id}/open-gate")
    Observable<OpenGateRes> deviceLatchOutput1Gate3G(
            @Header(value = "x-bt-token")
            String token,
            @Path(value = "id")
                    String id,
            @Query(value = "outputNum")
            String output,
            @Query(value = "output1LatchStatus")
            Boolean latch1Status);
    /**
     * The value is sent as output2LatchStatus despite the parameter's Java name.
     */
    @GET("device/{id}/open-gate")
    Observable<OpenGateRes> deviceLatchOutput2Gate3G(
            @Header(value = "x-bt-token")
            String token,
            @Path(value = "id")
                    String id,
            @Query(value = "outputNum")
            String output,
            @Query(value = "output2LatchStatus")
            Boolean latch1Status);

    /**
     * Reads from the ota-file path that deviceOtaUpdateStatus writes to, returning a
     * ComplexResponse.
     */
    @GET("device/{id}/ota-file")
    Observable<ComplexResponse> deviceGetOtaFile(
            @Header(value = "x-bt-token")
                    String token,
            @Path(value = "id")
                    String id);
    /**
     * All four values go as query parameters, so any null among them is omitted from the URL
     * rather than sent empty.
     */
    @GET("user/format-number")
    Observable<VerifyPhoneRes> userCheckFormatNumber(
            @Header(value = "x-bt-token")
            String token,
            @Query(value = "countryCode")
            String countryCode,
            @Query(value = "pn")
            String pn,
            @Query(value = "prefix")
            String prefix,
            @Query(value = "deviceId")
            String deviceId);

    /**
     * The LogBluetooth object is serialized as the JSON body by the configured converter.
     */
    @POST("user/bt-logs")
    Observable<SimpleRes> userBluetoothOpenLog(
            @Header(value = "x-bt-token")
            String token,
            @Body
                    LogBluetooth logBluetooth);

    @GET("user/setting")
    Observable<SimpleRes> userGetUserSetting(
            @Header(value = "x-bt-token")
                    String token);

    /**
     * Both os and opId are query parameters and are left out when null.
     */
    @GET("user/shared-pref")
    Observable<SharedPreferencesUpdateResponse> getSharedPreferences(
            @Header(value = "x-bt-token")
                    String token,
            @Query(value = "os")
                    String os,
            @Query(value = "opId")
                    String opId);
    /**
     * Reads link status using only the token; no id is sent.
     */
    @GET("secondary/status")
    Observable<DeviceLinkStatus> getDeviceLinkStatus(
            @Header(value = "x-bt-token")
                    String token);

    /**
     * Unlinks with a GET request, naming the target through the secondary query parameter.
     */
    @GET("secondary/unlink")
    Observable<SimpleRes> getDeviceUnlink(
            @Header(value = "x-bt-token")
                    String token,
            @Query(value = "secondary")
                    String secondary);

    /**
     * Resolves a place id to coordinates through a query parameter, not a path segment.
     */
    @GET("address/coordinates")
    Observable<LongLatRes> getDeviceLongLat(
            @Header(value = "x-bt-token")
            String token,
            @Query(value = "placeId")
                    String placeId);

    /**
     * DELETE on user/setting; the GET and PUT on the same path read and replace the settings.
     */
    @DELETE("user/setting")
    Observable<SimpleRes> userDeleteUserSetting(
            @Header(value = "x-bt-token")
                    String token);

    @PUT("user/setting")
    Observable<SimpleRes> userUpdateUserSetting(
            @Header(value = "x-bt-token")
                    String token,
            @Body
                    Map<String, Object> body);

    /**
     * GET on the same path that uploadImage PUTs to; the response is typed as Object, so the
     * converter decides what it is turned into.
     */
    @GET("user/image")
    Observable<Object> userUpdateUserImage(
            @Header(value = "x-bt-token")
                    String token);
    /**
     * The version string goes in the single-letter v query parameter.
     */
    @GET("user/checkupdate")
    Observable<UserCheckUpdateRes> userCheckUpdates(
            @Header(value = "x-bt-token")
                    String token,
            @Query(value = "v")
                    String v
            );
    /**
     * PUT to the bare user path replaces profile details from the map body.
     */
    @PUT("user")
    Observable<SimpleRes> userUpdateUserDetails(
            @Header(value = "x-bt-token")
            String token,
            @Body
                    Map<String, Object> body);
    @Multipart
    @PUT("user/image")
    Observable<SimpleRes> uploadImage(@Header(value = "x-bt-token") String token, @Part MultipartBody.Part image);

    /**
     * The body is a Map of String to String, unlike the Map of String to Object used by the other
     * update calls.
     */
    @PUT("user/info")
    Observable<SimpleRes> userUploadInfo(@Header("x-bt-token") String token, @Body Map<String, String> info);

    /**
     * Both timestamp values are passed as strings under ts and ts_diff, so the caller formats them
     * before the call.
     */
    @GET("user/check-token")
    Observable<CheckTokenRes> userCheckToken(@Header(value = "x-bt-token") String token, @Query(value = "ts") String time, @Query(value = "ts_diff") String timezoneOffset);

    /**
     * Sends a batch of log entries as a JSON array in one PUT; the GET on the same path reads
     * history filtered by the id query.
     */
    @PUT("user/log")
    Observable<SimpleRes> userLogDB(@Header(value = "x-bt-token") String token, @Body LogBody[] body);
    @GET("user/log")
    Observable<HistoryResponse> userGetLog(@Header(value = "x-bt-token") String token, @Query(value = "id") String deviceId);

    /**
     * Takes only the token and returns a GoogleHomeRes.
     */
    @GET("user/get-google-home-code")
    Observable<GoogleHomeRes> getGoogleHomeCode(@Header(value = "x-bt-token") String token);

    /**
     * Triggers a resync with a bare authenticated GET and gets back a SimpleRes.
     */
    @GET("user/google-home-resync")
    Observable<SimpleRes> googleHomeReSync(@Header(value = "x-bt-token") String token);

    /**
     * Reads the ICE server settings into an RtcStunTurnRes with only the token header.
     */
    @GET("user/ice")
    Observable<RtcStunTurnRes> vpGetStunTurn(@Header(value = "x-bt-token") String token);


}
