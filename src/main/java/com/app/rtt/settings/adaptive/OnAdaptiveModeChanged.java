/*
 * Callback through which a listener is handed an AdaptiveMode when a mode changes.
 */
package com.app.rtt.settings.adaptive;

public interface OnAdaptiveModeChanged {
    void onModeChanged(AdaptiveMode mode);
}
