/*
 * A side-menu widget that inflates its layout into itself and fills its labels from
 * TranslationManager. It shows the stored user name, the stored picture and the app version, and
 * forwards taps on its items to one OnMenuItemClicked listener. refresh reloads the name and
 * picture from Preferences and can be called again after they change. updateLanguage stores a new
 * language and re-reads the translated labels.
 */
package com.dormetor.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dormetor.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class SideMenuView extends LinearLayout implements View.OnClickListener {

    private static final int MENU_STATE_USER = 0;
    private static final int MENU_STATE_DEFAULT = 1;
    public static final int USER_LOGGED_IN = 0;
    public static final int USER_LOGGED_OUT = 1;

    /**
     * SOURCE retention drops the annotation at compile time, so it has no runtime effect on
     * setUserState.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface UserState {
    }

    private Context mContext;
    private ImageView mUserImage;
    private boolean userHasPicture = false;
    private boolean userLoggedIn = false;
    private int mMenuState = MENU_STATE_DEFAULT;
    private OnMenuItemClicked mListener;
    private TextView mLanguageTv, mVersionTv, mHelloTv, mAddNewGateTv;
    private TranslationManager mTranslationManager;
    private boolean mShowHidden = true;


    public SideMenuView(Context context) {
        super(context);
        init(context);
    }

    public SideMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SideMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor ends here. The layout must be inflated before refresh and the findViewById
     * lookups, since they all search the inflated children.
     */
    private void init(Context context) {
        mContext = context;
        // With this view as root, inflate attaches the layout and returns this view.
        // setClickable(true) therefore applies to the menu itself, letting it take taps that would
        // otherwise reach views behind it.
        LayoutInflater.from(mContext).inflate(R.layout.view_side_menu_v2, this).setClickable(true);
        mTranslationManager = TranslationManager.getInstance(mContext);
        refresh();
        mLanguageTv = (TextView) this.findViewById(R.id.language);
        mVersionTv = (TextView) this.findViewById(R.id.versionTV);
        mHelloTv = (TextView) this.findViewById(R.id.hello);
        mAddNewGateTv = (TextView) this.findViewById(R.id.addGate);
        TextView resetDataBase = (TextView) findViewById(R.id.resetDataBase);
        resetDataBase.setOnClickListener(this);

        Bitmap source = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);
        RoundedBitmapDrawable disRound = RoundedBitmapDrawableFactory.create(
                this.getResources(), source);
        disRound.setCircular(true);
        ImageView userImage = (ImageView) this.findViewById(R.id.userImage);
        userImage.setOnClickListener(this);
        TextView version = (TextView) this.findViewById(R.id.version);
        version.setOnClickListener(this);
        mLanguageTv.setOnClickListener(this);
        mLanguageTv.setText(mTranslationManager.getTranslationString("language"));
        mVersionTv.setText(mTranslationManager.getTranslationString("version"));
        mHelloTv.setText(mTranslationManager.getTranslationString("hello"));
        resetDataBase.setText(mTranslationManager.getTranslationString("reset_database"));
        mAddNewGateTv.setText(mTranslationManager.getTranslationString("add_new_gate"));
        mAddNewGateTv.setOnClickListener(this);

        // If the package lookup fails, the version label shows an empty string.
        String versionName = "";
        int code = -1;
        try {
            PackageInfo pInfo = null;
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
            code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        version.setText(versionName);


    }

    /**
     * chosenLanguage is an index that TranslationManager maps to a language code. The locale is
     * stored and the translation map rebuilt before the labels are re-read, so they pick up the
     * new strings. Only these four labels are re-read; the reset-database text set in init keeps
     * its earlier value.
     */
    public void updateLanguage(int chosenLanguage) {
        String chosenLanguageString = mTranslationManager.getLanguageCode(chosenLanguage);
        Locale newLocale = new Locale(chosenLanguageString);
        mTranslationManager.storeDefaultLanguage(newLocale, mContext);
        mTranslationManager.populatePickedLanguageHashMap(mContext);
        mLanguageTv.setText(mTranslationManager.getTranslationString("language"));
        mAddNewGateTv.setText(mTranslationManager.getTranslationString("add_new_gate"));
        mVersionTv.setText(mTranslationManager.getTranslationString("version"));
        mHelloTv.setText(mTranslationManager.getTranslationString("hello"));
    }


    /**
     * Reads userName, defaulting to "User", and userImage from Preferences on each call, and
     * decodes the image string with Utils.stringImageToBitmap. An empty stored value leaves
     * whatever picture the view already shows.
     */
    public void refresh() {
        String userName = Preferences.from(mContext).getString("userName", "User");
        TextView userNameTV = (TextView) this.findViewById(R.id.userName);
        userNameTV.setText(userName);
        String userImage = Preferences.from(mContext).getString("userImage", "");
        if (!userImage.equals("")) {
            Bitmap userImageBitmap = Utils.stringImageToBitmap(userImage);
            CircleImageView circleImageView = this.findViewById(R.id.userImage);
            circleImageView.setImageBitmap(userImageBitmap);
        }

    }

    /**
     * Wraps the bitmap in a circular RoundedBitmapDrawable and sets it as the drawable. Nothing is
     * written to Preferences, so a later refresh with a stored image replaces it.
     */
    public void setUserImage(Bitmap image) {
        Bitmap source = image;
        RoundedBitmapDrawable disRound = RoundedBitmapDrawableFactory.create(
                this.getResources(), source);
        disRound.setCircular(true);
        ImageView userImage = (ImageView) this.findViewById(R.id.userImage);
        userImage.setImageDrawable(disRound);
    }


    @Override
    public void onClick(View v) {
        // Taps that arrive before setOnMenuItemClickListener is called are ignored. Each case
        // matches a view that init gave this class as click listener, and updateUserImage passes
        // this menu to the listener.
        if (mListener != null)
            switch (v.getId()) {
                case R.id.userImage:
                    mListener.updateUserImage(this);
                    break;
                case R.id.language:
                    mListener.chooseLanguage();
                    break;
                case R.id.version:
                    mListener.logs();
                    break;
                case R.id.resetDataBase:
                    mListener.resetDataBase();
                    break;
                case R.id.addGate:
                  mListener.addNewGate();

                    break;
            }


    }

    /**
     * One callback per clickable menu item, each invoked from onClick on the UI thread.
     */
    public interface OnMenuItemClicked {

        public void updateUserImage(SideMenuView v);

        public void chooseLanguage();

        public void logs();

        public void resetDataBase();

        public void addNewGate();
    }

    /**
     * Only one listener is held. A later call replaces the earlier one, and passing null turns
     * click forwarding off.
     */
    public void setOnMenuItemClickListener(OnMenuItemClicked listener) {
        mListener = listener;

    }

    public void logoutUser(){

        setUserState(USER_LOGGED_OUT);

    }

    public void setUserState(@UserState int state) {

    }


}
