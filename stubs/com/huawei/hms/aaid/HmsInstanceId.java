// Stand-in for Huawei HMS's HmsInstanceId, which no registry here serves: issues push tokens
// derived from the app id, the scope and a per-install id kept in SharedPreferences.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Token issuer for one app install. The same app id and scope always give the same token on the
 * same install; a fresh install (cleared preferences) gives a new one.
 */
public class HmsInstanceId {

    /** Status code for a missing app id. */
    public static final int ERROR_ARGUMENTS_INVALID = 907135000;

    private static final String PREFS_NAME = "com.huawei.hms.aaid";
    private static final String KEY_INSTANCE_ID = "instance_id";

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        return new HmsInstanceId(appContext != null ? appContext : context);
    }

    /**
     * Returns the token for the app id and scope. Fails when the app id is null or empty.
     */
    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) {
            throw new ApiException(ERROR_ARGUMENTS_INVALID, "app id is empty");
        }
        String seed = appId + "|" + scope + "|" + getInstanceId();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * The per-install id, created on first use. Synchronized so concurrent callers agree on one.
     */
    private String getInstanceId() {
        synchronized (HmsInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_INSTANCE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_INSTANCE_ID, id).commit();
            }
            return id;
        }
    }
}
