/*
 * Validates caller input for notification center operations and passes valid requests to the
 * NotificationCenterManager singleton, which runs them asynchronously. Each default method checks
 * its arguments first. When the check fails, a non-null listener is answered at once on the
 * calling thread and no request is made: -1 for the unread count, false for every other operation.
 * enableNotificationCenterApi has to succeed first, because the manager sends nothing until its
 * init has run.
 */
package co.garvalor.app.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.garvalor.app.android.notificationcenter.NotificationCenterManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface NotificationCenter {

    String NOTIFICATION_TYPE_ALL = "A";
    String NOTIFICATION_TYPE_TRANSACTIONAL = "T";
    String NOTIFICATION_TYPE_OFFERS = "O";

    /**
     * Accepted values for the type argument of readAll and deleteAll. Any other string, such as
     * "X", is rejected before it reaches the manager.
     */
    static final Set<String> NOTIFICATION_TYPES
            = new HashSet<String>(Arrays.asList(NOTIFICATION_TYPE_ALL, NOTIFICATION_TYPE_TRANSACTIONAL, NOTIFICATION_TYPE_OFFERS));

    /**
     * Single-method callback. T is Integer for the unread count and Boolean for every mark,
     * read-all and delete-all operation.
     */
    interface NotificationCenterListener<T> {
        void onResponse(T response);
    }

    default void enableNotificationCenterApi(@Nullable Context context, @Nullable String baseUrl) {
        // The manager is initialized only when ConfigManager reports that the URL was stored and a
        // context is available. Otherwise the manager is left as it was, and later requests stay
        // unsent.
        if (ConfigManager.getInstance(context).setNotificationCenterUrl(baseUrl) && context != null) {
            NotificationCenterManager.getInstance().init(context);
        }
    }


    default void getUnreadCount(@Nullable String tokenizedCid, @Nullable NotificationCenterListener<Integer> eventListener) {
        // An empty or null id short-circuits to -1. The manager uses the same value for every
        // failure, so callers cannot tell bad input from a failed request.
        if (!TextUtils.isEmpty(tokenizedCid))
            NotificationCenterManager.getInstance().getUnreadCount(tokenizedCid, eventListener);
        else if (eventListener != null)
            eventListener.onResponse(-1);
    }

    default void markRead(@Nullable String tokenizedCid, @Nullable String pid, NotificationCenterListener<Boolean> eventListener) {
        if (!TextUtils.isEmpty(tokenizedCid) && !TextUtils.isEmpty(pid)) {
            NotificationCenterManager.getInstance().markRead(tokenizedCid, pid, eventListener);
        } else if (eventListener != null) {
            eventListener.onResponse(false);
        }
    }


    default void markBulkRead(@Nullable String tokenizedCid, @Nullable List<String> pids,
                              @Nullable NotificationCenterListener<Boolean> eventListener) {
        // A null list and an empty list both count as invalid input, so a bulk call that gets past
        // this check carries at least one id.
        if (!TextUtils.isEmpty(tokenizedCid) && pids != null && !pids.isEmpty()) {
            NotificationCenterManager.getInstance().markRead(tokenizedCid, pids, eventListener);
        } else if (eventListener != null) {
            eventListener.onResponse(false);
        }
    }

    default void markDelete(@Nullable String tokenizedCid, @Nullable String pid, @Nullable NotificationCenterListener<Boolean> eventListener) {
        if (!TextUtils.isEmpty(tokenizedCid) && !TextUtils.isEmpty(pid)) {
            NotificationCenterManager.getInstance().markDelete(tokenizedCid, pid, eventListener);
        } else if (eventListener != null) {
            eventListener.onResponse(false);
        }
    }

    default void markBulkDelete(@Nullable String tokenizedCid, @Nullable List<String> pids,
                                @Nullable NotificationCenterListener<Boolean> eventListener) {
        if (!TextUtils.isEmpty(tokenizedCid) && pids != null && !pids.isEmpty()) {
            NotificationCenterManager.getInstance().markDelete(tokenizedCid, pids, eventListener);
        } else if (eventListener != null) {
            eventListener.onResponse(false);
        }
    }

    default void readAll(@NonNull String tokenizedCid, @NonNull String type,
                         @Nullable NotificationCenterListener<Boolean> eventListener) {
        // The type is checked against NOTIFICATION_TYPES here because the manager posts whatever
        // type it is given.
        if (!TextUtils.isEmpty(tokenizedCid) && !TextUtils.isEmpty(type) && NOTIFICATION_TYPES.contains(type)) {
            NotificationCenterManager.getInstance().readAll(tokenizedCid, type, eventListener);
        } else if (eventListener != null) {
            eventListener.onResponse(false);
        }
    }

    default void deleteAll(@NonNull String tokenizedCid, @NonNull String type,
                           @Nullable NotificationCenterListener<Boolean> eventListener) {
        if (!TextUtils.isEmpty(tokenizedCid) && !TextUtils.isEmpty(type) && NOTIFICATION_TYPES.contains(type)) {
            NotificationCenterManager.getInstance().deleteAll(tokenizedCid, type, eventListener);
        } else if (eventListener != null) {
            eventListener.onResponse(false);
        }
    }

}
