/*
 * Wraps the activity's toolbar, title and drawer layout so screens can set the title, the
 * navigation icon and its action, and the optional right-hand text button and image. The toolbar,
 * title and drawer are found once in the constructor. The right-hand views and the no-internet
 * text are looked up again on each call. setToolbarState picks the navigation icon and listener by
 * a numeric state.
 */
package com.dormetor.app.implementations;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dormetor.app.R;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.Utils;

public class PalToolbar implements IPalToolbar {

    private AppCompatActivity  mAppCompatActivity;
    private Toolbar            mToolbar;
    private DrawerLayout       mDrawer;
    private TextView           mTitle;

    /**
     * Must run after the layout holding toolbar and drawer_layout is set, since these views are
     * found and cached only here.
     */
    public PalToolbar(AppCompatActivity PmAppCompatActivity)
    {
        mAppCompatActivity = PmAppCompatActivity;
        mToolbar = mAppCompatActivity.findViewById(R.id.toolbar);
        mTitle = mToolbar.findViewById(R.id.title);
        mDrawer = mAppCompatActivity.findViewById(R.id.drawer_layout);
    }

    @Override
    public void setToolbarNoInternetText(String PmString)
    {
        // This view is searched for in the whole activity, not inside the toolbar.
        TextView tv = mAppCompatActivity.findViewById(R.id.noInternetTv);
        tv.setText(PmString);

    }

    @Override
    public TextView setToolbarRightButtonClickListener(String PmButtonTxt, SingleClickListener PmSingleClickListener)
    {
        // Makes the text button visible and returns it, so the caller can keep adjusting it.
        TextView rightButtonToolbar = mToolbar.findViewById(R.id.rightButtonTv);
        rightButtonToolbar.setText(PmButtonTxt);
        rightButtonToolbar.setVisibility(View.VISIBLE);
        rightButtonToolbar.setOnClickListener(PmSingleClickListener);
        return rightButtonToolbar;
    }

    @Override
    public void setToolbarRightImageView(int PmImageId)
    {
        // Only sets the image. The view becomes visible through
        // setToolbarRightImageViewClickListener, so call both to show a working button.
        ImageView imageView = mToolbar.findViewById(R.id.rightToolbarImageView);
        imageView.setImageResource(PmImageId);
    }

    @Override
    public void setToolbarRightImageViewClickListener(SingleClickListener PmSingleClickListener)
    {
        ImageView imageView = mToolbar.findViewById(R.id.rightToolbarImageView);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(PmSingleClickListener);
    }

    @Override
    public void setToolbarState(int PmState)
    {
        // Passing null makes state 2 use its default back action.
        setToolbarState(PmState, null);
    }

    @Override
    public void setToolbarState(int PmState, SingleClickListener PmActionButton)
    {
        // States other than 1, 2 and 3 match no case and leave the current icon and listener
        // unchanged.
        switch (PmState)
        {
            case 1: // hamburger icon toggles the drawer
                mToolbar.setNavigationIcon(R.drawable.baseline_dehaze_36);
                mToolbar.setNavigationOnClickListener(new SingleClickListener() {
                    @Override
                    public void performClick(View PpView) {
                        Boolean isOpened;
                        // isOpened is false when there is no drawer view at the start edge.
                        isOpened = mDrawer.isDrawerOpen(Gravity.START);
                        if (isOpened)
                            mDrawer.closeDrawers();
                        else
                            mDrawer.openDrawer(Gravity.START);
                    }
                });
                break;
            case 2: // back arrow, default action pops the back stack
                mToolbar.setNavigationIcon(R.drawable.baseline_arrow_back_36);
                // A null action gets a listener that first hides the keyboard and then pops the
                // top entry of the support fragment manager's back stack. Otherwise the given
                // listener is used as is.
                mToolbar.setNavigationOnClickListener(PmActionButton == null ? new SingleClickListener()
                {
                    @Override
                    public void performClick(View v)
                    {
                        Utils.hideSoftKeyboard(mAppCompatActivity);
                        mAppCompatActivity.getSupportFragmentManager().popBackStack();
                    }
                } : PmActionButton);

                break;
            case 3: // no navigation icon
                mToolbar.setNavigationIcon(R.drawable.empty_icon);
                // The null listener drops any action set by an earlier state.
                mToolbar.setNavigationOnClickListener(null);
                break;
        }
    }

    @Override
    public void hideToolbarRightImageViewButton()
    {
        // GONE rather than INVISIBLE, so the view takes no space until the listener setter shows
        // it again.
        mToolbar.findViewById(R.id.rightToolbarImageView).setVisibility(View.GONE);
    }

    @Override
    public void hideToolbarRightTextViewButton()
    {
        mToolbar.findViewById(R.id.rightButtonTv).setVisibility(View.GONE);
    }

    @Override
    public void setToolbarTitle(String PpTitle)
    {
        mTitle.setText(PpTitle);
    }

    @Override
    public void setToolbarVisibility(int PpVisibility)
    {
        mToolbar.setVisibility(PpVisibility);
    }
}
