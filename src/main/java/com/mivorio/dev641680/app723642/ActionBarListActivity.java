/*
 * Abstract base for list screens, combining the shared activity base with list item-click
 * handling.
 */
package com.mivorio.dev641680.app723642;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
