/*
 * A RecyclerView that drops its adapter as soon as it is detached from the window, so the adapter
 * and its item views are released along with the list.
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the views it currently holds, instead
        // of keeping them for a later adapter.
        this.swapAdapter(null, true);
    }
}
