/*
 * Toolbar operations for screens: title, visibility, navigation state by number, and the
 * right-hand text button and image with their listeners and hiding.
 */
package com.dormetor.app.interfaces;

import android.widget.TextView;

import com.dormetor.app.utils.SingleClickListener;

public interface IPalToolbar {
    void setToolbarRightImageView(int PmImageId);
    void setToolbarState(int PmState);
    void setToolbarState(int PmState, SingleClickListener PmActionButton);
    void setToolbarRightImageViewClickListener(SingleClickListener PmSingleClickListener);
    void hideToolbarRightImageViewButton();
    void hideToolbarRightTextViewButton();
    void setToolbarTitle(String PmTitle);
    void setToolbarNoInternetText(String PmString);
    /**
     * Returns the text button so the caller can adjust it after setting the listener.
     */
    TextView setToolbarRightButtonClickListener(String PmButtonTxt, SingleClickListener PmSingleClickListener);
    void setToolbarVisibility(int PmVisibility);
}
