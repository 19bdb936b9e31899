/*
 * Polls the server for pending update commands, applies each one to the local device database or
 * to preferences, and reports through IOnCheckUpdatedCompletion whether the local gates hash
 * matches the server's. run sends the check request. If the response holds a handled command with
 * a device id, a PublishSubject counts one emission per returned item, and once the count reaches
 * the item total it compares hashes and calls onDone. Otherwise onDone is called at once.
 * Subscriptions for the check request, the device detail requests and the counting subject go into
 * the caller's CompositeDisposable so the caller can cancel them.
 */
package com.dormetor.app.utils;

import io.reactivex.rxjava3.core.Observer;

import android.content.Context;
import android.os.Bundle;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import com.dormetor.app.MainApplication;
import com.dormetor.app.interfaces.IOnCheckUpdatedCompletion;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.SharedPreferencesElement;
import com.dormetor.shared.data.types.responses.DeviceDetailsRes;
import com.dormetor.shared.data.types.responses.SharedPreferencesUpdateResponse;
import com.dormetor.shared.data.types.responses.SimpleRes;
import com.dormetor.shared.data.types.responses.UserCheckUpdateRes;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckUpdates {

	/**
	 * A match counts only when the stored hash is non-empty, so a database that never stored a
	 * hash always reports a mismatch.
	 */
	private boolean isDeviceHashEqual(String deviceHash) {
		String dbHash = DataBaseManager.getInstance().getGatesHash();
		return dbHash.equals(deviceHash) && !dbHash.equals("");
	}

	/**
	 * Returns true as soon as one item has a non-empty device id and a command in the handled set.
	 * For example, items [1006 with id, 1003 with id] give true on the second item, while items of
	 * only 1006–1008 give false, so run skips item processing and goes straight to the hash check.
	 */
	private boolean isDeviceUpdate(ArrayList<UserCheckUpdateRes.ResData> data) {
		if (data != null && data.size() > 0)
			for (UserCheckUpdateRes.ResData resData : data) {
				if (resData.getDeviceId() != null && resData.getDeviceId().length() != 0) {
					switch (resData.getCmdId().intValue()) {
						case 1001:
						case 1002:
						case 1003: // Remove Device
						case 1004:
						case 1005:
						case 1020: // Invalidate DB
						case 1030: // Shared Preferences Update
							return true;
					}
				}
			}
		return false;
	}

	public void run(
			Context context,
			CompositeDisposable compositeDisposable,
			IOnCheckUpdatedCompletion checkUpdatedCompletion
	) {
		final Bundle firebaseBundle = new Bundle();
		final Preferences preferences = Preferences.from(context);
		firebaseBundle.putString("userPhone", preferences.getString("userId"));
		ConnectionManager.getInstance().userCheckUpdates(
				MainApplication.applicationContext,
				"4",
				new Response() {
					@Override
					public void onSubscribed(Disposable disposable) {
						compositeDisposable.add(disposable);
					}

					@Override
					public void onResponse(final Object response) {
						final UserCheckUpdateRes userCheckUpdateRes = (UserCheckUpdateRes) response;

						// Expected number of subject emissions: the processing loop emits exactly
						// one value per item, either at once or when its request answers.
						final Integer updatesCount = userCheckUpdateRes.getData().size();
						final DataBaseManager db = DataBaseManager.getInstance();
						final ArrayList<UserCheckUpdateRes.ResData> data = (ArrayList<UserCheckUpdateRes.ResData>) userCheckUpdateRes.getData();
						// Acts as a completion counter for the mix of synchronous and asynchronous
						// per-item work.
						final PublishSubject<String> deviceHashSubject = PublishSubject.create();

						if (isDeviceUpdate(data)) {
							checkUpdatedCompletion.onLoading();
							// Subscribes before the loop starts because a PublishSubject does not
							// replay, so values emitted earlier would be lost and the count would
							// never reach updatesCount.
							deviceHashSubject.subscribe(new Observer<String>() {

								Integer onNextCalls = 0;

								@Override
								public void onSubscribe(Disposable disposable) {
									compositeDisposable.add(disposable);
								}

								@Override
								public void onNext(String value) {
									onNextCalls = onNextCalls + 1;
									// With 3 items, the third emission calls onComplete directly,
									// whatever order the responses arrive in, and the hash check
									// then runs once.
									if (onNextCalls.equals(updatesCount)) {
										onComplete();
									}
								}

								@Override
								public void onError(Throwable e) {

								}

								@Override
								public void onComplete() {
									if (isDeviceHashEqual(userCheckUpdateRes.getDevicesHash())) {
										checkUpdatedCompletion.onDone(true);
									} else {
										checkUpdatedCompletion.onDone(false);
									}
								}
							});
						}

						if (isDeviceUpdate(data)) {
							for (UserCheckUpdateRes.ResData resData : data) {
								// Items without a device id still emit, so the counter stays
								// aligned with updatesCount.
								if (resData.getDeviceId() == null || resData.getDeviceId().length() == 0) {
									deviceHashSubject.onNext("Skipping");
									continue;
								}

								// A null op id is replaced by a fixed default before it is passed
								// to the request.
								String opId = resData.getOpId() == null ? "0000-1111-aaaa-bbbb-cccc-dddd-eeee-ffff" : resData.getOpId();
								switch (resData.getCmdId().intValue()) {
									case 1001:
									case 1002:
									case 1005:
									{
										ConnectionManager.getInstance().deviceGetDeviceDetails(MainApplication.applicationContext, resData.getDeviceId(), opId, new Response() {
											@Override
											public void onSubscribed(Disposable disposable) {
												compositeDisposable.add(disposable);
											}

											@Override
											public void onResponse(Object response) {

												DeviceDetailsRes deviceDetailsRes = (DeviceDetailsRes) response;
												Device currentDevice = deviceDetailsRes.getDevice();

												if (currentDevice != null) {
													switch (Utils.getDeviceType(currentDevice)) {
														case 0:
														case 1:
														case 3:
														// These types carry two outputs, stored as two rows:
														// the base id and the id with ":2" appended. Each
														// output that is true is upserted and each other one
														// is deleted.
														case 4: {
															if (currentDevice.getOutput1() != null
																	&& currentDevice.getOutput1()) {
																db.gateUpdater(currentDevice, context);
															} else {
																db.deleteDevice(context, currentDevice.getId());
															}

															// setId changes currentDevice itself, so the first
															// output must be handled before this line. For
															// example, "abc" becomes "abc:2" for the second
															// output.
															currentDevice.setId(currentDevice.getId() + ":2");
															if (currentDevice.getOutput2() != null
																	&& currentDevice.getOutput2()) {
																db.gateUpdater(currentDevice, context);
															} else {
																db.deleteDevice(context, currentDevice.getId());
															}

														}
														break;
														// Type 2 has a single row and is always upserted.
														// Other types change nothing but still emit below.
														case 2: {
															db.gateUpdater(currentDevice, context);
														}
														break;
													}

												}

												// Emits on every response, including a null device,
												// so the count still advances.
												deviceHashSubject.onNext(((SimpleRes) response).getStatus());
											}

											@Override
											public void onFailed(Object response) {
												if (response instanceof SimpleRes) {
													deviceHashSubject.onNext(((SimpleRes) response).getStatus());
												} else {
													deviceHashSubject.onNext("[checkUpdates] DeviceAdd Failed");
												}
											}

										});
									}
									break;
									case 1003: // Remove Device
									{
										// Removes both rows that a two-output device may have
										// stored.
										db.deleteDevice(context, resData.getDeviceId());
										db.deleteDevice(context, resData.getDeviceId() + ":2");
										deviceHashSubject.onNext("[checkUpdates] deviceRemove");
									}
									break;
									case 1006:
									case 1007:
									case 1008:
									{
										deviceHashSubject.onNext("Skipping");
									}
									break;
									case 1020: // Invalidate DB
									{
										// The reload runs synchronously through the caller before
										// this item is counted.
										checkUpdatedCompletion.onReloadDb();
										deviceHashSubject.onNext("[checkUpdates] ReSyncDb");
									}
									break;
									case 1030: // Shared Preferences Update
									{
										ConnectionManager.getInstance().userGetSharedPreferences(
												MainApplication.applicationContext,
												"android",
												opId,
												new Response() {
													@Override
													public void onSubscribed(Disposable disposable) {

													}

													@Override
													public void onResponse(Object response) {
														SharedPreferencesUpdateResponse sharedPreferencesUpdateResponse = (SharedPreferencesUpdateResponse) response;
														Preferences preferences = Preferences.from(context);
														Map<String, ?> prefs = preferences.getAllPrefs();

														List<SharedPreferencesElement> sp = sharedPreferencesUpdateResponse.getSp();

														// Only keys that already exist locally are
														// overwritten, and each value is parsed to the type
														// currently stored. For example, an existing Integer
														// pref with value "5" becomes setInt 5. New keys and
														// stored types other than these four are ignored.
														for (SharedPreferencesElement element : sp) {
															String key = element.getKey();
															if (preferences.isPrefExist(key)) {
																for (Map.Entry<String, ?> entry : prefs.entrySet()) {
																	if (entry.getKey().equals(key)) {
																		if (entry.getValue().getClass().equals(String.class)) {
																			preferences.setString(element.getKey(), element.getValue());
																		} else if (entry.getValue().getClass().equals(Integer.class)) {
																			preferences.setInt(element.getKey(), Integer.valueOf(element.getValue()));
																		} else if (entry.getValue().getClass().equals(Boolean.class)) {
																			preferences.setBoolean(element.getKey(), Boolean.parseBoolean(element.getValue()));
																		} else if (entry.getValue().getClass().equals(Long.class)) {
																			preferences.setLong(element.getKey(), Long.parseLong(element.getValue()));
																		}
																	}
																}
															}
														}

														deviceHashSubject.onNext(((SimpleRes) response).getStatus());
													}

													@Override
													public void onFailed(Object response) {
														if (response instanceof SimpleRes) {
															deviceHashSubject.onNext(((SimpleRes) response).getStatus());
														} else {
															deviceHashSubject.onNext("[checkUpdates] SharedPreferences Failed");
														}
													}
												});
									}
									break;
									default: {
										// Records the unknown command id in the analytics bundle.
										// The item is still counted so completion is not blocked.
										firebaseBundle.putLong("cmdId", resData.getCmdId());
										deviceHashSubject.onNext("Skipping");
									}
								}
							}

						} else {
							if (isDeviceHashEqual(userCheckUpdateRes.getDevicesHash())) {
								checkUpdatedCompletion.onDone(true);
							} else {
								checkUpdatedCompletion.onDone(false);
							}
						}

						// Resets the offline connection counter after any successful response. It
						// runs right after dispatching, before asynchronous items finish.
						Utils.saveOfflineConnectionCounterWithReset(context.getSharedPreferences("NoConnection", Context.MODE_PRIVATE), true);
					}

					@Override
					public void onFailed(Object response) {
						// Logs the failure under the "login" event, then reports onDone(true) so
						// the caller treats a failed check like a matching hash.
						firebaseBundle.putBoolean("checkUpdateFailed", true);
						FirebaseAnalytics.getInstance(context).logEvent("login", firebaseBundle);
						checkUpdatedCompletion.onDone(true);
					}
				});
	}
}
