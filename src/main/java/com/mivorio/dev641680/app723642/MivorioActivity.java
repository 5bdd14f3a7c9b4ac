package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen. onCreate sets the screen's own layout through the no-argument
 * setContentView() hook, then sets up the action bar: hidden unless isToolbarEnabled(), with an up
 * button when isParentReachable(). A screen's parent is the dashboard that lists it: the launcher,
 * which lists the screens of getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

	private static final String TAG = "MivorioActivity";

	/** Time after the screen is created at which onDelayedAdLoad runs. */
	private static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen may go up to its parent: the screen must be one of those its parent
	 * lists, and wear the look named (only "material", the AppCompat theme, shows an up button).
	 */
	public static class ThemeChecker {
		public boolean isReachable(MivorioActivity activity, String theme) {
			// The simple name is used, to match the entries of getParentClassNamesArray.
			String name = activity.getClass().getSimpleName();
			// All three must hold: the "material" look, a theme that defines colorPrimary, and
			// this class among the parent's listed names.
			return "material".equals(theme)
					&& activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true)
					&& Arrays.asList(activity.getParentClassNamesArray()).contains(name);
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when the window (status bar) takes the toolbar's swatch color. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names (simple names in this package) of the screens that this screen's parent lists. */
	public abstract String[] getParentClassNamesArray();

	/** True when up goes back to the calling screen instead of the parent dashboard. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets this screen's layout; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the theme and window are ready when the layout is built.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// Null when the theme has no action bar; then the bar is neither shown with an up button
		// nor hidden.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's colors (background, title), once the screen has built its own views.
		ActionBar actionBar = getSupportActionBar();
		// The bar's themed context can differ from the activity's, such as a dark bar on a light
		// theme. Without a bar, the activity's own colors are used.
		Context toolbarContext = actionBar != null ? actionBar.getThemedContext() : this;
		int swatch = ActivityStyler.resolveColor(this, R.attr.colorPrimary);
		// setStatusBarColor exists only from API 21. A swatch of -1 means no color.
		if (getHandleCustomWindowColor() && swatch != -1 && Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(swatch);
		}
		onToolbarSwatchReady(swatch, ActivityStyler.resolveColor(toolbarContext, android.R.attr.textColorPrimary));
		// Cancelled in onDestroy, so it never runs on a destroyed screen.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Runs a while after the screen is created, so ads load after the screen's content. */
	public void onDelayedAdLoad() {
	}

	/** Called once the toolbar's colors are known; a color of -1 means none. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu, for a menu already inflated with the given inflater;
	 * allInOverflow moves every item to the overflow.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean allInOverflow) {
		if (allInOverflow) {
			for (int i = 0; i < menu.size(); i++) {
				// The items stay in the menu; they only leave the bar.
				menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!isDetailActivity()) {
				// The launch intent opens the parent dashboard. CLEAR_TOP with SINGLE_TOP returns
				// to an existing instance instead of stacking a new one.
				Intent parent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				// Null when the package has no launcher entry; the screen is then only finished.
				if (parent != null) {
					startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			}
			// Finishes in both cases, so a detail screen goes back to whichever screen started it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
