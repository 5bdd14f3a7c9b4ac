package com.mivorio.dev641680.app723642;

/**
 * Base of the top screen, which lists the others: it has no parent to go up to.
 */
public abstract class DashboardActivity extends MivorioActivity {

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// With no names, ThemeChecker.isReachable is false for every dashboard.
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The top screen shows no up button.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
