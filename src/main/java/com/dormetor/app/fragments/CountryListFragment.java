/*
 * Shows a searchable list of countries and passes the one the user picks to a delegate given to
 * getInstance. onViewCreated first gets the activity and translations, then sets up the toolbar
 * and button, ties the search box to the adapter's filter, and builds the adapter last because it
 * needs the list view. Tapping the row labelled with the translated "custom" string opens a dialog
 * instead of choosing at once. There the user types a prefix of up to four characters, which
 * textChange checks on every edit and which is written to the item before it reaches the delegate.
 */
package com.dormetor.app.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.dormetor.app.R;
import com.dormetor.app.adapters.CountryListAdapter;
import com.dormetor.app.data.types.CountryDetails;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalCountryList;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.validators.CustomPrefixValidator;
import com.dormetor.app.validators.ValidationErrorException;
import com.dormetor.shared.TranslationManager;

import java.util.List;

public class CountryListFragment extends Fragment {
    private EditText                     etCountry;
    private ListView                     mListView;
    private ImageView                    mResetCountrySearch;
    /**
     * Static, so every instance shares it and it holds the delegate from the latest getInstance
     * call; it stays set when the system recreates the fragment.
     */
    private static IPalCountryList       mCountryListDelegate;
    private CountryListAdapter           adapter;
    private TranslationManager           mTranslationManager;
    private List<CountryDetails>         countries;
    private AppCompatActivity            mActivity;
    private IPalToolbar                  mPalToolbar;

    /**
     * The list is stored on the instance only, not in the arguments bundle; a recreated fragment
     * reads it again.
     */
    public static CountryListFragment getInstance(final List<CountryDetails> countries, IPalCountryList delegate) {
        // Set before the fragment exists, because the field belongs to the class rather than to
        // the new instance.
        mCountryListDelegate = delegate;
        final CountryListFragment countryListFragment = new CountryListFragment();
        countryListFragment.countries = countries;
        return countryListFragment;
    }

