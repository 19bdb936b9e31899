/*
 * Offers address autocomplete while a device is being added. Each non-empty change of the search
 * query queues an HTTP GET on one background HandlerThread, and the JSON reply is posted back to
 * the fragment's view to refill a RecyclerView. The request URL takes its scheme and authority
 * from SharedConstants.serverUrl and carries the session token in a header. Because all requests
 * share one looper they run in order. Parsing happens on the worker thread, and only
 * applyAddresses runs on the main thread through View.post. Row clicks go to the listener given to
 * setListener, which every new view holder receives.
 */
package com.dormetor.app.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetor.app.AddressViewHolder;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.core.content.ContextCompat;

public class AddressFragment extends Fragment {
    /**
     * Assigned in onCreateView, before onViewCreated builds the toolbar that needs the activity
     * and its translations.
     */
    private DeviceScanActivity mActivity;
    protected TranslationManager mTranslationManager;
    private RecyclerView mRecyclerView;

    private SearchView mSearchView;
    private AddressAdapter mAdapter;

    /**
     * Created lazily by the first fetch and torn down in onDestroy; the thread and handler are set
     * and cleared together.
     */
    private HandlerThread mFetchThread;
    private Handler mRequestHandler;

    /**
     * Handed to each view holder when it is created, so it has to be set before rows are built to
     * reach them.
     */
    private AddressViewHolder.Listener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_address, container, false);
        if(getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }

        return view;
    }

    /**
     * Runs the request off the main thread. All calls share one HandlerThread, so requests run in order.
     */
    private void fetchAddressed(){

        // Lazy creation means no thread exists until the user types, and a call after onDestroy
        // would start a new one.
        if (mRequestHandler == null) {
            mFetchThread = new HandlerThread("FetchAddress");
            mFetchThread.start();
            mRequestHandler = new Handler(mFetchThread.getLooper());
        }
        mRequestHandler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        byte[] result;
                        InputStream in = null;
                        HttpURLConnection urlConnection = null;

                        Uri.Builder builder = new Uri.Builder();
                        String baseUrl = SharedConstants.serverUrl("https://api1.vendor.example/v1/bt/");
                        // Keeps only the scheme and authority of the base URL; the path is
                        // replaced with a fixed one below.
                        builder.scheme(Uri.parse(baseUrl).getScheme());

                        Pattern urlPattern = Pattern.compile("//(.*?)/");
                        Matcher m = urlPattern.matcher(baseUrl);
                        if (m.find()) {
                            builder.encodedAuthority(m.group(1));
                        }
                        builder.appendEncodedPath("v1/bt/address/autocomplete");
                        // The query is read when the task runs rather than when it was queued, so
                        // a delayed request sends the newest text.
                        builder.appendQueryParameter("keywords", mSearchView.getQuery().toString());
                        try {
                            URL urlToRequest = new URL(builder.toString());
                            urlConnection = (HttpURLConnection) urlToRequest.openConnection();

                            // Gives up after 5 s when connecting and after 10 s waiting for data;
                            // either timeout lands in the catch below.
                            urlConnection.setConnectTimeout(5000);
                            urlConnection.setReadTimeout(10000);
                            // The session token goes in a request header rather than the query
                            // string.
                            urlConnection.setRequestProperty("x-bt-token", mActivity.getPalCommonActivityMethods().getUserSessionToken());
                            urlConnection.setRequestProperty("Content-Type", "application/json");

                            urlConnection.connect();
                            in = new BufferedInputStream(urlConnection.getInputStream());
                            ByteArrayOutputStream out = new ByteArrayOutputStream();

                            // Copies the body one byte at a time into memory until read returns -1
                            // at end of stream.
                            int b = in.read();
                            while (b > -1) {
                                out.write(b);
                                b = in.read();
                            }
                            result = out.toByteArray();

                            // Parsing happens on this worker thread; only the UI update is posted
                            // to the main thread.
                            AddressFragment.this.parse(result);

                            out.flush();
                            out.close();
                        }catch (Exception e){
                            // Network or I/O failures are recorded with the user id; the list
                            // keeps its previous contents.
                            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } finally {
                            // Runs on both the success and the failure path, so the stream and
                            // connection are released either way.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception ignored) {
                                }
                            }
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
        );

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar();
        initFab();

        mSearchView = view.findViewById(R.id.addressSearchView);
        SearchView.SearchAutoComplete searchAutoComplete =   (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(ContextCompat.getColor(mActivity, R.color.white));
        searchAutoComplete.setTextColor(ContextCompat.getColor(mActivity, R.color.white));

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query sends no request, so clearing the field leaves the last results
                // shown. Returning false keeps the SearchView's default handling.
                if(newText.length() > 0)
                    fetchAddressed();
                return false;
            }
        });
        mSearchView.setFocusable(true);
        // Shows the search field expanded rather than as an icon.
        mSearchView.setIconifiedByDefault(false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.autoCompleteRecycler);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mSearchView.setQueryHint(mTranslationManager.getTranslationString("add_device_address"));

        mAdapter = new AddressAdapter();
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * Decodes the bytes with the platform default charset. Only a "msg" of "success" with a live
     * view leads to an update. A missing "msg" throws a JSONException, which is printed and
     * otherwise ignored.
     */
    private void parse(byte[] toParse){
        String jsonString = new String(toParse);


        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getString("msg").equals("success"))
                if(getView() != null)
                    this.getView().post(() -> applyAddresses(jsonObject));
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Static entry point that forwards to applyAddresses for the given fragment.
     */
    public static void updateAddresses(AddressFragment fragment, JSONObject addressJSON){
        fragment.applyAddresses(addressJSON);
    }

    private void applyAddresses(JSONObject addresses){
        try {
            // A reply without an "addresses" array throws here; the error is recorded and the
            // adapter keeps its old data.
            mAdapter.setAddresses(addresses.getJSONArray("addresses"));
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void initToolbar() {
        IPalToolbar palToolbar = new PalToolbar(mActivity);
        palToolbar.setToolbarTitle(mTranslationManager.getTranslationString("add_new_device"));
        palToolbar.setToolbarState(2);
    }
    private void initFab() {
        PalFab palfab = new PalFab(mActivity);
        palfab.setFabMode(0);
    }

    /**
     * @noinspection NullableProblems
     */
    @Override
    @NonNull
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFetchThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops;
            // clearing both fields makes the next fetch build a new thread.
            mFetchThread.quitSafely();
            mFetchThread = null;
            mRequestHandler = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public class AddressAdapter extends RecyclerView.Adapter<AddressViewHolder> {
        /**
         * Starts as an empty array, so the list shows no rows before the first reply.
         */
        private JSONArray mAddresses = new JSONArray();

        /**
         * Replaces the whole array and redraws every row; no per-item diffing is done.
         */
        private void setAddresses(JSONArray addresses){
            mAddresses = addresses;
            notifyDataSetChanged();
        }
        @Override
        public void onBindViewHolder(@NonNull AddressViewHolder holder,
                                     int position) {
            try {
                // Each element is cast to JSONObject; a JSONException from reading it is recorded
                // and the row is left unbound.
                holder.setParams((JSONObject) mAddresses.get(position));
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View mIntro = inflater.inflate(R.layout.address_view_holder, parent, false);
            AddressViewHolder introViewHolder = new AddressViewHolder(mIntro);
            introViewHolder.setListener(mListener);
            return introViewHolder;
        }

        @Override
        public int getItemCount() {
            // The row count always follows the length of the latest array passed to setAddresses.
            return mAddresses.length();
        }
    }

    public void setListener(AddressViewHolder.Listener listener) {
        this.mListener = listener;
    }
}
