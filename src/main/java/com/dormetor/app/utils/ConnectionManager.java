/*
 * Builds, once, an HTTP client, a Gson instance and a Retrofit proxy for the service interface,
 * then exposes one method per endpoint. init() runs only from the first getInstance() call and
 * stores the proxy in the static service field that every request method reads. Each request
 * method passes the call it gets from service, together with the caller's Response, to
 * getSubscription. getSubscription subscribes the call through two schedulers and turns its events
 * into Response callbacks. Success or failure is decided in getObserver from the status string of
 * an AbsResponse, so callers learn the outcome only through onResponse and onFailed.
 */
package com.dormetor.app.utils;

import aa.d_2;
import aa.f_2;
import aa.g_2;

import android.os.Build;

import com.dormetor.app.data.types.bodies.LogBluetooth;
import com.dormetor.app.data.types.bodies.LogBody;
import com.dormetor.app.data.types.responses.AbsResponse;

import ba.b_2;

import ia.j_2;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kc.r_2;

import nb.g0_2;
import nb.i0_2;
import nb.l_2;
import nb.v_2;
import nb.y_2;
import nb.z_2;

import ob.c_2;

import retrofit2.i_2;

import s5.e3_2;

import t8.h_2;
import t8.u_2;

import v8.o_2;

import w6.e_2;

import zb.a_2;

public class ConnectionManager {
    /**
     * Status strings matched against AbsResponse.getStatus(). Only OK is read in this class,
     * through getName(). The match is case-sensitive, so a status of "OK" counts as a failure.
     */
    public enum Status {
        OK("ok"),
        ERROR("error");

        /**
         * Public and not final, so it can be reassigned; onNext compares against whatever it holds
         * at call time.
         */
        public String name;

