/*
 * Stand-in for AppIntro's AppIntro2 (com.github.paolorotolo:appintro). The served 4.1.0 is built on the
 * old Support Library and takes android.support fragments, so the tutorial's androidx slides cannot run
 * on it; this one holds only the members the app calls, on androidx: the slides in a ViewPager, a bottom
 * bar with skip, next and done, and the callbacks the app overrides.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro2 extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private LinearLayout bar;
    private Button skip;
    private Button next;
    private Button done;
    private boolean vibrate;
    private int vibrateIntensity = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private int current;

            @Override
            public void onPageSelected(int position) {
                showButtons();
                onSlideChanged(slides.get(current), slides.get(position));
                current = position;
            }
        });
        skip = new Button(this);
        skip.setText("Skip");
        skip.setOnClickListener(v -> onSkipPressed(slides.get(pager.getCurrentItem())));
        next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(v -> {
            vibrate();
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        });
        done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            vibrate();
            onDonePressed(slides.get(pager.getCurrentItem()));
        });
        // The bar holds only the three text buttons; the library's AppIntro2 also shows a page
        // indicator of dots between them, which this stub leaves out.
        bar = new LinearLayout(this);
        bar.addView(skip);
        bar.addView(next);
        bar.addView(done);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        pager.setOffscreenPageLimit(slides.size());
        pager.getAdapter().notifyDataSetChanged();
        showButtons();
    }

    private void showButtons() {
        boolean last = pager.getCurrentItem() == slides.size() - 1;
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    private void vibrate() {
        if (vibrate) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(vibrateIntensity);
        }
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        skip.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setVibrateIntensity(int intensity) {
        this.vibrateIntensity = intensity;
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }
}
