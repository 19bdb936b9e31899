/*
 * Callback contract for list actions: opening a gate device and opening its settings with per-user
 * latch flags.
 */
package com.dormetor.app.adapters;

import com.dormetor.app.data.types.DormeTorDevice;

public interface OnAdapterItemClickListener {
    void openGate(DormeTorDevice gate);
    void onSettingsClick(String deviceId, String userId, boolean output1Latch, boolean output2Latch);
}
