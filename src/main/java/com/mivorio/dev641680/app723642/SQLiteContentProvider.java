/*
 * Abstract ContentProvider base that keeps one Boolean flag per calling thread.
 */
package com.mivorio.dev641680.app723642;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