        Status(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Set only by init(), so it stays null until getInstance() has run once. It is shared by every
     * instance, including any made with new, which never calls init().
     */
    private static DormeTorAPI service;
    private static File mCacheFile = null;
    private static ConnectionManager instance = null;

    /**
     * Only the first call creates the instance and runs init(); later calls return the same object
     * without rebuilding the client. If init() throws, instance is already assigned, so later
     * calls return it with service still unset.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
            instance.init();
        }
        return instance;
    }

    /**
     * Subscribes the request on ma.a_2.a and delivers its events through z9.b_2.a to the observer
     * built from response. A null observable fails at once with NullPointerException. Nothing is
     * returned; the only handle to the request is the disposable passed to response.onSubscribed.
     */
    private <T> void getSubscription(d_2<T> observable, Response response) {
        // Subscribe on the io scheduler
        g_2 ioScheduler = ma.a_2.a;
        Objects.requireNonNull(observable);
        Objects.requireNonNull(ioScheduler, "scheduler is null");
        d_2 subscribedOn = new ha.f_2<>(observable, ioScheduler);
        // Observe on the main thread scheduler
        g_2 mainScheduler = z9.b_2.a;
        Objects.requireNonNull(mainScheduler, "scheduler == null");
        int bufferSize = aa.b_2.a;
        ea.b_2.a(bufferSize, "bufferSize");
        f_2 observer = getObserver(response);
        Objects.requireNonNull(observer, "observer is null");
        try {
            // When the scheduler is a j_2, the observer is attached directly. Otherwise events
            // pass through a worker from mainScheduler.a(), created with bufferSize and the false
            // flag as given.
            if (mainScheduler instanceof j_2) {
                subscribedOn.a(observer);
            } else {
                g_2.b_2 worker = mainScheduler.a();
                subscribedOn.a(new ha.c_2<>(observer, worker, false, bufferSize));
            }
        } catch (NullPointerException e) {
            // A NullPointerException passes through unchanged. Any other throwable is first handed
            // to e3_2.p and la.a_2.a, then rethrown inside a NullPointerException whose cause is
            // the original.
            throw e;
        } catch (Throwable e) {
            e3_2.p(e);
            la.a_2.a(e);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }
    }

    /**
     * Builds a new observer for each request. onSubscribe is forwarded to listener.onSubscribed,
     * and each item or error becomes onResponse or onFailed. onComplete does nothing, so a request
     * that completes without emitting calls neither onResponse nor onFailed.
     */
    private <T> f_2<T> getObserver(Response listener) {
        return new f_2<T>() {
            @Override
            public void onSubscribe(b_2 disposable) {
                listener.onSubscribed(disposable);
            }

            @Override
            public void onNext(T t) {
                // The status comes from the item's type: an AbsResponse supplies its own, a g0_2
                // counts as OK, and any other class leaves it null. For example, an AbsResponse
                // with status "error", or an item of another class, goes to onFailed(t) with the
                // item itself, while status "ok" goes to onResponse(t).
                String status = null;
                if (t != null) {
                    if (t instanceof AbsResponse) {
                        AbsResponse abs = (AbsResponse) t;
                        status = abs.getStatus();
                    } else if (t instanceof g0_2) {
                        status = Status.OK.getName();
                    }

                    if ( status!=null && status.equals(Status.OK.getName())) {
                        listener.onResponse(t);
                    } else {
                        listener.onFailed(t);
                    }


                } else {
                    // A null item reaches onFailed as null. onFailed therefore receives null,
                    // response objects and throwables, and implementations must handle all three.
                    listener.onFailed(null);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors from the request arrive as the Throwable itself, not as a response object
                // like the status failures above.
                listener.onFailed(e);
            }

            @Override
            public void onComplete() {

            }
        };

    }

    /**
     * Builds the client, Gson and Retrofit objects step by step and ends by assigning the proxy to
     * service. Any IllegalArgumentException from the checks below propagates out of getInstance().
     */
    private void init() {
        a_2 loggingInterceptor = new a_2();
        loggingInterceptor.b = a_2.a_3.NONE;
        z_2.a_2 httpbuilder = new z_2.a_2();
        // Timeouts of 30 seconds
        TimeUnit unit = TimeUnit.SECONDS;
        httpbuilder.y = c_2.b("timeout", 30L, unit);
        httpbuilder.x = c_2.b("timeout", 30L, unit);
        httpbuilder.c.add(loggingInterceptor);

        // Gson with default settings
        o_2 excluder = o_2.h;
        com.google.gson.b_2 longPolicy = com.google.gson.b_2.DEFAULT;
        com.google.gson.a_2 namingPolicy = com.google.gson.a_2.IDENTITY;
        HashMap instanceCreators = new HashMap<>();
        ArrayList<u_2> factories = new ArrayList<>();
        ArrayList<u_2> hierarchyFactories = new ArrayList<>();
        // Both factory lists are empty, so capacity is 0 + 0 + 3 = 3. The reversals below change
        // nothing, and allFactories stays empty when h_2 is built.
        int capacity = hierarchyFactories.size() + factories.size() + 3;
        ArrayList<u_2> allFactories = new ArrayList<>(capacity);
        allFactories.addAll(factories);
        Collections.reverse(allFactories);
        ArrayList<u_2> reversedHierarchyFactories = new ArrayList<>(hierarchyFactories);
        Collections.reverse(reversedHierarchyFactories);
        allFactories.addAll(reversedHierarchyFactories);
        h_2 gson = new h_2(excluder, namingPolicy, instanceCreators, false, false, false, true, false, true, false,
                longPolicy, null, 2, 2, factories, hierarchyFactories, allFactories);

        // Retrofit with the RxJava call adapter and the Gson converter
        retrofit2.h_2 platform = retrofit2.h_2.c;
        ArrayList converterFactories = new ArrayList<>();
        ArrayList callAdapterFactories = new ArrayList<>();
        v_2.a_2 urlBuilder = new v_2.a_2();
        urlBuilder.e(null, "https://api1.gate-server.example/v1/bt/");
        v_2 baseUrl = urlBuilder.b();
        // A URL that ends in '/' parses with an empty last path segment and passes this check. A
        // URL ending in a path name has that name as its last segment and throws here, during
        // init.
        List<String> pathSegments = baseUrl.g;
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            String message = "baseUrl must end in /: " + baseUrl;
            throw new IllegalArgumentException(message);
        }
        // Runs before z_2 is constructed from httpbuilder, so the TLS changes made to the builder
        // are present when the client is created.
        httpbuilder = enableTls12OnPreLollipop(httpbuilder);
        Objects.requireNonNull(httpbuilder);
        z_2 myHttpClient = new z_2(httpbuilder);
        callAdapterFactories.add(new y9.f_2(null, false));
        converterFactories.add(new lc.a_2(gson));
        Executor callbackExecutor = platform.a();
        ArrayList allCallAdapterFactories = new ArrayList<>(callAdapterFactories);
        retrofit2.e_2 defaultCallAdapterFactory = new retrofit2.e_2(callbackExecutor);
        // Platform defaults go after the y9 adapter added above. When platform.a is true there are
        // two of them; otherwise only defaultCallAdapterFactory is added.
        allCallAdapterFactories.addAll(platform.a
                ? Arrays.asList(new retrofit2.b_2.a_2[]{retrofit2.c_2.a, defaultCallAdapterFactory})
                : Collections.singletonList(defaultCallAdapterFactory));
        // The capacity matches what is added next: retrofit2.a_2 first, then the one Gson-backed
        // factory, then retrofit2.g_2.a only when platform.a is true. That gives 1 + 1 + 1 = 3 or
        // 1 + 1 + 0 = 2.
        int converterCount = converterFactories.size() + 1 + (platform.a ? 1 : 0);
        ArrayList allConverterFactories = new ArrayList<>(converterCount);
        allConverterFactories.add(new retrofit2.a_2());
        allConverterFactories.addAll(converterFactories);
        allConverterFactories.addAll(platform.a ? Collections.singletonList(retrofit2.g_2.a) : Collections.emptyList());
        List converters = Collections.unmodifiableList(allConverterFactories);
        List callAdapters = Collections.unmodifiableList(allCallAdapterFactories);
        i_2 retrofit = new i_2(myHttpClient, baseUrl, converters, callAdapters, callbackExecutor, false);

        // Reject service interfaces that declare type parameters
        if (!DormeTorAPI.class.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        // Walks the service interface and every superinterface breadth first; the first one that
        // declares type parameters aborts init. When the offender is an inherited interface, the
        // message also names the service interface.
        ArrayDeque<Class<?>> interfaces = new ArrayDeque<>(1);
        interfaces.add(DormeTorAPI.class);
        while (!interfaces.isEmpty()) {
            Class<?> candidate = interfaces.removeFirst();
            if (candidate.getTypeParameters().length != 0) {
                StringBuilder builder = new StringBuilder("Type parameters are unsupported on ");
                builder.append(candidate.getName());
                if (candidate != DormeTorAPI.class) {
                    builder.append(" which is an interface of ");
                    builder.append(DormeTorAPI.class.getName());
                }
                String message = builder.toString();
                throw new IllegalArgumentException(message);
            }
            Collections.addAll(interfaces, candidate.getInterfaces());
        }
        // Load the service methods up front when eager validation is on
        if (retrofit.f) {
            retrofit2.h_2 currentPlatform = retrofit2.h_2.c;
            // Static methods are always skipped, and default methods are skipped only when
            // currentPlatform.a is true. Every other declared method is passed to retrofit.b
            // during init.
            for (Method method : DormeTorAPI.class.getDeclaredMethods()) {
                if (!(currentPlatform.a && method.isDefault()) && !Modifier.isStatic(method.getModifiers())) {
                    retrofit.b(method);
                }
            }
        }
        // Every call on service is routed through an r_2 built from retrofit and the service
        // interface. These are the calls the request methods below make.
        service = (DormeTorAPI) Proxy.newProxyInstance(DormeTorAPI.class.getClassLoader(),
                new Class[]{DormeTorAPI.class}, new r_2(retrofit, DormeTorAPI.class));
    }

    public static void setCacheFile(File cacheFile) {
        mCacheFile = cacheFile;
    }

    /**
     * Acts only below API 22 (LOLLIPOP_MR1); on newer devices the builder is returned untouched.
     * It installs a TLSv1.2 context backed by the platform trust manager, wraps its socket factory
     * in Tls12SocketFactory, and sets three connection specs. Any exception is logged and
     * swallowed. Steps finished before the failure are not undone, and the builder is still
     * returned.
     */
    private z_2.a_2 enableTls12OnPreLollipop(z_2.a_2 client) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext e = SSLContext.getInstance("TLSv1.2");
                javax.net.ssl.X509TrustManager trustManager = defaultTrustManager();

                javax.net.ssl.X509TrustManager[] trustManagers = new X509TrustManager[]{trustManager};

                e.init(null, trustManagers, new SecureRandom());
                client.a(new Tls12SocketFactory(e.getSocketFactory()), trustManagers[0]);
                // The first spec copies l_2.e but is limited to TLS 1.2. l_2.f and l_2.g follow it
                // in that order.
                l_2.a_2 specBuilder = new l_2.a_2(l_2.e);
                specBuilder.f(i0_2.TLS_1_2);
                l_2 cs = specBuilder.a();
                ArrayList specs = new ArrayList();
                specs.add(cs);
                specs.add(l_2.f);
                specs.add(l_2.g);
                List connectionSpecs = Collections.unmodifiableList(specs);
                // Reset cached state when the connection specs change
                if (!e_2.m(connectionSpecs, client.r)) {
                    client.C = null;
                }
                client.r = c_2.w(connectionSpecs);
            } catch (Exception ex) {
                ad.a_2.a.b(ex, "Error while setting TLS 1.2", new Object[0]);
            }
        }

