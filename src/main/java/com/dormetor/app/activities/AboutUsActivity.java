/*
 * Shows a static about page. onCreate inflates the layout, fetches the translation singleton,
 * tints the WebView background, builds a toolbar titled with the translated "about_us" string
 * whose button goes back, and finally loads a bundled HTML asset into the WebView.
 */
package com.dormetor.app.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.dormetor.app.R;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.shared.TranslationManager;

public class AboutUsActivity extends AppCompatActivity {

    private TranslationManager mTranslationManager;

    private void initToolbar() {

        IPalToolbar palToolbar = new PalToolbar(this);
        palToolbar.setToolbarTitle(mTranslationManager.getTranslationString("about_us"));
        palToolbar.setToolbarState(2, new SingleClickListener() {
            @Override
            public void performClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // Must be set before initToolbar runs, since the toolbar title is read from it.
        mTranslationManager = TranslationManager.getInstance(this);

        WebView webView = findViewById(R.id.about_us_web_view);
        webView.setBackgroundColor(getResources().getColor(R.color.dark_grey));

        initToolbar();

        webView.loadUrl("file:///android_asset/aboutUs.html");
    }
}
