/*
 * Controls a floating action button and its ConstraintLayout container. It covers mode, image,
 * click action, rotation, extra buttons added by id, visibility and a shake animation that can be
 * started and stopped.
 */
package com.dormetor.app.interfaces;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public interface IPalFab {
    void setFabMode(int PmMode);
    void setFabImageResource(int PmImageId);
    void setFabImageDrawable(Drawable PmDrawable);
    void setFabActionClickListener(View.OnClickListener PmOnClickListener);
    void rotateMainFab(boolean PmRotate);

    void addFab(int PmId, View.OnClickListener PmOnClickListener);
    void clearFab();
    void hide();
    void show();

    FloatingActionButton getFab();
    ConstraintLayout getFabCl();

    void shakeFab();
    void stopFabShaking();

    boolean isFabVisible();
}