        return client;
    }

    /**
     * A null KeyStore makes the factory use the platform's default trust store, and the first
     * X509TrustManager it offers is returned. If there is none, the IllegalStateException is
     * caught in enableTls12OnPreLollipop like any other failure there.
     */
    private static X509TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Each request method below follows one pattern: get the call from service and pass it with
     * the caller's Response to getSubscription. Results and failures reach the caller only through
     * that Response.
     */
    public void sVerifyCode(String token, String tempToken, Map<String, Object> obj, Response response) {
        getSubscription(service.sVerifyCode(token, tempToken, obj), response);
    }

    public void sVerifyStart(String token, String tempToken, String phone, Map<String, Object> obj, Response response) {
        getSubscription(service.sVerifyStart(token, tempToken, phone, obj), response);
    }

    public void userUpdateUserDetails(String token, Map<String, Object> obj, Response response) {
        getSubscription(service.userUpdateUserDetails(token, obj), response);
    }

    public void getDeviceLinkToken(String token, Response response) {
        getSubscription(service.getDeviceLinkToken(token), response);
    }

    public void uploadImage(String token, y_2.c_2 part, Response response) {
        getSubscription(service.uploadImage(token, part), response);
    }

    /**
     * Sends obj to service.requestOneTimeToken. FaceDetectNative.getTimeForFace calls it with its
     * k, s and v map.
     */
    public void boundingPolygon(Map<String, Object> obj, Response response) {
        getSubscription(service.requestOneTimeToken(obj), response);
    }

