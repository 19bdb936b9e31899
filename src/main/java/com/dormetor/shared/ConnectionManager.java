package com.dormetor.shared;

import ag.e_2;
import ag.h_2;

import android.content.Context;

import ca.j_2;
import ca.k_2;

import com.dormetor.shared.data.types.bodies.LogBluetooth;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.AbsResponse;

import hg.f;

import ig.c_2;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import me.g_2;

import og.a_2;

import wh.c0_2;
import wh.r_2;
import wh.u_2;
import wh.v_2;

import zf.b_2;

import zi.a0_2;
import zi.z_2;

/**
 * Holds one API proxy built in init() and turns each call into an observable whose result reaches
 * a Response callback on the main scheduler.
 */
public class ConnectionManager {
    private static ConnectionManager instance;
    private static DormeTorAPI service;

    private static File mCacheFile;

    private v_2.a_2 enableTls12OnPreLollipop(
            v_2.a_2 client) {
        return client;
    }

    /**
     * Builds the manager on first use, and again whenever service is still null, so an init() that
     * threw is retried on the next call.
     */
    public static ConnectionManager getInstance() {
        if (instance == null || service == null) {
            instance = new ConnectionManager();
            instance.init();
        }

        return instance;
    }

    /**
     * Runs the request on the io scheduler and delivers events on mainScheduler. bufferSize comes
     * from ag.b_2.q and must be positive, otherwise IllegalArgumentException is thrown before
     * anything is subscribed.
     */
    private <T> void getSubscription(e_2<T> observable, Response response) {
        // subscribe on the io scheduler
        c_2 ioScheduler = a_2.a;
        Objects.requireNonNull(ioScheduler, "scheduler is null");
        f subscribeOn = new f<>(observable, ioScheduler);
        // observe on the main thread scheduler
        h_2 mainScheduler = b_2.a;
        if (mainScheduler == null) {
            throw new NullPointerException("scheduler == null");
        }
        int bufferSize = ag.b_2.q;
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize > 0 required but it was " + bufferSize);
        }
        new hg.c_2<>(subscribeOn, mainScheduler, bufferSize).a(getObserver(response));
    }

    /**
     * Builds the HTTP client, JSON converter and call adapters, checks the API interface, then
     * creates the proxy stored in service. If any step throws, service stays null.
     */
    private void init() {
        ii.b_2 interceptor = new ii.b_2();
        interceptor.b = 4;
        v_2.a_2 httpClient = new v_2.a_2();
        TimeUnit unit = TimeUnit.SECONDS;
        httpClient.s = xh.c_2.b(unit);
        httpClient.r = xh.c_2.b(unit);
        httpClient.c.add(interceptor);

        k_2 gsonBuilder = new k_2();
        gsonBuilder.k = true;
        j_2 gson = gsonBuilder.a();

        zi.v_2 platform = zi.v_2.c;
        ArrayList converterFactories = new ArrayList<>();
        ArrayList callAdapterFactories = new ArrayList<>();
        // The base URL must end in a slash. For .../v1/bt/ the path segments are v1, bt and an
        // empty last one, which passes; without the slash the last segment is bt and the check
        // below throws.
        r_2.a_2 urlBuilder = new r_2.a_2();
        urlBuilder.c(null, "https://api1.service.example/v1/bt/");
        r_2 baseUrl = urlBuilder.a();
        List<String> pathSegments = baseUrl.g;
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }
        // enableTls12OnPreLollipop returns the builder unchanged, so the client keeps exactly the
        // settings made above.
        v_2.a_2 clientBuilder = enableTls12OnPreLollipop(httpClient);
        v_2 client = new v_2(clientBuilder);
        callAdapterFactories.add(new g_2());
        converterFactories.add(new aj.a_2(gson));
        Executor callbackExecutor = platform.a();
        // The factories added above come first and the defaults are appended after them; when
        // platform.a is set, zi.e_2.a goes ahead of the default one.
        ArrayList allCallAdapterFactories = new ArrayList<>(callAdapterFactories);
        zi.h_2 defaultCallAdapterFactory = new zi.h_2(callbackExecutor);
        allCallAdapterFactories.addAll(platform.a
                ? Arrays.asList(new zi.c_2.a_2[]{zi.e_2.a, defaultCallAdapterFactory})
                : Collections.singletonList(defaultCallAdapterFactory));
        // Capacity counts the built-in converter, the added ones and the optional platform one:
        // with the single gson factory that is 2, or 3 when platform.a is set.
        ArrayList allConverterFactories = new ArrayList<>(converterFactories.size() + 1 + (platform.a ? 1 : 0));
        // List order is built-in zi.a_2, then gson, then the optional platform converter.
        allConverterFactories.add(new zi.a_2());
        allConverterFactories.addAll(converterFactories);
        allConverterFactories.addAll(platform.a ? Collections.singletonList(zi.r_2.a) : Collections.emptyList());
        // Both lists are wrapped unmodifiable, so the lists held by retrofit cannot be changed
        // through them.
        a0_2 retrofit = new a0_2(client, baseUrl, Collections.unmodifiableList(allConverterFactories),
                Collections.unmodifiableList(allCallAdapterFactories), callbackExecutor);

        // validate the service interface and its super interfaces
        if (!DormeTorAPI.class.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        // Breadth-first walk over DormeTorAPI and every interface it extends; any of them
        // declaring type parameters aborts init.
        ArrayDeque deque = new ArrayDeque<>(1);
        deque.add(DormeTorAPI.class);
        while (!deque.isEmpty()) {
            Class candidate = (Class) deque.removeFirst();
            if (candidate.getTypeParameters().length != 0) {
                StringBuilder message = new StringBuilder("Type parameters are unsupported on ");
                message.append(candidate.getName());
                if (candidate != DormeTorAPI.class) {
                    message.append(" which is an interface of ");
                    message.append(DormeTorAPI.class.getName());
                }
                throw new IllegalArgumentException(message.toString());
            }
            Collections.addAll(deque, candidate.getInterfaces());
        }
        // eagerly load the service methods
        if (retrofit.g) {
            zi.v_2 currentPlatform = zi.v_2.c;
            for (Method method : DormeTorAPI.class.getDeclaredMethods()) {
                // Static methods are never loaded; default methods are skipped only when
                // currentPlatform.a is set.
                if (!(currentPlatform.a && method.isDefault()) && !Modifier.isStatic(method.getModifiers())) {
                    retrofit.b(method);
                }
            }
        }
        // Every call on service goes through the z_2 handler built around retrofit.
        service = (DormeTorAPI) Proxy.newProxyInstance(DormeTorAPI.class.getClassLoader(),
                new Class[]{DormeTorAPI.class}, new z_2(retrofit));
    }

    /**
     * A null useGlobalCode selects the output2 call, which sends useBtCode; otherwise the output1
     * call sends useGlobalCode and useBtCode is not sent.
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

    public void uploadImage(Context context, u_2.c_2 file, Response response) {
        getSubscription(service.uploadImage(getToken(context), file), response);
    }

    public void userCheckFormatNumber(Context context, String pk, String deviceId, String pin, String country, Response response) {
        getSubscription(service.userCheckFormatNumber(getToken(context), pk, deviceId, pin, country), response);
    }

    public void getDeviceLinkStatus(Context context, Response response) {
        getSubscription(service.getDeviceLinkStatus(getToken(context)), response);
    }

    /**
     * No auth token is sent here, unlike the calls that take a Context.
     */
    public void getDeviceLinkToken(String email, Response response) {
        getSubscription(service.getDeviceLinkToken(email), response);
    }

    public void establishDeviceLink(Context context, String code, Map<String, Object> dataMap, Response response) {
        getSubscription(service.establishDeviceLink(getToken(context), code, dataMap), response);
    }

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
     * The verification calls send no auth token.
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
     * Sends data through service.requestOneTimeToken, without an auth token.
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

    public void deviceGetCallGroupsForDevice(Context context, String deviceId, int page, int limit, String search, Response response) {
        getSubscription(service.deviceGetCallGroups(getToken(context), deviceId, page, limit, search), response);
    }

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
     * Maps stream events to listener callbacks. onFailed can receive null, a rejected response
     * object or a Throwable, so listeners must check the type.
     */
    private <T> ag.g_2<T> getObserver(Response listener) {
        return new ag.g_2<T>() {
            @Override
            public void onSubscribe(bg.b_2 d) {
                listener.onSubscribed(d);
            }

            @Override
            public void onNext(T t) {
                // A null item counts as a failure.
                if (t == null) {
                    listener.onFailed(null);
                } else {
                    String status = null;
                    // An AbsResponse succeeds only if its status equals "ok" exactly; a c0_2 value
                    // always succeeds; any other type has no status and goes to onFailed.
                    if (t instanceof AbsResponse) {
                        status = ((AbsResponse) t).getStatus();
                    } else if (t instanceof c0_2) {
                        status = Status.OK.getName();
                    }
                    if (status != null && status.equals(Status.OK.getName())) {
                        listener.onResponse(t);
                    } else {
                        listener.onFailed(t);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                listener.onFailed(e);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * The stored token type is read first and decides which stored token is sent.
     */
    private static String getToken(Context context) {
        return SharedUtils.getToken(context, SharedUtils.getTokenType(context));
    }

    public static void setCacheFile(File file) {
        mCacheFile = file;
    }

    /**
     * getName values are compared with the status string of responses in getObserver.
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
