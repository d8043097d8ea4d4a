/*
 * Points Robolectric at the watch build's resources by copying the build-system properties and
 * swapping app.ap_ for wearos.ap_ in the resource APK path, so tests run under the wearos package.
 */
package com.app.rtt.wear;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/** Runs the app as the watch build, whose package name holds "wearos" (target/wearos.ap_). */
public class WearOsRunner extends RobolectricTestRunner {
    public WearOsRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties p = new Properties();
        p.putAll(super.getBuildSystemApiProperties());
        // The path must contain app.ap_ for the swap to change anything.
        p.setProperty("android_resource_apk", p.getProperty("android_resource_apk").replace("app.ap_", "wearos.ap_"));
        return p;
    }
}