    /**
     * Returns no extras, so view model factories asked through this fragment get no default
     * creation extras from it.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_country_list, container, false);
    }

    /**
     * Builds a new adapter over the full countries list on each call, which drops any filter the
     * old adapter held; onViewCreated calls it once and the reset icon calls it again.
     */
    private void initAdapter() {
        adapter = new CountryListAdapter(getContext(), countries);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the item from the adapter attached to the list, so the position is
                // resolved against what that adapter currently serves.
                CountryDetails item = (CountryDetails) parent.getAdapter().getItem(position);
                // The custom row is recognised by the same translated label that onViewCreated
                // passes to Utils.getCountryList when it builds the list itself.
                if(item.getCountry().equals(mTranslationManager.getTranslationString("custom")))
                    manualPrefix(item);
                else mCountryListDelegate.onCountryChosen(item);
            }
        });
    }

    /**
     * Puts a toolbar on the activity with its right image button hidden and its right button given
     * an empty label and no listener.
     */
    private void initToolbar() {
        mPalToolbar = new PalToolbar(mActivity);
        mPalToolbar.setToolbarState(2);
        mPalToolbar.hideToolbarRightImageViewButton();
        mPalToolbar.setToolbarRightButtonClickListener("", null);
    }

    /**
     * Lets the user type a prefix for the custom row; the delegate hears of the choice only after
     * a valid entry and a press of the positive button.
     */
    private void manualPrefix(CountryDetails item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LinearLayout dialogContainer = new LinearLayout(mActivity);
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogContainer.setOrientation(LinearLayout.VERTICAL);
        dialogContainer.setLayoutParams(linParams);
        dialogContainer.setGravity(Gravity.CLIP_VERTICAL);
        // setPadding takes raw pixels, so this spacing does not scale with screen density.
        dialogContainer.setPadding(50, 2, 50, 2);

        final EditText et = new EditText(mActivity);
        et.setHint(mTranslationManager.getTranslationString("country_code"));
        et.setInputType(InputType.TYPE_CLASS_PHONE);
        dialogContainer.addView(et, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setTitle(mTranslationManager.getTranslationString("country_code_title"));
        builder.setView(dialogContainer);
        // The back key and taps outside do not close the dialog, so only its two buttons end it.
        builder.setCancelable(false);
        builder.setPositiveButton(mTranslationManager.getTranslationString("ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Writes the prefix into the list's own item, so the custom row keeps this code if
                // the user picks it again.
                item.countryCode = et.getText().toString();
                mCountryListDelegate.onCountryChosen(item);
            }
        });
        builder.setNegativeButton(mTranslationManager.getTranslationString("cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
        // Disable the positive button
        final Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        // The empty field has not been validated yet, so OK stays off until an edit passes
        // textChange.
        positiveButton.setEnabled(false);
        // Limit the input to 4 characters
        et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        // Text watcher to validate the entered custom prefix
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // textChange has already set the button and text colour before it throws, so here
                // the failure is only logged.
                try {
                    textChange(s.toString(), et, positiveButton);
                } catch (ValidationErrorException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mActivity and mTranslationManager must be set here, because the list fallback, toolbar,
        // button and hint below all use them.
        if(getActivity() != null){
            mActivity = (AppCompatActivity)getActivity();
            mTranslationManager = TranslationManager.getInstance(mActivity);
        }
        // Recreated by the system, the fragment has no list; it reads the one that its callers pass.
        if (countries == null)
            countries = Utils.getCountryList(mActivity, mTranslationManager.getTranslationString("custom"));
        initToolbar();
        initFab();
        mResetCountrySearch = view.findViewById(R.id.countryResetSearch);
        etCountry = view.findViewById(R.id.etCountry);
        etCountry.setHint(mTranslationManager.getTranslationString("country_name"));
        etCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The reset icon is shown, with a click handler, only while the search box holds
                // text; when the box is empty it is hidden and its handler removed.
                if (s.length() > 0) {
                    mResetCountrySearch.setVisibility(View.VISIBLE);
                    mResetCountrySearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // setText("") fires this watcher at once, which hides the icon and
                            // filters with an empty query; initAdapter then replaces the adapter
                            // with a new one over the full list.
                            if (CountryListFragment.this.etCountry != null) {
                                CountryListFragment.this.etCountry.setText("");
                                if (mActivity != null)
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initAdapter();
                                        }
                                    });
                            }
                        }
                    });
                }
                else {
                    mResetCountrySearch.setVisibility(View.GONE);
                    mResetCountrySearch.setOnClickListener(null);
                }
                // Runs on every edit, including one that empties the box, so clearing the text
                // sends "" to the adapter's filter.
                adapter.getFilter().filter(s.toString());
            }
        });
        // The list view must be found before initAdapter, which attaches the adapter to it and
        // sets its click listener.
        mListView = view.findViewById(R.id.lv);
        //Set the Countries in the adapter
        initAdapter();
    }

    /**
     * Builds a CustomPrefixValidator for each call. On success it enables the button and turns the
     * text black. On failure it disables the button, turns the text red and rethrows the
     * exception.
     */
    public void textChange(final String str, final EditText et, final Button button) throws ValidationErrorException {
        try {
            final CustomPrefixValidator validator = new CustomPrefixValidator();
            validator.validated(str);
            //If an exception has not been thrown by now, enable the button and set the color to black
            button.setEnabled(true);
            et.setTextColor(Color.BLACK);
        } catch (final ValidationErrorException e) {
            //If an exception has been thrown, disable the button and set the color to red
            button.setEnabled(false);
            et.setTextColor(Color.RED);
            // Rethrown after the interface update, so callers see the failure but must handle the
            // checked exception.
            throw e;
        }
    }

    /**
     * Creates a PalFab on the activity and sets its mode; it keeps no reference to it afterwards.
     */
    private void initFab(){
        PalFab palFab = new PalFab(mActivity);
        palFab.setFabMode(0);
    }
}
