/*
 * Shows the user's gates from the local database as a paged grid on the car screen and opens a
 * gate when its tile is tapped. Most state is static, so pages that onNextScreen pushes with the
 * one-argument constructor render from the same device list, page number and loading state.
 * Startup runs the constructor, then TimeStampCallback, then checkUpdates, whose onDone calls
 * stateSetter, fetchDevices and invalidate. onGetTemplate picks a template from sLoadingState. A
 * tap runs lock, latch and SIM checks; OpenGate then sets LOADING and starts a Bluetooth and/or
 * network open, whose callbacks set DONE, redraw and toast through showMessage.
 */
package com.dormetor.app.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.HostException;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.CarToast;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.interfaces.IOnCheckUpdatedCompletion;
import com.dormetor.app.utils.BLEManager;
import com.dormetor.app.utils.CheckUpdates;
import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.DualOpenStatusManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.Device;

import java.util.ArrayList;
import java.util.Objects;

public class PalCarScreen extends Screen {
    /**
     * Tiles per page, set only by the grid-limit constructor. Page p shows indexes p*limit through
     * (p+1)*limit-1; for example limit 6 on page 1 shows 6 to 11.
     */
    private static int sGridLimit;
    /**
     * Picks the template in onGetTemplate. getLoadingStateString names the values 0, 1 and 3 to 7,
     * and the callbacks set 3 when an open finishes.
     */
    static int sLoadingState;
    /**
     * Written by NetworkCallbackListener; the refresh buttons act only while it is true.
     */
    static Boolean sIsOnline = false;
    private static Boolean sIsRegistered = false;
    /**
     * Set in the grid-limit constructor and read by the callbacks and templates, so they depend on
     * that constructor having run.
     */
    static TranslationManager sTranslationManager;
    /**
     * Main-looper handler, also built in that constructor, to which every callback posts its UI
     * work.
     */
    static Handler sHandler;
    private static String sUserId;
    private static String sKst;
    private static int sTokenType;
    /**
     * Shared singleton where the Bluetooth and network paths record their statuses under
     * mCurrentEpochTime.
     */
    final DualOpenStatusManager mDualOpenStatusManager = DualOpenStatusManager.getInstance();
    /**
     * Each subscription registered here is cleared by palAndroidAutoCleanup and disposed when the
     * screen is destroyed.
     */
    final CompositeDisposable androidAutoCompositeDisposable = new CompositeDisposable();
    /**
     * Server seconds minus local seconds, set by TimeStampCallback; it stays 0 until that callback
     * answers.
     */
    static Long sTimeStampDelta = 0L;
    /**
     * Key of the open in progress: local seconds plus sTimeStampDelta. It is 0 for network-only
     * opens, so showMessage never suppresses their toasts.
     */
    long mCurrentEpochTime;
    private static androidx.car.app.model.Template currentTemplate;

    /**
     * Number of page pushes allowed before onNextScreen wraps back to the root and stateSetter
     * reports the limit.
     */
    private static final int MAX_ALLOWED_TEMPLATE_CHANGES = 4;
    static int sScreenNumber = 0;
    /**
     * Cleared by a template build when the device list ends inside the current page; onNextScreen
     * does nothing while it is false.
     */
    private static boolean sIsNextAvailable = true;

    CarToast mCarToast;
    /**
     * Index of the tile being opened, or -1 for none. DeviceLoadTemplate shows a spinner there,
     * and the DONE branch of onGetTemplate resets it.
     */
    private int openIndex = -1;
    /**
     * Static and filled by fetchDevices, which only appends, so callers clear it first.
     */
    private static final ArrayList<Device> sPalGateDevices = new ArrayList<>();
    private String mTemplateTitle = " ";
    private MessageTemplate mMessageTemplate;
    /**
     * Set by openBleDevice and cleared only by the BleGateListener callbacks. While it is true,
     * new Bluetooth opens are ignored.
     */
    boolean isBluetoothOngoing;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class. Every
     * scan start, timeout and stop step runs there.
     */
    private final static Handler bleHandler = new Handler();
    /**
     * Built once per screen and reused by each open, so it keeps the context captured by the first
     * open.
     */
    private Runnable bleScanStopRunnable;
    /**
     * Kept so onLifecycleEvent can unregister exactly what the constructor registered.
     */
    private NetworkCallbackListener networkCallbackListener;

