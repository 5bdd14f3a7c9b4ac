/*
 * Callbacks for focus gained, and for focus lost with a ducking flag.
 */
package com.mivorio.dev641680.app723642;

public interface AudioFocusListener {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
