// Stand-in for Huawei HMS's HuaweiApiAvailability, which no registry here serves: reports whether
// HMS Core (package com.huawei.hwid) is installed and enabled, via the PackageManager.
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Availability check for HMS Core, answering with ConnectionResult-style codes.
 */
public class HuaweiApiAvailability {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;

    /** Package name of HMS Core. */
    public static final String SERVICES_PACKAGE = "com.huawei.hwid";

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * SUCCESS when HMS Core is installed and enabled, SERVICE_DISABLED when installed but disabled,
     * SERVICE_MISSING otherwise.
     */
    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(SERVICES_PACKAGE, 0);
            return info.enabled ? SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
