// Stand-in for Huawei AGConnect's AGConnectOptionsBuilder, which no registry here serves: loads
// the app's agconnect-services.json asset into an AGConnectOptions.
package com.huawei.agconnect;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Builds {@link AGConnectOptions} from the assets of a Context.
 */
public class AGConnectOptionsBuilder {

    public static final String CONFIG_ASSET = "agconnect-services.json";

    /**
     * A missing, unreadable or malformed file gives options whose every value is null.
     */
    public AGConnectOptions build(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new AGConnectOptions(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new AGConnectOptions(null);
        }
    }
}
