/*
 * Abstract base that adds list item-click handling to the dashboard activity base.
 */
package com.mivorio.dev641680.app723642;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
