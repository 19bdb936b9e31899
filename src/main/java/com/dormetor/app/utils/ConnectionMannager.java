/*
 * Owns one Retrofit client for the app's REST API and exposes one method per endpoint. Each method
 * forwards its arguments to the DormeTorAPI interface and subscribes to the resulting Observable.
 * getInstance builds the OkHttp client on first use, with timeouts, body logging in debug builds
 * and TLS 1.2 setup on older Android. Every request then goes through getSubscription, which runs
 * the call on a new thread and delivers results on the main thread. getObserver routes each reply
 * to onResponse or onFailed on the caller's Response listener according to its status.
 */
package com.dormetor.app.utils;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dormetor.app.BuildConfig;
import com.dormetor.app.data.types.bodies.LogBluetooth;
import com.dormetor.app.data.types.bodies.LogBody;
import com.dormetor.app.data.types.responses.AbsResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConnectionMannager {
    private static final String TAG = "ConnectionMannager";
    public static final String OUTPUT_1 = "output1";
    public static final String OUTPUT_2 = "output2";

    /**
     * A marker with no members. Nothing in this class reads it, so it places no check on the
     * strings passed to deviceGetImage and deviceUpdateImage.
     */
    public @interface DeviceOutput {
    }

    /**
     * Wire values of a reply's status field. Only OK is compared against, in getObserver, and the
     * comparison is case-sensitive.
     */
    enum Status {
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

    private Retrofit retrofit;
    /**
     * Generated by Retrofit in init. getInstance calls init right after construction, so instances
     * obtained there always have a service before any request method runs.
     */
    private DormeTorAPI service;
    public static ConnectionMannager instance;

    /**
     * Lazily creates the shared instance on the first call and runs init on it. Later calls return
     * the same object, so all requests share one OkHttp client and its connection pool.
     */
    public static ConnectionMannager getInstance() {
        if (instance == null) {
            instance = new ConnectionMannager();
            instance.init();
        }
        return instance;
    }

    private void init() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Request and response bodies carry tokens and codes; only log them in debug builds
        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // Read and connect timeouts are both 30 seconds. The write timeout is left at OkHttp's
        // default.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS);

        // Added as an application interceptor, so it sees each request once as the app built it,
        // not OkHttp's internal redirects or retries.
        httpClient.addInterceptor(logging);

        // Lenient mode lets Gson accept JSON that strict parsing would reject, such as unquoted
        // names or single-quoted strings.
        Gson gson = new GsonBuilder().setLenient().create();

        // The RxJava call adapter makes each DormeTorAPI method return an Observable, and the Gson
        // converter maps JSON bodies to the declared response types. enableTls12OnPreLollipop may
        // adjust the builder before build() turns it into the client.
        retrofit = new Retrofit.Builder()
                .baseUrl("https://api1.pal-es.com/v1/bt/")
                .client(enableTls12OnPreLollipop(httpClient).build())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        service = retrofit.create(DormeTorAPI.class);
    }

    /**
     * Applies only from API 18 (JELLY_BEAN_MR2) up to but not including LOLLIPOP_MR1, that is 18
     * through 21; other versions get the builder back unchanged. Any exception is logged and the
     * builder is returned as configured up to that point. A failure after sslSocketFactory but
     * before connectionSpecs therefore keeps the new socket factory with the default specs.
     */
    private OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // The context is created for TLSv1.2 and initialized with the platform's default
                // trust manager, so certificate checks use the system trust store.
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                X509TrustManager[] tm = new X509TrustManager[]{defaultTrustManager()};
                sc.init(null, tm, new SecureRandom());
                // OkHttp needs the trust manager that matches the factory's context. Passing the
                // same tm[0] used in sc.init keeps the two consistent.
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), tm[0]);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // This list replaces OkHttp's default specs. It holds a TLS 1.2-only variant of
                // MODERN_TLS, then COMPATIBLE_TLS, then CLEARTEXT, which keeps plain-http URLs
                // allowed.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(Collections.unmodifiableList(specs));
            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }

    /**
     * A null KeyStore makes the factory load the platform's default trusted certificates. The
     * first X509TrustManager it offers is returned. If there is none, an IllegalStateException is
     * thrown, which enableTls12OnPreLollipop catches and logs.
     */
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No default X509TrustManager available");
    }

    /**
     * ServicesImplementation Methods
     */

    public Subscription verifyStart(String lang,
                                    String os,
                                    String osVer,
                                    String brand,
                                    String model,
                                    String tz,
                                    Response callBack) {
        // Like every request method in this class, this only builds the Observable from
        // DormeTorAPI and subscribes to it. The HTTP call starts at subscription, and
        // unsubscribing the returned Subscription stops further callbacks to callBack.
        return getSubscription(service.verifyStart(lang, os, osVer, brand, model, tz), callBack);
    }


    public Subscription verifyCode(String code,
                                   String id,
                                   String os,
                                   Response callBack) {
        return getSubscription(service.verifyCode(code, id, os), callBack);
    }


    /**
     * Fetch Languages Service
     */

    public Subscription fetchLanguages(Response callBack) {
        return getSubscription(service.fetchLanguages(), callBack);
    }

    /**
     * Device Services
     */

    public Subscription deviceGetAllAuthDevices(String id,
                                                Response callBack) {
        return getSubscription(service.deviceGetAllAuthDevices(id), callBack);
    }

    public Subscription deviceGetAllAuthUsersForDevice(String id,
                                                       String idDevice,
                                                       Response callBack) {
        return getSubscription(service.deviceGetAllAuthUsersForDevice(id, idDevice), callBack);
    }

    public Subscription deviceDeleteAllUsersFromDevice(String id,
                                                       String idDevice,
                                                       Response callBack) {
        return getSubscription(service.deviceDeleteAllUsersFromDevice(id, idDevice), callBack);
    }

    public Subscription deviceUpdateUserForDevice(String id,
                                                  String idDevice,
                                                  Map<String, Object> map,
                                                  Response callBack) {
        return getSubscription(service.deviceUpdateUserForDevice(id, idDevice, map), callBack);
    }

    public Subscription deviceAddAuthUserForDevice(String id,
                                                   String idDevice,
                                                   Map<String, Object> map,
                                                   Response callBack) {
        return getSubscription(service.deviceAddAuthUserForDevice(id, idDevice, map), callBack);
    }


    public Subscription deviceGetDeviceUserDetails(String id,
                                                   String idDevice,
                                                   String phoneNumber,
                                                   String lang,
                                                   Response callBack) {
        return getSubscription(service.deviceGetDeviceUserDetails(id, idDevice, phoneNumber, lang), callBack);
    }


    public Subscription deviceRemoveUserFromDevice(String id,
                                                   String idDevice,
                                                   String phoneNumber,
                                                   Response callBack) {
        return getSubscription(service.deviceRemoveUserFromDevice(id, idDevice, phoneNumber), callBack);
    }

    public Subscription deviceGetImage(String id,
                                       String idDevice,
                                       @DeviceOutput String type,
                                       Response callBack) {
        // type reaches DormeTorAPI exactly as passed; the @DeviceOutput mark does not restrict it.
        return getSubscription(service.deviceGetDeviceImage(id, idDevice, type), callBack);
    }

    public Subscription deviceUpdateImage(String id,
                                          String idDevice,
                                          @DeviceOutput String type,
                                          RequestBody file,
                                          Response callBack) {
        // The image goes out as a RequestBody built by the caller, so the caller sets its media
        // type.
        return getSubscription(service.deviceUpdateDeviceImage(id, idDevice, type, file), callBack);
    }

    public Subscription deviceGetOtaFile(String id,
                                         String idDevice,
                                         Response callBack) {
        return getSubscription(service.deviceGetOtaFile(id, idDevice), callBack);
    }

    public Subscription deviceOtaUpdateStatus(String id,
                                              String idDevice,
                                              Map<String, Object> map,
                                              Response callBack) {
        return getSubscription(service.deviceOtaUpdateStatus(id, idDevice, map), callBack);
    }

    public Subscription deviceUpdateDeviceDetails(String id,
                                                  String idDevice,
                                                  Map<String, Object> map,
                                                  Response callBack) {
        return getSubscription(service.deviceUpdateDeviceDetails(id, idDevice, map), callBack);
    }

    public Subscription deviceCreateNewDevice(String id,
                                              String idDevice,
                                              Map<String, Object> map,
                                              Response callBack) {
        return getSubscription(service.deviceCreateNewDevice(id, idDevice, map), callBack);
    }

    public Subscription deviceGetDeviceDetails(String id,
                                               String idDevice,
                                               String lang,
                                               Response callBack) {
        return getSubscription(service.deviceGetDeviceDetails(id, idDevice, lang), callBack);
    }

    public Subscription deviceDeleteDevice(String id,
                                           String idDevice,
                                           Response callBack) {
        return getSubscription(service.deviceDeleteDevice(id, idDevice), callBack);
    }

    public Subscription deviceGetUnauthorizedLog(String id,
                                                 String idDevice,
                                                 Response callBack) {
        return getSubscription(service.deviceGetUnauthorizedLog(id, idDevice), callBack);
    }

    public Subscription deviceGetAddGuest(String id,
                                          String idDevice,
                                          Response callBack) {
        return getSubscription(service.deviceGetAddGuest(id, idDevice), callBack);
    }


    /**
     * User Service
     */

    public Subscription userUpdateUserDetails(String id,
                                              Map<String, Object> fields,
                                              Response callBack) {
        return getSubscription(service.userUpdateUserDetails(id, fields), callBack);
    }


    public Subscription userCheckUpdates(String id,
                                         String ver,
                                         Response callBack) {
        return getSubscription(service.userCheckUpdates(id, ver), callBack);
    }


    public Subscription userGetImage(String id,
                                     String ver,
                                     Response callBack) {
        return getSubscription(service.userGetUserImage(id, ver), callBack);
    }


    public Subscription userGetLog(String id,
                                   String idDevice,
                                   Response callBack) {
        return getSubscription(service.userGetLog(id, idDevice), callBack);
    }


    public Subscription userLogDB(String id,
                                  LogBody[] logBody,
                                  Response callBack) {
        // The whole LogBody array is sent in a single request rather than one call per entry.
        return getSubscription(service.userLogDB(id, logBody), callBack);
    }


    public Subscription userBluetoothOpenLog(String id,
                                             LogBluetooth logBluetooth,
                                             Response callBack) {
        return getSubscription(service.userBluetoothOpenLog(id, logBluetooth), callBack);
    }


    public Subscription userDeleteUserSetting(String id,
                                              Response callBack) {
        return getSubscription(service.userDeleteUserSetting(id), callBack);
    }


    public Subscription userGetUserSetting(String id,
                                           Response callBack) {
        return getSubscription(service.userGetUserSetting(id), callBack);
    }


    public Subscription userUpdateUserSetting(String id,
                                              Map<String, Object> fields,
                                              Response callBack) {
        return getSubscription(service.userUpdateUserSetting(id, fields), callBack);
    }


    public Subscription uploadImage(String id,
                                    MultipartBody.Part image,
                                    Response callBack) {
        // The MultipartBody.Part carries its own form-field name and content headers, all set by
        // the caller.
        return getSubscription(service.uploadImage(id, image), callBack);
    }

    public Subscription userCheckFormatNumber(String phoneNumber,
                                              String id,
                                              String lang,
                                              String format,
                                              Response callBack) {
        return getSubscription(service.userCheckFormatNumber(phoneNumber, id, lang, format), callBack);
    }

    public Subscription userCheckToken(String userToken, Response callBack) {
        return getSubscription(service.userCheckToken(userToken), callBack);
    }

    // 3g Gate Open Commands
    public Subscription deviceOpenGate3G(String token, String id, String outputChoice, Response callBack) {
        return getSubscription(service.deviceOpenGate3G(token, id, outputChoice), callBack);
    }

    public Subscription deviceLatchGate3G(String token, String id, String output, Boolean activate, Boolean pulse, Response callBack) {
        // The Boolean flags are boxed, so null can be passed. What a null becomes in the request
        // depends on the DormeTorAPI declaration, not on this class.
        return getSubscription(service.deviceLatchGate3G(token, id, output, activate, pulse), callBack);
    }
    public Subscription deviceLockGate3G(String token, String id, String output, Boolean close, Boolean silent, Boolean force, Boolean debounceOverride, Response callBack) {
        return getSubscription(service.deviceLockGate3G(token, id, output, close, silent, force, debounceOverride), callBack);
    }

    /**
     * Generic over the reply type T, so one helper serves every endpoint.
     * subscribeOn(Schedulers.newThread()) runs each call on a fresh thread.
     * observeOn(AndroidSchedulers.mainThread()) posts all callbacks to the UI thread, so listeners
     * may update views directly.
     */
    private <T> Subscription getSubscription(Observable<T> observable, Response callBack) {
        return observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getObserver(callBack));
    }

    /**
     * Observer returned Object
     * check on status, if success returns onResponse, else, onFailed is called
     */
    public static <T> Observer<T> getObserver(@NonNull final Response listener) {
        return new Observer<T>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Failures raised by the call or by body conversion arrive here and reach the
                // listener as the Throwable itself.
                listener.onFailed(e);
            }

            @Override
            public void onNext(T response) {
                // A reply succeeds only when it is non-null and is either an AbsResponse whose
                // status equals "ok" or a raw ResponseBody, which has no status and is always
                // accepted. For example, an AbsResponse with status "error", "OK" or null, or an
                // object of any other type, goes to onFailed with the reply itself. A null reply
                // goes to onFailed(null).
                if (response != null) {
                    String status = null;
                    if (response instanceof AbsResponse) {
                        status = ((AbsResponse) response).getStatus();
                    } else if (response instanceof ResponseBody) {
                        status = Status.OK.getName();
                    }
                    if (status != null && status.equals(Status.OK.getName())) {
                        listener.onResponse(response);
                    } else {
                        listener.onFailed(response);
                    }
                } else {
                    listener.onFailed(null);
                }
            }
        };
    }
}