    /**
     * Used by onNextScreen for later pages. It registers no observer or network callback and reads
     * no preferences; it depends on the static state left by the grid-limit constructor.
     */
    public PalCarScreen(androidx.car.app.CarContext carContext) {
        super(carContext);
    }

    /**
     * Runs CheckUpdates with this screen's disposables. onDone and onReloadDb are the two paths
     * that rebuild the device list.
     */
    final void checkUpdates(androidx.car.app.CarContext carContext) {
        new CheckUpdates().run(carContext, androidAutoCompositeDisposable, new IOnCheckUpdatedCompletion() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onDone(boolean isUpdated) {
                // The state is decided before the list is refilled. Clearing first matters because
                // fetchDevices appends.
                stateSetter();
                sPalGateDevices.clear();
                fetchDevices();
                try {
                    invalidate();
                } catch (HostException ignored) {

                }
            }

            // Closes the database if it is open, recreates it and reloads its operations, then
            // resets all static state to NOT_STARTED before refilling the list. No redraw is
            // requested on this path.
            @Override
            public void onReloadDb() {
                if(DataBaseManager.getInstance().isOpen())
                    DataBaseManager.getInstance().close();

                DataBaseManager.getInstance().recreate();
                Utils.reloadDatabaseOperations(carContext);
                palAndroidAutoCleanup();
                fetchDevices();
            }
        });
    }

    /**
     * Copies each database row whose serial is a 3G gate or a 4G+BT device into a Device, keeping
     * the database order. All other rows are skipped.
     */
    private static void fetchDevices() {
        ArrayList<DormeTorDevice> devices = new ArrayList<>();
        ArrayList<DormeTorDevice> allDevices = DataBaseManager.getInstance().getDevicesOrderedByIndex(devices, -1);
        for (DormeTorDevice device : allDevices) {
            if (!SharedUtils.is3gGateBySerial(device.getDeviceId())&&!SharedUtils.is4gBtBySerial(device.getDeviceId())) continue;
            Device aggregate = new Device();
            aggregate.setId(device.getDeviceId());
            aggregate.setDisplayName(device.getDisplayName());
            aggregate.setOutput1Icon(device.getOutput1Icon());
            aggregate.setOutput1Color(device.getOutput1Color());
            aggregate.setOutput2Icon(device.getOutput2Icon());
            aggregate.setOutput2Color(device.getOutput2Color());
            aggregate.setOutput1Disabled(device.isOutput1Disabled());
            aggregate.setOutput2Disabled(device.isOutput2Disabled());
            aggregate.setOutput1LatchStatus(device.isOutput1LatchStatus());
            aggregate.setOutput2LatchStatus(device.isOutput2LatchStatus());
            aggregate.setSimStatus(device.getSimStatus());
            aggregate.setLocalOnly(device.isLocalOnly());
            sPalGateDevices.add(aggregate);
        }
    }

    /**
     * Tap handler for tiles on the loading grid. Checks run against the relay the device is set
     * to: admin-disabled, then latched, then SIM not activated. The first failing check shows a
     * toast and returns. A passing tap opens with openIndex, so the spinner stays on the tile that
     * is already loading.
     */
    private void onDeviceLoadClicked(Device device){
        if(SharedUtils.isInSecondRelaySetting(device.getId())){
            if(device.getOutput2Disabled()){
                mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("output_admin_lock_error"), CarToast.LENGTH_SHORT);
                mCarToast.show();
                return;
            }
            if (device.getOutput2LatchStatus()){
                mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("latch_failed"), CarToast.LENGTH_SHORT);
                mCarToast.show();
                return;
            }

            if (!SharedUtils.isSimActivated(device.getSimStatus())){
                mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("sim_not_activated"), CarToast.LENGTH_SHORT);
                mCarToast.show();
                return;
            }

            OpenGate(device, openIndex);
            return;
        }
        if (device.getOutput1Disabled()){
            mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("output_admin_lock_error"), CarToast.LENGTH_SHORT);
            mCarToast.show();
            return;
        }

        if(device.getOutput1LatchStatus()){
            mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("latch_failed"), CarToast.LENGTH_SHORT);
            mCarToast.show();
            return;
        }

        if (!SharedUtils.isSimActivated(device.getSimStatus())){
            mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("sim_not_activated"), CarToast.LENGTH_SHORT);
            mCarToast.show();
            return;
        }
        OpenGate(device, openIndex);
    }

    /**
     * Tap handler for the normal grid, with the same checks in the same order as
     * onDeviceLoadClicked. It opens with the tapped tile's own index, so the spinner lands on that
     * tile.
     */
    private void onDeviceTileClicked(Device device, int index) {
        if(SharedUtils.isInSecondRelaySetting(device.getId())){
            if(device.getOutput2Disabled()){
                mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("output_admin_lock_error"), CarToast.LENGTH_SHORT);
                mCarToast.show();
                return;
            }
            if (device.getOutput2LatchStatus()){
                mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("latch_failed"), CarToast.LENGTH_SHORT);
                mCarToast.show();
                return;
            }

            if (!SharedUtils.isSimActivated(device.getSimStatus())){
                mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("sim_not_activated"), CarToast.LENGTH_SHORT);
                mCarToast.show();
                return;
            }

            OpenGate(device, index);
            return;
        }
        if (device.getOutput1Disabled()){
            mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("output_admin_lock_error"), CarToast.LENGTH_SHORT);
            mCarToast.show();
            return;
        }

        if(device.getOutput1LatchStatus()){
            mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("latch_failed"), CarToast.LENGTH_SHORT);
            mCarToast.show();
            return;
        }

        if (!SharedUtils.isSimActivated(device.getSimStatus())){
            mCarToast = CarToast.makeText(getCarContext(), sTranslationManager.getTranslationString("sim_not_activated"), CarToast.LENGTH_SHORT);
            mCarToast.show();
            return;
        }
        OpenGate(device, index);
    }

    /**
     * While offline a tap does nothing. Online, onNextScreen moves to the next page or wraps back
     * to the root.
     */
    private void onLimitRefreshClicked() {
        if (sIsOnline)
            onNextScreen();
    }

    private void onNoInternetRefreshClicked(){
        if(sIsOnline)
            onNextScreen();
    }

    /**
     * On destroy, static state is reset and the disposables are disposed; after that, RxJava
     * disposes anything added at once. Setting the listener to null keeps a second destroy from
     * unregistering it twice.
     */
    private void onLifecycleEvent(LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
        if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
            palAndroidAutoCleanup();
            androidAutoCompositeDisposable.dispose();
            if (networkCallbackListener != null) {
                ConnectivityManager cm =
                        (ConnectivityManager) getCarContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null)
                    cm.unregisterNetworkCallback(networkCallbackListener);
                networkCallbackListener = null;
            }
        }
    }

    /**
     * Runs two seconds after a scan starts. It reads the in-range flag from the first matching
     * database row, so getDevice must return at least one row. It reports the flag to listener,
     * which for local-only devices decides whether the network open runs. A null id does nothing
     * at all: no toast and no listener call.
     */
    private void onBleScanTimeout(Device device, BLEManager.BluetoothScanner listener, Context context) {
        boolean isInRange = false;
        if(device.getId()!=null){
            DormeTorDevice deviceDB;
            ArrayList<DormeTorDevice> deviceDBS = DataBaseManager.getInstance().getDevice(device);
            isInRange = deviceDBS.get(0).isInRange();
            listener.onBluetoothScanDone(isInRange);
            if(isInRange){
                deviceDB = deviceDBS.get(0);
                SharedPreferences preferences = context.getSharedPreferences("NoConnection", Context.MODE_PRIVATE);
                // The offline counter is raised before it is read, and the Bluetooth connect runs
                // only while the counter stays below 5. Otherwise the user is asked to establish a
                // connection first.
                Utils.updateOfflineOpenCounter(preferences);
                if(Utils.getOfflineConnectionCounter(preferences)<5){
                    Utils.setBluetoothOpenFromWidget(context ,true); 
                    BLEManager.getInstance(context.getApplicationContext()).connect(context, mCurrentEpochTime, 8, deviceDB);
                }else{
                    sHandler.post(this::showConnectionRequiredMessage);
                }
            }else{
                // Out of range records Bluetooth status 4. The message blames either range or
                // missing location permission, depending on what BLEManager reports.
                mDualOpenStatusManager.updateValue(mCurrentEpochTime, "BT", 4);
                String msg = BLEManager.getInstance(context).isLocationPermitted() ?
                        sTranslationManager.getTranslationString("device_not_in_range") :
                        sTranslationManager.getTranslationString("location_permission_settings");
                sHandler.post(() -> showBleMessage(msg));
            }
        }
    }

    private static void stopBleScan(Context context) {
        BLEManager.getInstance(context.getApplicationContext()).stopScanWrapper(context);
        Utils.setBluetoothScanExternally(context, false);
    }

    /**
     * The widget listener is set before scanning starts, so a result that arrives at once still
     * reaches it.
     */
    private static void startBleScan(Context context, BLEManager.WidgetListener widgetListener){
        BLEManager.getInstance(context.getApplicationContext()).setWidgetListener(widgetListener);
        Utils.setBluetoothScanExternally(context, true);
        BLEManager.getInstance(context.getApplicationContext()).startScanWrapper(context);
    }

    private void showConnectionRequiredMessage(){
        sLoadingState = 3;
        try {
            invalidate();
        } catch (HostException ignored) {

        }
        showMessage(sTranslationManager.getTranslationString("establish_connection_before_continuing"));
    }

    private void showBleMessage(String message){
        sLoadingState = 3;
        try {
            invalidate();
        } catch (HostException ignored) {

        }
        showMessage(message);
    }

    /**
     * The epoch key goes to the server in hex, so the network request and both status entries
     * share one open; for example 1000 becomes "3e8".
     */
    private void open4gDevice(Context context, Device device, String relay){
        ConnectionManager.getInstance().deviceOpenGate4G(MainApplication.applicationContext, device.getId(), 100, relay, Long.toHexString(mCurrentEpochTime), new Open4gCallback(this, relay, device));
    }

    /**
     * Ignored while a Bluetooth open is running. Otherwise the scan starts, onBleScanTimeout
     * checks range after 2000 ms and the scan stops after 30000 ms, all on bleHandler in that
     * order.
     */
    private void openBleDevice(Context context, Device device, String userId,  BLEManager.BluetoothScanner listener){
        if(!isBluetoothOngoing){
            isBluetoothOngoing = true;
            BleGateListener widgetListener = new BleGateListener(this,context,device,userId);
            bleHandler.post(()->startBleScan(context, widgetListener));
            bleHandler.postDelayed(() -> onBleScanTimeout(device, listener, context), 2000);
            if(bleScanStopRunnable == null)
                bleScanStopRunnable = () -> stopBleScan(context);
            bleHandler.postDelayed(bleScanStopRunnable, 30000);
        }
    }

    /**
     * Clears rather than disposes, so the composite stays usable. It resets the state to
     * NOT_STARTED, the page to 0, next-page to allowed, and the list to empty.
     */
    private void palAndroidAutoCleanup(){
        androidAutoCompositeDisposable.clear();
        sLoadingState = 0;
        sScreenNumber = 0;
        sIsNextAvailable = true;
        sPalGateDevices.clear();
    }

    /**
     * Decides whether a toast for the current open is dropped, using the Bluetooth and network
     * statuses stored under mCurrentEpochTime.
     */
    private boolean shouldSkipStatusUpdate(){
        boolean skipUpdate = false;
        // A zero key, as for network-only opens, never skips.
        if(mCurrentEpochTime!=0){
           // A key missing from the manager skips the toast.
           if(!mDualOpenStatusManager.doesExists(mCurrentEpochTime)) {
                skipUpdate = true;
           }else synchronized (mDualOpenStatusManager) {
                if(mDualOpenStatusManager.getManager().containsKey(mCurrentEpochTime) && mDualOpenStatusManager.getManager().get(mCurrentEpochTime)!=null){
                    // Statuses are compared only when both paths have started; otherwise the toast
                    // shows.
                    if(Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).isBtStarted() && Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).isNetworkStarted()){
                        // Both at 4 while still LOADING shows the toast; outside LOADING, equal
                        // statuses fall to the skip below.
                        if(Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getBtStatus() ==4 && Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getNetworkStatus()==4){
                            if(sLoadingState == 1){
                                return false;
                            }
                        }
                        // Equal statuses skip, for example both 3.
                        if(Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getBtStatus()==Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getNetworkStatus()){
                            return true;
                        }else{
                            // For different statuses, one at 3 while LOADING shows the toast.
                            // Otherwise one at 1 or one at 4 skips: Bluetooth 4 with network 8
                            // skips, while Bluetooth 3 with network 12 after DONE falls through
                            // and shows.
                            if((Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getBtStatus()==3 || Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getNetworkStatus()==3) && sLoadingState == 1){
                                return false;
                            }
                            else if(Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getBtStatus()==1 || Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getNetworkStatus()==1){
                                return true;
                            }else if(Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getBtStatus()==4 || Objects.requireNonNull(mDualOpenStatusManager.getManager().get(mCurrentEpochTime)).getNetworkStatus()==4){
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // True here only when the key was missing.
        return skipUpdate;
    }

    /**
     * Every open callback sends its final text here. A skipped toast leaves mCarToast as it was.
     */
    final void showMessage(String message){
        if(shouldSkipStatusUpdate())
            return;
        mCarToast = CarToast.makeText(getCarContext(), message, CarToast.LENGTH_SHORT);
        mCarToast.show();
    }

    /**
     * Grid for the LOADING state. The tile at openIndex shows only a spinner and its title, with
     * no click handler. The others keep their icon and a click through onDeviceLoadClicked. Each
     * icon follows the output of the relay the device is set to.
     */
    public androidx.car.app.model.Template DeviceLoadTemplate(){
        ItemList.Builder itemsBuilder = new ItemList.Builder();
        sIsNextAvailable = true;
        // Walks the current page's slice, and reaching the end of the list clears
        // sIsNextAvailable. For example, limit 6 on page 1 with 8 devices shows 6 and 7 and stops
        // at 8; a list that exactly fills the page leaves the flag true.
        for (int i = sGridLimit * sScreenNumber; i < (sScreenNumber +1) * sGridLimit; i++) {
            if(i<sPalGateDevices.size()) {
                Device device = sPalGateDevices.get(i);
                int gateIconResId;
                if (SharedUtils.isInSecondRelaySetting(device.getId())){
                    gateIconResId = SharedUtils.getGateAutoDrawable(
                            getCarContext().getApplicationContext(),
                            device.getOutput2Icon(),
                            device.getOutput2Color()
                    );
                }
                else{
                    gateIconResId = SharedUtils.getGateAutoDrawable(
                            getCarContext().getApplicationContext(),
                            device.getOutput1Icon(),
                            device.getOutput1Color()
                    );
                }
                IconCompat gridItemIcon = IconCompat.createWithResource(
                        getCarContext().getApplicationContext(),
                        gateIconResId
                );
                GridItem.Builder gridItemBuilder = new GridItem.Builder();

                CarText.Builder titleBuilder = new CarText.Builder(sPalGateDevices.get(i).getDisplayName());
                CarText title = titleBuilder.build();
                // An empty display name throws IllegalArgumentException and aborts the whole
                // template.
                if (title.isEmpty()) {
                    throw new IllegalArgumentException("The title cannot be null or empty");
                }
                gridItemBuilder.setTitle(title);
                if (i == openIndex){
                    gridItemBuilder.setLoading(true);
                }else{
                    gridItemBuilder.setLoading(false);
                    CarIcon carIcon = new CarIcon.Builder(gridItemIcon).build();
                    gridItemBuilder.setImage(carIcon, GridItem.IMAGE_TYPE_LARGE);
                    OnClickListener onClickListener = () -> onDeviceLoadClicked(device);
                    gridItemBuilder.setOnClickListener(onClickListener);
                }

                GridItem item = gridItemBuilder.build();
                itemsBuilder.addItem(item);
            }else {
                sIsNextAvailable = false;
                break;
            }
        }
        GridTemplate.Builder template = new GridTemplate.Builder();
        template.setSingleList(itemsBuilder.build());
        Action action = Action.APP_ICON;
        template.setHeaderAction(action);
        template.setLoading(false);
        template.setTitle(mTemplateTitle);
        return template.build();
    }

    /**
     * With clearList true it returns an empty grid in loading mode, used for NOT_STARTED and
     * unknown states. With false it builds clickable tiles for the current page as
     * DeviceLoadTemplate does, routed to onDeviceTileClicked.
     */
    public androidx.car.app.model.Template DevicesTemplate(boolean clearList) {
        ItemList.Builder itemsBuilder = new ItemList.Builder();
        if(!clearList) {
            sIsNextAvailable = true;
            for (int i = sGridLimit * sScreenNumber; i < (sScreenNumber + 1) * sGridLimit; i++) {
                if (i < sPalGateDevices.size()) {
                    Device device = sPalGateDevices.get(i);
                    int gateIconResId = SharedUtils.isInSecondRelaySetting(device.getId()) ? SharedUtils.getGateAutoDrawable(
                            getCarContext().getApplicationContext(),
                            device.getOutput2Icon(),
                            device.getOutput2Color()
                    ) : SharedUtils.getGateAutoDrawable(
                            getCarContext().getApplicationContext(),
                            device.getOutput1Icon(),
                            device.getOutput1Color()
                    );
                    IconCompat gridItemIcon = IconCompat.createWithResource(
                            getCarContext().getApplicationContext(),
                            gateIconResId
                    );
                    GridItem.Builder gridItemBuilder = new GridItem.Builder();

                    CarIcon carIcon = new CarIcon.Builder(gridItemIcon).build();
                    gridItemBuilder.setImage(carIcon, GridItem.IMAGE_TYPE_LARGE);

                    CarText.Builder titleBuilder = new CarText.Builder(sPalGateDevices.get(i).getDisplayName());
                    CarText title = titleBuilder.build();
                    if (title.isEmpty()) {
                        throw new IllegalArgumentException("The title cannot be null or empty");
                    }
                    gridItemBuilder.setTitle(title);
                    // Copied into an effectively final local so each click lambda keeps its own
                    // index.
                    int index = i;
                    OnClickListener onClickListener = () -> this.onDeviceTileClicked(device, index);
                    gridItemBuilder.setOnClickListener(onClickListener);
                    GridItem item = gridItemBuilder.build();
                    itemsBuilder.addItem(item);
                } else {
                    sIsNextAvailable = false;
                    break;
                }
            }
            // Falls back to "My Devices" only when the title is null or empty; the initial " " is
            // kept.
            String tempTitle = mTemplateTitle!=null && !mTemplateTitle.isEmpty() ? mTemplateTitle : "My Devices";
            GridTemplate.Builder template = new GridTemplate.Builder();
            template.setSingleList(itemsBuilder.build());
            Action action = Action.APP_ICON;
            template.setHeaderAction(action);
            template.setLoading(false);
            template.setTitle(tempTitle);
            return template.build();
        }else{
            GridTemplate.Builder template = new GridTemplate.Builder();
            Action action = Action.APP_ICON;
            template.setHeaderAction(action);
            template.setLoading(true);
            template.setTitle(mTemplateTitle);
            return template.build();
        }
    }

    /**
     * Message shown once the page limit is reached. Its refresh button calls onNextScreen only
     * while online.
     */
    public androidx.car.app.model.Template LimitReachedTemplate() {
        IconCompat refreshIcon = IconCompat.createWithResource(getCarContext(), R.drawable.ic_baseline_refresh_24);
        Action.Builder refreshAction = new Action.Builder();
        String limitReloadText = sTranslationManager.getTranslationString("refresh");
        // Throws NullPointerException if the "refresh" translation is missing, before any action
        // is built.
        Objects.requireNonNull(limitReloadText);
        refreshAction.setTitle(limitReloadText);
        CarIcon carIcon = new CarIcon.Builder(refreshIcon).build();
        refreshAction.setIcon(carIcon);
        OnClickListener onClickListener = () -> this.onLimitRefreshClicked();
        refreshAction.setOnClickListener(onClickListener);
        Action action = refreshAction.build();
        IconCompat actionIcon = IconCompat.createWithResource(getCarContext(), R.drawable.outline_send_to_mobile_24);

        MessageTemplate.Builder messageTemplate = new MessageTemplate.Builder(sTranslationManager.getTranslationString("android_auto_device_limit"));
        messageTemplate.setLoading(false);
        messageTemplate.setHeaderAction(Action.APP_ICON);
        messageTemplate.addAction(action);
        messageTemplate.setTitle(sTranslationManager.getTranslationString("message"));
        CarIcon templateIcon = new CarIcon.Builder(actionIcon).build();
        messageTemplate.setIcon(templateIcon);
        mMessageTemplate = messageTemplate.build();
        return mMessageTemplate;
    }

    public androidx.car.app.model.Template LoadingTemplate() {
        MessageTemplate.Builder messageTemplate = new MessageTemplate.Builder(" ");
        messageTemplate.setHeaderAction(Action.APP_ICON);
        messageTemplate.setLoading(true);
        messageTemplate.setTitle(" ");
        mMessageTemplate = messageTemplate.build();
        return mMessageTemplate;
    }

    public androidx.car.app.model.Template NoInternetTemplate() {
        IconCompat refreshIcon = IconCompat.createWithResource(getCarContext(), R.drawable.ic_baseline_refresh_24);
        Action.Builder refreshAction = new Action.Builder();
        final String noInternetReload = sTranslationManager.getTranslationString("refresh");
        Objects.requireNonNull(noInternetReload);
        refreshAction.setTitle(noInternetReload);
        CarIcon carIcon = new CarIcon.Builder(refreshIcon).build();
        refreshAction.setIcon(carIcon);
        OnClickListener onClickListener = () -> this.onNoInternetRefreshClicked();
        refreshAction.setOnClickListener(onClickListener);
        Action action = refreshAction.build();
        IconCompat actionIcon = IconCompat.createWithResource(getCarContext(), R.drawable.ic_baseline_not_interested_24);

        MessageTemplate.Builder messageTemplate = new MessageTemplate.Builder(sTranslationManager.getTranslationString("no_internet_connection"));
        messageTemplate.setLoading(false);
        messageTemplate.setHeaderAction(Action.APP_ICON);
        messageTemplate.addAction(action);
        messageTemplate.setTitle(sTranslationManager.getTranslationString("message"));
        CarIcon templateIcon = new CarIcon.Builder(actionIcon).build();
        messageTemplate.setIcon(templateIcon);
        mMessageTemplate = messageTemplate.build();
        return mMessageTemplate;
    }

    public androidx.car.app.model.Template NotPrimaryTemplate() {
        IconCompat actionIcon = IconCompat.createWithResource(getCarContext(), R.drawable.ic_baseline_phonelink_off_24);
        MessageTemplate.Builder messageTemplate = new MessageTemplate.Builder(sTranslationManager.getTranslationString("android_auto_secondary_device"));
        messageTemplate.setLoading(false);
        messageTemplate.setHeaderAction(Action.APP_ICON);
        messageTemplate.setTitle(sTranslationManager.getTranslationString("message"));
        CarIcon templateIcon = new CarIcon.Builder(actionIcon).build();
        messageTemplate.setIcon(templateIcon);
        mMessageTemplate = messageTemplate.build();
        return mMessageTemplate;
    }

    /**
     * Unlike the other message templates, it sets no header action and no buttons.
     */
    public androidx.car.app.model.Template NotRegisteredTemplate() {
        IconCompat actionIcon = IconCompat.createWithResource(getCarContext(), R.drawable.ic_baseline_login_24);
        MessageTemplate.Builder messageTemplate = new MessageTemplate.Builder(sTranslationManager.getTranslationString("android_auto_please_login_alert"));
        messageTemplate.setLoading(false);
        messageTemplate.setTitle(sTranslationManager.getTranslationString("message"));
        CarIcon templateIcon = new CarIcon.Builder(actionIcon).build();
        messageTemplate.setIcon(templateIcon);
        mMessageTemplate = messageTemplate.build();
        return mMessageTemplate;
    }

    /**
     * Marks the tile as loading and redraws, then opens the relay the device is set to. For 4G+BT
     * devices the key is local seconds plus sTimeStampDelta. Local-only devices open over the
     * network only after Bluetooth finds them in range; the rest run Bluetooth and network
     * together and ignore the scan result. Other devices set the key to 0 and open over the
     * network alone.
     */
    public void OpenGate(Device device, int index) {
        openIndex = index;
        sLoadingState = 1;
        try {
            invalidate();
        } catch (HostException ignored) {

        }
        // The normalized serial is used only by the 3G request.
        String serial = SharedUtils.deviceIdNormalizer(device.getId());
        String relay = SharedUtils.isInSecondRelaySetting(device.getId()) ? "2" : "1";
        mCurrentEpochTime = System.currentTimeMillis() / 1000L + sTimeStampDelta;
        if(Utils.is4gBtDevice(device)){
            if(device.getLocalOnly()){
                openBleDevice(getCarContext(), device, sUserId, inRange -> open4gDeviceIfResult(device, relay, inRange));
            }else{
                openBleDevice(getCarContext(), device, sUserId, PalCarScreen::ignoreGateResult);
                open4gDevice(getCarContext(), device, relay);
            }
        }
        else{
            mCurrentEpochTime = 0L;
            ConnectionManager.getInstance().deviceOpenGate3G(MainApplication.applicationContext, serial , 104, relay, new GateOpenCallback(this));
        }
    }

    /**
     * NOT_STARTED (0), 2 and any unknown value show an empty loading grid. DONE clears openIndex
     * and sets the title before showing the normal grid.
     */
    @Override
    public androidx.car.app.model.Template onGetTemplate() {
        getLoadingStateString(sLoadingState);
        switch (sLoadingState) {
            case 0:
            case 2:
            default:
                currentTemplate = DevicesTemplate(true);
                break;
            case 1:
                currentTemplate = DeviceLoadTemplate();
                break;
            case 3:
                openIndex = -1;
                mTemplateTitle = sTranslationManager.getTranslationString("my_devices");
                currentTemplate = DevicesTemplate(false);
                break;
            case 4:
                //Not Registered
                currentTemplate = NotRegisteredTemplate();
                break;
            case 5:
                //Not Primary
                currentTemplate = NotPrimaryTemplate();
                break;
            case 6:
                //Limit Change Reached
                currentTemplate = LimitReachedTemplate();
                break;
            case 7:
                //No Internet
                currentTemplate = NoInternetTemplate();
                break;
        }
        return currentTemplate;
    }

    /**
     * Each call pushes a new page until the count reaches MAX_ALLOWED_TEMPLATE_CHANGES. From page
     * 3 the counter hits 4, resets to 0, and everything pops to the root.
     */
    public void onNextScreen(){
        if (!sIsNextAvailable)
            return;
       if(++sScreenNumber < MAX_ALLOWED_TEMPLATE_CHANGES) {
           getScreenManager().push(new PalCarScreen(getCarContext()));
       } else {
           sScreenNumber = 0;
           getScreenManager().popToRoot();
       }
    }

    /**
     * Checks in priority order: not registered (4), then a non-zero token type (5). After that, a
     * page below the limit gives DONE (3) and any other page gives the limit message (6).
     */
    public void stateSetter() {
        if (!sIsRegistered) {
            sLoadingState = 4; //Not Registered
            return;
        }
        if(sTokenType!=0){
            sLoadingState = 5; //Not Primary
            return;
        }
        if(sScreenNumber < MAX_ALLOWED_TEMPLATE_CHANGES){
            sLoadingState = 3; //Default
        }
        else{
            sLoadingState = 6; //Limit Change Reached
        }
    }

    /**
     * Entry constructor. It sets the grid size and NOT_STARTED, watches the lifecycle for cleanup,
     * loads devices, and reads session data from preferences. It builds the translation manager
     * and main handler before requesting the server time; that callback continues startup. A
     * registered user gets the language from TranslationManager, and anyone else gets the car's
     * locale.
     */
    public PalCarScreen(androidx.car.app.CarContext carContext, int gridLimit) {
        super(carContext);
        sGridLimit = gridLimit;
        sLoadingState = 0;
        getLifecycle().addObserver((androidx.lifecycle.LifecycleEventObserver) (source, event) -> this.onLifecycleEvent(source, event));
        fetchDevices();
        Context context = getCarContext().getApplicationContext();
        sKst = Preferences.from(context).getString("sessionToken");
        sUserId = Preferences.from(context).getString("userId");
        sTokenType = Preferences.from(context).getInt("tokenType");
        sIsRegistered = Preferences.from(context).isUserRegistered();
        String systemLanguage = sIsRegistered ? TranslationManager.getInstance(context).pullDefaultLanguage(context) : SharedUtils.getCurrentLocale(getCarContext()).toString();
        sTranslationManager = TranslationManager.getInstance(getCarContext(), systemLanguage);
        // Built before the network callback and the time request, so their callbacks can post to
        // it.
        sHandler = new Handler(Looper.getMainLooper());

        ConnectivityManager cm =
                (ConnectivityManager) getCarContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            networkCallbackListener = new NetworkCallbackListener(this);
            // API 24 and later follow the default network; older versions listen to any network
            // with internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                cm.registerDefaultNetworkCallback(networkCallbackListener);
            else {
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                cm.registerNetworkCallback(networkRequest, networkCallbackListener);
            }
        }

        ConnectionManager.getInstance().getTimeStamp(sUserId, new TimeStampCallback(this, carContext));
    }

    /**
     * Label for the current sLoadingState value; 2 and unknown values give UNDEFINED.
     */
    private String getLoadingStateString(int state) {
        switch (sLoadingState) {
            case 0:
                return "NOT_STARTED";
            case 1:
                return "LOADING";
            case 3:
                return "DONE";
            case 6:
                return "LIMIT_REACHED";
            case 4:
                return "NOT_REGISTERED";
            case 5:
                return "NOT_PRIMARY";
            case 7:
                return "NO_INTERNET";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * Scanner result for local-only devices: the network open runs only when the device was in
     * range.
     */
    private void open4gDeviceIfResult(Device device, String relay, boolean inRange){
        if(inRange){
            open4gDevice(getCarContext(), device, relay);
        }
    }

    /**
     * Scanner result for devices whose network open already started in parallel.
     */
    private static void ignoreGateResult(boolean inRange) {
    }
}
