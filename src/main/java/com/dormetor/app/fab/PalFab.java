/*
 * Manages a MotionLayout that holds a main floating action button and a stack of extra buttons
 * above it, and animates them between the `start` and `end` constraint sets. `mFabList` keeps the
 * main button at index 0. Each added button is chained above the one before it. `addFab`,
 * `rotateMainFab` and `shakeFab` each rebuild both constraint sets from the live layout and change
 * the main button's rotation, so the last of these calls decides what the next transition does.
 * `shakeFab` installs a listener that keeps bouncing between the states until `stopFabShaking`
 * removes it. The mode and show/hide methods only toggle the container's visibility.
 */
package com.dormetor.app.fab;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.IntDef;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dormetor.app.R;
import com.dormetor.app.interfaces.IPalFab;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class PalFab implements IPalFab {

	private AppCompatActivity mAppCompatActivity;

	private FloatingActionButton mMainFab;
	private MotionLayout mFabMotionLayout;

	/**
	 * Index 0 is the main button, added in the constructor and re-added by `clearFab`, so loops
	 * over extra buttons start at 1.
	 */
	private List<FloatingActionButton> mFabList = new ArrayList<>();

	/**
	 * `NONE` hides the container, while `SINGLE` and `INTERCOM_USERS` both just show it.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({PalFabMode.NONE, PalFabMode.SINGLE, PalFabMode.INTERCOM_USERS})
	public @interface PalFabMode
	{
		int NONE = 0;
		int SINGLE = 1;
		int INTERCOM_USERS = 3;
	}

	/**
	 * Looks both views up in the activity's current content, so the activity's layout must already
	 * contain them; otherwise the fields stay null and only `setFabActionVisibility` and `getFab`
	 * guard against that.
	 */
	public PalFab(AppCompatActivity activity)
	{
		mAppCompatActivity = activity;
		mFabMotionLayout = mAppCompatActivity.findViewById(R.id.fabMotionLayout);
		mMainFab = mAppCompatActivity.findViewById(R.id.main_fab);
		mFabList.add(mMainFab);
	}

	private void setFabActionVisibility(int visibility)
	{
		if (mFabMotionLayout != null)
		{
			mFabMotionLayout.setVisibility(visibility);
		}
	}

	/**
	 * The new button gets a generated id so constraints can refer to it. Both sets are then cloned
	 * from the live layout, so they include the new child before it is reconnected. Each extra
	 * button `i` sits 24 px above button `i-1` and is aligned to its start and end edges. For
	 * example, with the main button plus two extras, extra 2 sits 24 px above extra 1, which sits
	 * 24 px above the main button.
	 */
	@Override
	public void addFab(@DrawableRes int drawableRes, View.OnClickListener onClickListener)
	{
		FloatingActionButton fab = new FloatingActionButton(mAppCompatActivity, null);
		fab.setId(View.generateViewId());
		ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fab.setImageResource(drawableRes);
		fab.setOnClickListener(onClickListener);
		mFabMotionLayout.addView(fab, layoutParams);
		mFabList.add(fab);

		ConstraintSet startConstraintSet = mFabMotionLayout.getConstraintSet(R.id.start);
		startConstraintSet.clone(mFabMotionLayout);

		ConstraintSet endConstraintSet = mFabMotionLayout.getConstraintSet(R.id.end);
		endConstraintSet.clone(mFabMotionLayout);

		for (int i = 1; i < mFabList.size(); i++)
		{
			startConstraintSet.connect(mFabList.get(i).getId(), ConstraintSet.BOTTOM, mFabList.get(i - 1).getId(), ConstraintSet.TOP, 24);
			startConstraintSet.connect(mFabList.get(i).getId(), ConstraintSet.END, mFabList.get(i - 1).getId(), ConstraintSet.END);
			startConstraintSet.connect(mFabList.get(i).getId(), ConstraintSet.START, mFabList.get(i - 1).getId(), ConstraintSet.START);
			// In the start state the extras are shifted 500 px along X, and the end state returns
			// them to 0, so a transition to `end` slides them into place.
			startConstraintSet.setTranslationX(mFabList.get(i).getId(), 500);

			endConstraintSet.connect(mFabList.get(i).getId(), ConstraintSet.BOTTOM, mFabList.get(i - 1).getId(), ConstraintSet.TOP, 24);
			endConstraintSet.connect(mFabList.get(i).getId(), ConstraintSet.END, mFabList.get(i - 1).getId(), ConstraintSet.END);
			endConstraintSet.connect(mFabList.get(i).getId(), ConstraintSet.START, mFabList.get(i - 1).getId(), ConstraintSet.START);
			endConstraintSet.setTranslationX(mFabList.get(i).getId(), 0);
		}

		// Once at least one extra button exists, the end state also turns the main button 45
		// degrees.
		if (mFabList.size() > 1)
		{
			startConstraintSet.setRotation(mMainFab.getId(), 0);
			endConstraintSet.setRotation(mMainFab.getId(), 45);
		}

		startConstraintSet.applyTo(mFabMotionLayout);
		endConstraintSet.applyTo(mFabMotionLayout);
	}

	/**
	 * Removes every extra button from the layout, resets the list to the main button alone and
	 * animates back to the start state.
	 */
	@Override
	public void clearFab()
	{
		for (int i = 1; i < mFabList.size(); i++)
		{
			mFabMotionLayout.removeView(mFabList.get(i));
		}

		mFabList.clear();
		mFabList.add(mMainFab);
		mFabMotionLayout.transitionToState(R.id.start);
	}

	/**
	 * Overwrites any earlier rotations with 0 at start and 180 at end. `reverse` set to true
	 * animates back to 0, and false turns the button to 180.
	 */
	@Override
	public void rotateMainFab(boolean reverse)
	{
		ConstraintSet startConstraintSet = mFabMotionLayout.getConstraintSet(R.id.start);
		startConstraintSet.clone(mFabMotionLayout);

		ConstraintSet endConstraintSet = mFabMotionLayout.getConstraintSet(R.id.end);
		endConstraintSet.clone(mFabMotionLayout);

		startConstraintSet.setRotation(mMainFab.getId(), 0);
		endConstraintSet.setRotation(mMainFab.getId(), 180);

		startConstraintSet.applyTo(mFabMotionLayout);
		endConstraintSet.applyTo(mFabMotionLayout);

		if (reverse)
		{
			mFabMotionLayout.transitionToState(R.id.start);
		}
		else
		{
			mFabMotionLayout.transitionToState(R.id.end);
		}
	}

	/**
	 * Targets the most recently added button, or the main button when none were added. For
	 * example, after two `addFab` calls the list size is 3 and index 2 receives the listener. The
	 * two image setters below follow the same rule.
	 */
	@Override
	public void setFabActionClickListener(View.OnClickListener onClickListener)
	{
		if (mFabList.size() == 1)
		{
			mMainFab.setOnClickListener(onClickListener);
		}
		else
		{
			mFabList.get(mFabList.size() - 1).setOnClickListener(onClickListener);
		}
	}

	@Override
	public void setFabImageDrawable(Drawable drawable)
	{
		if (mFabList.size() == 1)
		{
			mMainFab.setImageDrawable(drawable);
		}
		else
		{
			mFabList.get(mFabList.size() - 1).setImageDrawable(drawable);
		}
	}

	@Override
	public void setFabImageResource(int id)
	{
		if (mFabList.size() == 1)
		{
			mMainFab.setImageResource(id);
		}
		else
		{
			mFabList.get(mFabList.size() - 1).setImageResource(id);
		}
	}

	@Override
	public void setFabMode(@PalFabMode int palFabMode)
	{
		switch (palFabMode)
		{
			case PalFabMode.NONE:
				setFabActionVisibility(View.GONE);
				break;
			case PalFabMode.SINGLE:
			case PalFabMode.INTERCOM_USERS:
				setFabActionVisibility(View.VISIBLE);
				break;
			// Unknown mode values leave visibility unchanged.
			default:
				break;
		}
	}

	/**
	 * Start and end rotate the main button to 24 and 48 degrees. The listener reverses direction
	 * after each completed transition, so the button keeps swinging between the two angles.
	 */
	@Override
	public void shakeFab()
	{
		ConstraintSet startConstraintSet = mFabMotionLayout.getConstraintSet(R.id.start);
		startConstraintSet.clone(mFabMotionLayout);

		ConstraintSet endConstraintSet = mFabMotionLayout.getConstraintSet(R.id.end);
		endConstraintSet.clone(mFabMotionLayout);

		startConstraintSet.setRotation(mMainFab.getId(), 24);
		endConstraintSet.setRotation(mMainFab.getId(), 48);

		startConstraintSet.applyTo(mFabMotionLayout);
		endConstraintSet.applyTo(mFabMotionLayout);

		mFabMotionLayout.setTransitionListener(new MotionLayout.TransitionListener()
		{
			@Override
			public void onTransitionStarted(MotionLayout motionLayout, int i, int i1)
			{

			}

			@Override
			public void onTransitionChange(MotionLayout motionLayout, int i, int i1, float v)
			{

			}

			@Override
			public void onTransitionCompleted(MotionLayout motionLayout, int i)
			{
				if (mFabMotionLayout.getCurrentState() == R.id.start)
				{
					mFabMotionLayout.transitionToEnd();
				}
				else
				{
					mFabMotionLayout.transitionToStart();
				}
			}

			@Override
			public void onTransitionTrigger(MotionLayout motionLayout, int i, boolean b, float v)
			{

			}
		});

		mFabMotionLayout.transitionToEnd();
	}

	/**
	 * The listener is cleared first so the final `transitionToStart` does not trigger another
	 * bounce.
	 */
	@Override
	public void stopFabShaking()
	{
		mFabMotionLayout.setTransitionListener(null);
		mFabMotionLayout.transitionToStart();
	}

	@Override
	public FloatingActionButton getFab()
	{
		if (mMainFab != null)
		{
			return mMainFab;
		}

		return null;
	}

	/**
	 * The returned MotionLayout is a ConstraintLayout subclass.
	 */
	@Override
	public ConstraintLayout getFabCl()
	{
		return mFabMotionLayout;
	}

	@Override
	public void hide()
	{
		mFabMotionLayout.setVisibility(View.GONE);
	}

	/**
	 * Both INVISIBLE and GONE report false.
	 */
	@Override
	public boolean isFabVisible()
	{
		return mFabMotionLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public void show()
	{
		mFabMotionLayout.setVisibility(View.VISIBLE);
	}
}
