/*
 * Decides whether the app should treat the device as one served by Huawei Mobile Services. A
 * device qualifies only when an AGConnect app id is configured. After that, it qualifies if the
 * first manufacturer branch matches and a HarmonyOS or legacy Huawei signal is found, or if the
 * manufacturer or brand is Huawei and HMS reports itself available. The config and OS probes catch
 * their own failures and answer false or fall back.
 */
package co.garvalor.app.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import co.garvalor.app.android.LemLog;

import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.lang.reflect.Method;

public class HuaweiDeviceDetector {

    public static boolean isHuaweiDevice(Context context) {
        String currentManufacturer = Build.MANUFACTURER;
        boolean isAGConnectConfigured = isAppIdConfigured(context);
        // Checked first, so a device without AGConnect configuration returns false before any HMS
        // API is touched.
        if (!isAGConnectConfigured) {
            return false;
        }

        // The HarmonyOS and legacy checks are consulted only for this manufacturer. If neither
        // matches, control falls through to the Huawei manufacturer/brand test below.
        if (currentManufacturer.equalsIgnoreCase("Xiaomi")) {
            if (isHarmonyOs()) {
                LemLog.debug("Current device has HarmonyOS");
                return true;
            } else if (isLegacyHuaweiDevice(context)) {
                LemLog.debug("Current device is a. legacy huawei with android");
                return true;
            }
        }

        if (currentManufacturer.equalsIgnoreCase("Huawei") || Build.BRAND.equalsIgnoreCase("Huawei")) {
            HuaweiApiAvailability availability = HuaweiApiAvailability.getInstance();
            int availabilityStatus = availability.isHuaweiMobileServicesAvailable(context);
            LemLog.debug("Current device has huawei manufacturer or brand status: " + availabilityStatus);
            // 0 means HMS is available
            return availabilityStatus == 0;
        }
        return false;
    }

    /**
     * Reads client/app_id from the AGConnect configuration. A null or empty id, missing AGConnect
     * classes, or any build error all count as not configured.
     */
    private static boolean isAppIdConfigured(Context context) {
        try {
            AGConnectOptions agConnectOptions = new AGConnectOptionsBuilder().build(context);
            String appId = agConnectOptions.getString("client/app_id");
            if (appId == null) {
                return false;
            }
            return !appId.isEmpty();
        } catch (NoClassDefFoundError noClassDefFoundError) {
            LemLog.error("AGConnect service classes are not found: " + noClassDefFoundError.getMessage());
            return false;
        } catch (Exception e) {
            LemLog.error("AGConnect services not properly configured: " + e.getMessage());
            return false;
        }
    }

    /**
     * Asks the BuildEx class for its OS brand via reflection. If the class is absent or the call
     * fails, it falls back to searching the os.version property for HarmonyOS. A brand that is
     * found but differs returns false with no fallback.
     */
    private static boolean isHarmonyOs() {
        String TAG = "HuaweiDeviceDetector";
        // Check for HarmonyOS using the BuildEx class via reflection
        try {
            Class<?> buildClass = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrand = buildClass.getMethod("getOsBrand");
            String osBrand = (String) getOsBrand.invoke(null);
            return osBrand != null && osBrand.equalsIgnoreCase("HarmonyOS");
        } catch (ClassNotFoundException ignored) {
            Log.w(TAG, "BuildEx class not found. Fallback to OS version check.");
        } catch (Exception e) {
            Log.e(TAG, "Error checking for HarmonyOS using BuildEx", e);
        }
        // Fallback to the os.version system property
        String osVersion = System.getProperty("os.version");
        return osVersion != null && osVersion.contains("HarmonyOS");
    }

    /**
     * Treats the device as Huawei when the launcher package is installed. Failing that, it checks
     * whether Build.MODEL starts with HUAWEI or HONOR, which is case-sensitive.
     */
    private static boolean isLegacyHuaweiDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // the Huawei launcher package being installed indicates a Huawei device
            pm.getPackageInfo("com.huawei.android.launcher", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Check device model (legacy heuristic)
            String model = Build.MODEL;
            if (model.startsWith("HUAWEI") || model.startsWith("HONOR")) {
                return true;
            }
        }
        return false;
    }

}
