/*
 * Builds the screen list from R.array.activity_000_classes: setContentView resolves each class
 * name to its manifest label and keeps the names in classNames, and a tap maps the row position
 * back to the same array through screen().
 */
package com.mivorio.dev641680.app723642;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their titles (their
 * labels in the manifest) and starts the one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity {

	/**
	 * Filled in setContentView and read by screen(); row positions match its indexes because
	 * titles is built index by index from it.
	 */
	private String[] classNames;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected void setContentView() {
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		PackageManager packageManager = getPackageManager();
		for (int i = 0; i < classNames.length; i++) {
			try {
				titles[i] = packageManager.getActivityInfo(screen(i), 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// An entry with no matching activity in the manifest is listed under its bare
				// class name.
				titles[i] = classNames[i];
			}
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setComponent(screen(position)));
	}

	private ComponentName screen(int position) {
		// Names in the array are relative to the package, so an entry such as PlayerActivity
		// becomes the package name plus ".PlayerActivity".
		return new ComponentName(this, getPackageName() + "." + classNames[position]);
	}
}
