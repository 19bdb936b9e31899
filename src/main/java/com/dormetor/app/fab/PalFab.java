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

/**
 * Keeps the main fab at index 0 of mFabList and each added fab after it, in the order they were
 * added. Every method that picks a fab by index relies on this order.
 */
public class PalFab implements IPalFab {

	private AppCompatActivity mAppCompatActivity;

	private FloatingActionButton mMainFab;
	private MotionLayout mFabMotionLayout;

	/**
	 * The list owns the order of the fab stack: the main fab comes first and the newest fab comes
	 * last.
	 */
	private List<FloatingActionButton> mFabList = new ArrayList<>();

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({PalFabMode.NONE, PalFabMode.SINGLE, PalFabMode.INTERCOM_USERS})
	public @interface PalFabMode
	{
		int NONE = 0;
		int SINGLE = 1;
		// SINGLE and INTERCOM_USERS have the same effect in setFabMode. Any value outside this set
		// leaves visibility unchanged.
		int INTERCOM_USERS = 3;
	}

	public PalFab(AppCompatActivity activity)
	{
		mAppCompatActivity = activity;
		// Either lookup returns null if the activity layout lacks the view. Only
		// setFabActionVisibility tolerates a missing motion layout; every other method
		// dereferences it.
		mFabMotionLayout = mAppCompatActivity.findViewById(R.id.fabMotionLayout);
		mMainFab = mAppCompatActivity.findViewById(R.id.main_fab);
		mFabList.add(mMainFab);
	}

	private void setFabActionVisibility(int visibility)
	{
		// Guards against an activity layout that has no fabMotionLayout.
		if (mFabMotionLayout != null)
		{
			mFabMotionLayout.setVisibility(visibility);
		}
	}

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

		// The start and end sets are rebuilt from the current layout on every add, so the
		// constraints already applied to earlier fabs are reapplied as well.
		ConstraintSet startConstraintSet = mFabMotionLayout.y(R.id.start);
		startConstraintSet.e(mFabMotionLayout);

		ConstraintSet endConstraintSet = mFabMotionLayout.y(R.id.end);
		endConstraintSet.e(mFabMotionLayout);

		// Starts at 1 because index 0, the main fab, has no predecessor. Every other fab is tied
		// only to the fab just before it, so the list order decides the stacking.
		for (int i = 1; i < mFabList.size(); i++)
		{
			startConstraintSet.g(mFabList.get(i).getId(), ConstraintSet.BOTTOM, mFabList.get(i - 1).getId(), ConstraintSet.TOP, 24);
			startConstraintSet.f(mFabList.get(i).getId(), ConstraintSet.END, mFabList.get(i - 1).getId(), ConstraintSet.END);
			startConstraintSet.f(mFabList.get(i).getId(), ConstraintSet.START, mFabList.get(i - 1).getId(), ConstraintSet.START);
			startConstraintSet.j(mFabList.get(i).getId()).f.j = 500;

			endConstraintSet.g(mFabList.get(i).getId(), ConstraintSet.BOTTOM, mFabList.get(i - 1).getId(), ConstraintSet.TOP, 24);
			endConstraintSet.f(mFabList.get(i).getId(), ConstraintSet.END, mFabList.get(i - 1).getId(), ConstraintSet.END);
			endConstraintSet.f(mFabList.get(i).getId(), ConstraintSet.START, mFabList.get(i - 1).getId(), ConstraintSet.START);
			endConstraintSet.j(mFabList.get(i).getId()).f.j = 0;
		}

		// Changes the main fab only when at least one other fab follows it in the list.
		if (mFabList.size() > 1)
		{
			startConstraintSet.j(mMainFab.getId()).f.b = 0;
			endConstraintSet.j(mMainFab.getId()).f.b = 45;
		}

		startConstraintSet.b(mFabMotionLayout);
		endConstraintSet.b(mFabMotionLayout);
	}

	@Override
	public void clearFab()
	{
		for (int i = 1; i < mFabList.size(); i++)
		{
			mFabMotionLayout.removeView(mFabList.get(i));
		}

		mFabList.clear();
		mFabMotionLayout.H(R.id.start);
	}

	@Override
	public void rotateMainFab(boolean reverse)
	{
		ConstraintSet startConstraintSet = mFabMotionLayout.y(R.id.start);
		startConstraintSet.e(mFabMotionLayout);

		ConstraintSet endConstraintSet = mFabMotionLayout.y(R.id.end);
		endConstraintSet.e(mFabMotionLayout);

		startConstraintSet.j(mMainFab.getId()).f.b = 0;
		endConstraintSet.j(mMainFab.getId()).f.b = 180;

		startConstraintSet.b(mFabMotionLayout);
		endConstraintSet.b(mFabMotionLayout);

		// With reverse set, the layout goes to the start state; otherwise it goes to the end
		// state.
		if (reverse)
		{
			mFabMotionLayout.H(R.id.start);
		}
		else
		{
			mFabMotionLayout.H(R.id.end);
		}
	}

	@Override
	public void setFabActionClickListener(View.OnClickListener onClickListener)
	{
		// With only the main fab present, it is the target; otherwise the most recently added fab
		// is.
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
			default:
				break;
		}
	}

	@Override
	public void shakeFab()
	{
		ConstraintSet startConstraintSet = mFabMotionLayout.y(R.id.start);
		startConstraintSet.e(mFabMotionLayout);

		ConstraintSet endConstraintSet = mFabMotionLayout.y(R.id.end);
		endConstraintSet.e(mFabMotionLayout);

		startConstraintSet.r(mMainFab.getId(), 24);
		endConstraintSet.r(mMainFab.getId(), 48);

		startConstraintSet.b(mFabMotionLayout);
		endConstraintSet.b(mFabMotionLayout);

		// This replaces any transition listener set earlier. It stays installed until
		// stopFabShaking sets it to null, so each completed transition triggers the next call.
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
					mFabMotionLayout.G();
				}
				else
				{
					mFabMotionLayout.s(0);
				}
			}

			@Override
			public void onTransitionTrigger(MotionLayout motionLayout, int i, boolean b, float v)
			{

			}
		});

		mFabMotionLayout.G();
	}

	@Override
	public void stopFabShaking()
	{
		// The listener must be cleared before the final call, or the completion callback would
		// keep reacting.
		mFabMotionLayout.setTransitionListener(null);
		mFabMotionLayout.s(0);
	}

	@Override
	public FloatingActionButton getFab()
	{
		// Returns null when main_fab was not found in the activity layout.
		if (mMainFab != null)
		{
			return mMainFab;
		}

		return null;
	}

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