    public void establishDeviceLink(String token, String gateId, Map<String, Object> obj, Response response) {
        getSubscription(service.establishDeviceLink(token, gateId, obj), response);
    }

    public void sVerifyToken(String token, Response response) {
        getSubscription(service.sVerifyToken(token), response);
    }

    public void getDeviceLinkStatus(String token, Response response) {
        getSubscription(service.getDeviceLinkStatus(token), response);
    }

    public void userUpdateUserSetting(String token, Map<String, Object> obj, Response response) {
        getSubscription(service.userUpdateUserSetting(token, obj), response);
    }

    public void vpGetStunTurn(String token, Response response) {
        getSubscription(service.vpGetStunTurn(token), response);
    }

    public void userGetUserSetting(String token, Response response) {
        getSubscription(service.userGetUserSetting(token), response);
    }

    public void userDeleteUserSetting(String token, Response response) {
        getSubscription(service.userDeleteUserSetting(token), response);
    }

    public void deviceLockGate3G(String token, String gateId, String vpAddress, Boolean lock1, Boolean lock2, Boolean lock3, Boolean lock4, Response response) {
        getSubscription(service.deviceLockGate3G(token, gateId, vpAddress, lock1, lock2, lock3, lock4), response);
    }

    /**
     * Exactly one latch call is made. With lock14 null, lock56 goes to deviceLatchOutput2Gate3G;
     * otherwise lock14 goes to deviceLatchOutput1Gate3G and lock56 is ignored. For example, (null,
     * true) sends true for output 2, while (false, true) only sends false for output 1.
     */
    public void deviceLatchGate3G(String token, String gateId, String vpAddress, Boolean lock14, Boolean lock56, Response response) {
        if (lock14 == null) {
            getSubscription(service.deviceLatchOutput2Gate3G(token, gateId, vpAddress, lock56), response);
        } else {
            getSubscription(service.deviceLatchOutput1Gate3G(token, gateId, vpAddress, lock14), response);
        }
    }

    public void deviceOpenGate3G(String token, String gateId, String vpAddress, Response response) {
        getSubscription(service.deviceOpenGate3G(token, gateId, vpAddress), response);
    }

    public void deviceRemoveUserFromVpDevice(String token, String phone, String gateId, String vpAddress, Response response) {
        getSubscription(service.deviceRemoveUserFromVpDevice(token, phone, gateId, vpAddress), response);
    }

    public void deviceGetAddGuest(String token, String gateId, Response response) {
        getSubscription(service.deviceGetAddGuest(token, gateId), response);
    }

