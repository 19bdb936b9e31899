/*
 * Builds one Retrofit client for the server API and exposes one method per endpoint that forwards
 * its arguments to that client. Methods taking a Context first fetch an auth token through
 * getToken and pass it as the first argument; the rest send none. Each call Observable goes to
 * getSubscription, which runs it on the io scheduler and feeds the Observer from getObserver on
 * the main thread, where each result is sorted into onResponse or onFailed on the caller's
 * Response. The static service is created by init, which getInstance runs whenever the instance or
 * service is missing.
 */
package com.dormetor.shared;


import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.dormetor.shared.data.types.bodies.LogBluetooth;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.AbsResponse;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ConnectionManager {
    /**
     * Created and initialised only inside getInstance; later calls return the same object.
     */
    private static ConnectionManager instance;
    /**
     * Static, so the single Retrofit proxy is shared by every request method; getInstance treats a
     * null value here as a reason to build a fresh instance and run init again.
     */
    private static DormeTorAPI service;

    private static File mCacheFile;

    private OkHttpClient.Builder enableTls12OnPreLollipop(
            OkHttpClient.Builder client) {
        return client;
    }

    /**
     * Lazy creation: the first call, or any call after service has become null, constructs a new
     * ConnectionManager and runs init, replacing the old instance; otherwise the existing one is
     * returned unchanged.
     */
    public static ConnectionManager getInstance() {
        if (instance == null || service == null) {
            instance = new ConnectionManager();
            instance.init();
        }

        return instance;
    }

    /**
     * Runs the request on the io scheduler and delivers events on the main thread.
     */
    private <T> void getSubscription(Observable<T> observable, Response response) {
        // The Observer built by getObserver hands the Disposable to response.onSubscribed, so
        // disposing it is how a caller cancels the request or stops the callbacks, for example
        // when a screen goes away.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(getObserver(response));
    }

    private void init() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY logs full request and response bodies, headers included, in debug builds; release
        // builds use NONE and log nothing from this interceptor.
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Reads and connection attempts each give up after 30 seconds, which surfaces as an error
        // delivered to onError and thus to onFailed.
        httpClient.readTimeout(30, unit);
        httpClient.connectTimeout(30, unit);
        httpClient.addInterceptor(interceptor);

        // Lenient parsing lets Gson accept JSON that strict mode rejects, such as unquoted names
        // or single-quoted strings, when converting responses into the API types.
        Gson gson = new GsonBuilder().setLenient().create();

        // The base URL must end in a slash; Retrofit throws "baseUrl must end in /" otherwise.
        // enableTls12OnPreLollipop returns the builder unchanged, so the client keeps exactly the
        // settings made above.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SharedConstants.serverUrl("https://api1.service.example/v1/bt/"))
                .client(enableTls12OnPreLollipop(httpClient).build())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Every call on service goes through the proxy built by retrofit.
        service = retrofit.create(DormeTorAPI.class);
    }

    /**
     * Two endpoints share this method and useGlobalCode chooses between them: when it is null the
     * request goes to deviceLatchOutput2Gate3G with useBtCode, otherwise to
     * deviceLatchOutput1Gate3G with useGlobalCode, and useBtCode is not sent. For example, (null,
     * true) sends true as the Bluetooth flag, while (false, true) sends false as the global-code
     * flag and drops the true.
     */
    public void deviceLatchGate3G(Context context, String deviceId, String latchNumber, Boolean useGlobalCode, Boolean useBtCode, Response response) {
        if (useGlobalCode == null) {
            getSubscription(service.deviceLatchOutput2Gate3G(getToken(context), deviceId, latchNumber, useBtCode), response);
        } else {
            getSubscription(service.deviceLatchOutput1Gate3G(getToken(context), deviceId, latchNumber, useGlobalCode), response);
        }
    }

    public void getDeviceUnlink(Context context, String pk, Response response) {
        getSubscription(service.getDeviceUnlink(getToken(context), pk), response);
    }

    public void googleHomeReSync(Context context, Response response) {
        getSubscription(service.googleHomeReSync(getToken(context)), response);
    }

    public void userCheckUpdates(Context context, String version, Response response) {
        getSubscription(service.userCheckUpdates(getToken(context), version), response);
    }

    public void userCheckToken(Context context, String pk, String token, Response response) {
        getSubscription(service.userCheckToken(getToken(context), pk, token), response);
    }

    public void uploadImage(Context context, MultipartBody.Part file, Response response) {
        getSubscription(service.uploadImage(getToken(context), file), response);
    }

    public void userCheckFormatNumber(Context context, String pk, String deviceId, String pin, String country, Response response) {
        getSubscription(service.userCheckFormatNumber(getToken(context), pk, deviceId, pin, country), response);
    }

    public void getDeviceLinkStatus(Context context, Response response) {
        getSubscription(service.getDeviceLinkStatus(getToken(context)), response);
    }

    /**
     * No Context parameter, so the request carries only the email and no auth token.
     */
    public void getDeviceLinkToken(String email, Response response) {
        getSubscription(service.getDeviceLinkToken(email), response);
    }

    public void establishDeviceLink(Context context, String code, Map<String, Object> dataMap, Response response) {
        getSubscription(service.establishDeviceLink(getToken(context), code, dataMap), response);
    }

    /**
     * Sent without a token; FaceDetectNative.getTimeForFace calls this with the registered phone
     * number reduced to digits and reads the ts field of the resulting TimeStampResponse.
     */
    public void getTimeStamp(String deviceId, Response response) {
        getSubscription(service.getTimeStamp(deviceId), response);
    }

    public void deviceOpenGate3G(Context context, String deviceId, int outputNumber, String mode, Response response) {
        getSubscription(service.deviceOpenGate3G(getToken(context), deviceId, outputNumber, mode), response);
    }

    public void deviceOpenGate4G(Context context, String deviceId, int latchId, String latchNumber, String mode, Response response) {
        getSubscription(service.deviceOpenGate4G(getToken(context), deviceId, latchId, latchNumber, mode), response);
    }

    public void deviceGetUnauthorizedLog(Context context, String deviceId, Response response) {
        getSubscription(service.deviceGetUnauthorizedLog(getToken(context), deviceId), response);
    }

    /**
     * page, limit and search are passed to the endpoint as given; this method adds no bounds
     * checking or defaults.
     */
    public void deviceGetAuthUsersForDevice(Context context, String deviceId, int page, int limit, String search, Response response) {
        getSubscription(service.deviceGetAuthUsersForDevice(getToken(context), deviceId, page, limit, search), response);
    }

    public void deviceGetAddGuest(Context context, String pk, Response response) {
        getSubscription(service.deviceGetAddGuest(getToken(context), pk), response);
    }

    public void deviceRemoveUserFromDevice(Context context, String pk, String userId, Response response) {
        getSubscription(service.deviceRemoveUserFromDevice(getToken(context), pk, userId), response);
    }

    public void deviceDeleteDevice(Context context, String pk, Response response) {
        getSubscription(service.deviceDeleteDevice(getToken(context), pk), response);
    }

    public void deviceUpdateUserAppSettings(Context context, String pk, Map<String, Object> dataMap, Response response) {
        getSubscription(service.deviceUpdateUserAppSettings(getToken(context), pk, dataMap), response);
    }

    public void deviceGetDeviceDetails(Context context, String pk, String type, Response response) {
        getSubscription(service.deviceGetDeviceDetails(getToken(context), pk, type), response);
    }

    /**
     * The four Boolean flags are boxed and can be null; they reach the service method unchanged,
     * so how a null is encoded depends on the API declaration.
     */
    public void deviceLockGate3G(Context context, String deviceId, String latchNumber, Boolean use2dLatchMode, Boolean useGlobalCode, Boolean useGlobalBt, Boolean useNotificationLock, Response response) {
        getSubscription(service.deviceLockGate3G(getToken(context), deviceId, latchNumber, use2dLatchMode, useGlobalCode, useGlobalBt, useNotificationLock), response);
    }

    public void deviceUpdateUserForDevice(Context context, String pk, Map<String, Object> data, Response response) {
        getSubscription(service.deviceUpdateUserForDevice(getToken(context), pk, data), response);
    }

    public void deviceCreateNewDevice(Context context, String pk, Map<String, Object> data, Response response) {
        getSubscription(service.deviceCreateNewDevice(getToken(context), pk, data), response);
    }

    public void deviceGetAllAuthDevices(Context context, Response response) {
        getSubscription(service.deviceGetAllAuthDevices(getToken(context)), response);
    }

    public void deviceRemoveUserFromVpDevice(Context context, String pk, String userId, String isGuest, Response response) {
        getSubscription(service.deviceRemoveUserFromVpDevice(getToken(context), pk, userId, isGuest), response);
    }

    public void getDeviceLongLat(Context context, String pk, Response response) {
        getSubscription(service.getDeviceLongLat(getToken(context), pk), response);
    }

    /**
     * This and the two sVerify methods below carry no auth token; sVerifyToken and sVerifyCode
     * send the sukt value the caller holds instead.
     */
    public void sVerifyStart(String phoneRegistered, String email, String user, Map<String, Object> dataMap, Response response) {
        getSubscription(service.sVerifyStart(phoneRegistered, email, user, dataMap), response);
    }

    public void sVerifyToken(String sukt, Response response) {
        getSubscription(service.sVerifyToken(sukt), response);
    }

    public void sVerifyCode(String sukt, String email, Map<String, Object> dataMap, Response response) {
        getSubscription(service.sVerifyCode(sukt, email, dataMap), response);
    }

    public void userGetLog(Context context, String userName, Response response) {
        getSubscription(service.userGetLog(getToken(context), userName), response);
    }

    public void userLogDB(Context context, LogBody[] logs, Response response) {
        getSubscription(service.userLogDB(getToken(context), logs), response);
    }

    public void userUpdateUserDetails(Context context, Map<String, Object> dataMap, Response response) {
        getSubscription(service.userUpdateUserDetails(getToken(context), dataMap), response);
    }

    public void vpGetStunTurn(Context context, Response response) {
        getSubscription(service.vpGetStunTurn(getToken(context)), response);
    }

    /**
     * Despite its name this sends data to the service's requestOneTimeToken endpoint, without an
     * auth token; getTimeForFace builds the map with the keys k, s and v.
     */
    public void boundingPolygon(Map<String, Object> data, Response response) {
        getSubscription(service.requestOneTimeToken(data), response);
    }

    public void userUploadInfo(Context context, Map<String, String> data, Response response) {
        getSubscription(service.userUploadInfo(getToken(context), data), response);
    }

    public void deviceGetDeviceUserDetails(Context context, String deviceId, String userId, Response response) {
        getSubscription(service.deviceGetDeviceUserDetails(getToken(context), deviceId, userId), response);
    }

    /**
     * Maps onto the service's deviceGetCallGroups, with the same page, limit and search arguments
     * as deviceGetAuthUsersForDevice.
     */
    public void deviceGetCallGroupsForDevice(Context context, String deviceId, int page, int limit, String search, Response response) {
        getSubscription(service.deviceGetCallGroups(getToken(context), deviceId, page, limit, search), response);
    }

    /**
     * Fetches one call group through deviceGetCallGroup, keyed by the device id and the user id.
     */
    public void deviceGetCallGroupForDevice(Context context, String deviceId, String userId, Response response) {
        getSubscription(service.deviceGetCallGroup(getToken(context), deviceId, userId), response);
    }

    public void deviceUpdateCallGroup(Context context, String deviceId, String userId, Map<String, Object> data, Response response) {
        getSubscription(service.deviceUpdateCallGroup(getToken(context), deviceId, userId, data), response);
    }

    public void deviceAddAuthUserForDevice(Context context, String deviceId, Map<String, Object> data, Response response) {
        getSubscription(service.deviceAddAuthUserForDevice(getToken(context), deviceId, data), response);
    }

    public void deviceOtaUpdateStatus(Context context, String deviceId, Map<String, Object> data, Response response) {
        getSubscription(service.deviceOtaUpdateStatus(getToken(context), deviceId, data), response);
    }

    public void deviceGetOtaFile(Context context, String mType, Response response) {
        getSubscription(service.deviceGetOtaFile(getToken(context), mType), response);
    }

    /**
     * Calls the service's getSharedPreferences endpoint; pk and updatedAt are forwarded as given
     * and this class keeps no local copy of the result.
     */
    public void userGetSharedPreferences(Context context, String pk, String updatedAt, Response response) {
        getSubscription(service.getSharedPreferences(getToken(context), pk, updatedAt), response);
    }

    public void userBluetoothOpenLog(Context context, LogBluetooth bluetoothLog, Response response) {
        getSubscription(service.userBluetoothOpenLog(getToken(context), bluetoothLog), response);
    }

    public void userGetUserSetting(Context context, Response response) {
        getSubscription(service.userGetUserSetting(getToken(context)), response);
    }

    public void userUpdateUserSetting(Context context, Map<String, Object> dataMap, Response response) {
        getSubscription(service.userUpdateUserSetting(getToken(context), dataMap), response);
    }

    public void userDeleteUserSetting(Context context, Response response) {
        getSubscription(service.userDeleteUserSetting(getToken(context)), response);
    }

    public void userGetGoogleHomeCode(Context context, Response response) {
        getSubscription(service.getGoogleHomeCode(getToken(context)), response);
    }

    /**
     * Each request gets its own anonymous Observer around the listener; Response is used raw, so
     * onResponse and onFailed accept any object and callers cast the payload themselves.
     */
    private <T> Observer<T> getObserver(Response listener) {
        return new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
                listener.onSubscribed(d);
            }

            @Override
            public void onNext(T t) {
                if (t == null) {
                    // A null item counts as failure and reaches the listener as onFailed(null).
                    listener.onFailed(null);
                } else {
                    String status = null;
                    // An AbsResponse succeeds only if its status equals "ok" exactly; a ResponseBody value
                    // always succeeds; any other type has no status and goes to onFailed.
                    if (t instanceof AbsResponse) {
                        status = ((AbsResponse) t).getStatus();
                    } else if (t instanceof ResponseBody) {
                        status = Status.OK.getName();
                    }
                    if (status != null && status.equals(Status.OK.getName())) {
                        // The listener receives the parsed object itself, so it can read fields
                        // beyond the status.
                        listener.onResponse(t);
                    } else {
                        // On a non-ok status the whole response object is passed on, so callers
                        // can read the server's error content from it; onFailed may therefore
                        // receive null, a response object or, from onError, a Throwable, and must
                        // check which.
                        listener.onFailed(t);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Network errors, timeouts and other stream errors end here as a Throwable, passed
                // on unchanged.
                listener.onFailed(e);
            }

            // Completion is not forwarded, so the listener only hears onSubscribed and then one
            // onResponse or onFailed per emitted item.
            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Looks up the token type first and then the token stored for that type; it runs on every
     * request, so a token saved later is picked up without rebuilding the client.
     */
    private static String getToken(Context context) {
        return SharedUtils.getToken(context, SharedUtils.getTokenType(context));
    }

    public static void setCacheFile(File file) {
        mCacheFile = file;
    }

    /**
     * OK's name is the exact string getObserver compares a response status against.
     */
    public enum Status {
        OK("ok"),
        ERROR("error");

        String name;

        Status(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

}
