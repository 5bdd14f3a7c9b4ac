/*
 * Runnable that starts an animation on a view, holding the view only weakly. It does nothing once
 * the view has been collected.
 */
package com.mivorio.dev641680.app723642;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View v, Animation a) {
        viewRef = new WeakReference<View>(v);
        animation = a;
    }

    @Override
    public final void run() {
        View v = viewRef.get();
        Animation a = animation;
        if ((v != null) && (a != null)) {
            // GONE views are neither laid out nor drawn, so no animation is started on them.
            if (v.getVisibility() != View.GONE) {
                v.startAnimation(a);
            }
        }
    }
}