    /**
     * vpAddress is an int here but a String in the 3G methods above. Both are passed straight
     * through.
     */
    public void deviceGetAuthUsersForDevice(String token, String gateId, int vpAddress, int flow, String searchData, Response response) {
        getSubscription(service.deviceGetAuthUsersForDevice(token, gateId, vpAddress, flow, searchData), response);
    }

    public void deviceAddAuthUserForDevice(String token, String gateId, Map<String, Object> body, Response response) {
        getSubscription(service.deviceAddAuthUserForDevice(token, gateId, body), response);
    }

    public void deviceUpdateUserForDevice(String token, String gateId, Map<String, Object> body, Response response) {
        getSubscription(service.deviceUpdateUserForDevice(token, gateId, body), response);
    }

    public void deviceRemoveUserFromDevice(String token, String phone, String gateId, Response response) {
        getSubscription(service.deviceRemoveUserFromDevice(token, phone, gateId), response);
    }

    public void deviceGetDeviceUserDetails(String token, String phone, String gateId, Response response) {
        getSubscription(service.deviceGetDeviceUserDetails(token, phone, gateId), response);
    }

    public void deviceUpdateUserAppSettings(String token, String gateId, Map<String, Object> body, Response response) {
        getSubscription(service.deviceUpdateUserAppSettings(token, gateId, body), response);
    }

    public void userGetLog(String token, String hadJson, Response response) {
        getSubscription(service.userGetLog(token, hadJson), response);
    }

    public void userLogDB(String token, LogBody[] logdBody, Response response) {
        getSubscription(service.userLogDB(token, logdBody), response);
    }

    public void userBluetoothOpenLog(String token, LogBluetooth logBluetooth, Response response) {
        getSubscription(service.userBluetoothOpenLog(token, logBluetooth), response);
    }

    public void userUploadInfo(String token, Map<String, String> body, Response response) {
        getSubscription(service.userUploadInfo(token, body), response);
    }

    public void deviceGetAllAuthDevices(String token, Response response) {
        getSubscription(service.deviceGetAllAuthDevices(token), response);
    }

    public void deviceGetUnauthorizedLog(String token, String phone, Response response) {
        getSubscription(service.deviceGetUnauthorizedLog(token, phone), response);
    }

    public void deviceOtaUpdateStatus(String token, String phone, Map<String, Object> body, Response response) {
        getSubscription(service.deviceOtaUpdateStatus(token, phone, body), response);
    }

    public void deviceCreateNewDevice(String token, String phone, Map<String, Object> body, Response response) {
        getSubscription(service.deviceCreateNewDevice(token, phone, body), response);
    }

    public void deviceDeleteDevice(String token, String phone, Response response) {
        getSubscription(service.deviceDeleteDevice(token, phone), response);
    }

    public void userCheckUpdates(String token, String phoneNumber, Response response) {
        getSubscription(service.userCheckUpdates(token, phoneNumber), response);
    }

    public void deviceGetOtaFile(String token, String phone, Response response) {
        getSubscription(service.deviceGetOtaFile(token, phone), response);
    }

    public void deviceGetDeviceDetails(String token, String phone, String gateId, Response response) {
        getSubscription(service.deviceGetDeviceDetails(token, phone, gateId), response);
    }

    /**
     * Calls service.deviceGetCallGroups, forwarding phone, vpAddress, flow and searchData in that
     * order.
     */
    public void deviceGetCallGroupsForDevice(String token, String phone, int vpAddress, int flow, String searchData, Response response) {
        getSubscription(service.deviceGetCallGroups(token, phone, vpAddress, flow, searchData), response);
    }

    /**
     * The only request method that takes no token. FaceDetectNative uses it to fetch the ts it
     * feeds to getAnglesOfRotation.
     */
    public void getTimeStamp(Response response) {
        getSubscription(service.getTimeStamp(), response);
    }

    public void googleHomeReSync(String token, Response response) {
        getSubscription(service.googleHomeReSync(token), response);
    }

    public void userGetGoogleHomeCode(String token, Response response) {
        getSubscription(service.getGoogleHomeCode(token), response);
    }

    public void userCheckToken(String token, Response response) {
        getSubscription(service.userCheckToken(token), response);
    }

    public void getDeviceUnlink(String token, String gateId, Response response) {
        getSubscription(service.getDeviceUnlink(token, gateId), response);
    }

    public void userCheckFormatNumber(String token, String language, String countryCode, String phoneNumber, String nonUserId, Response response) {
        getSubscription(service.userCheckFormatNumber(token, language, countryCode, phoneNumber, nonUserId), response);
    }
}
