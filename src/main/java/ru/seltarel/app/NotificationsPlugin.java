/*
 * Capacitor plugin that asks for notification permission and posts measurement or reminder
 * notifications from JavaScript calls. On Android 13 and later without the grant, each public
 * method first requests the "notifications" permission and continues in its matching callback. The
 * two notification kinds share one builder path that creates the channel, builds a tap intent back
 * into MainActivity and posts. Calls resolve with either {granted} or {shown}.
 */
package ru.seltarel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

/**
 * The "notifications" alias declared here is the key every getPermissionState and
 * requestPermissionForAlias call below uses.
 */
@CapacitorPlugin(
    name = "SeltarelNotifications",
    permissions = @Permission(
        alias = "notifications",
        strings = { "android.permission.POST_NOTIFICATIONS" }
    )
)
public class NotificationsPlugin extends Plugin {
    private static final String MEASUREMENT_CHANNEL_ID = "seltarel_measurements";
    private static final String REMINDER_CHANNEL_ID = "seltarel_reminders";

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        if (needsNotificationPermission()) {
            // The third argument must name a method marked @PermissionCallback. That callback
            // resolves with the resulting grant state rather than failing on denial.
            requestPermissionForAlias("notifications", call, "notificationPermissionRequestResult");
            return;
        }

        resolvePermission(call);
    }

    @PluginMethod
    public void notifyMeasurement(PluginCall call) {
        if (needsNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "notificationPermissionResult");
            return;
        }

        showMeasurementNotification(call);
    }

    @PluginMethod
    public void notifyReminder(PluginCall call) {
        if (needsNotificationPermission()) {
            requestPermissionForAlias("notifications", call, "reminderNotificationPermissionResult");
            return;
        }

        showReminderNotification(call);
    }

    @PermissionCallback
    private void notificationPermissionRequestResult(PluginCall call) {
        resolvePermission(call);
    }

    @PermissionCallback
    private void notificationPermissionResult(PluginCall call) {
        // The state is checked again because the user may have refused. A refusal resolves shown
        // false without posting.
        if (needsNotificationPermission()) {
            resolve(call, false);
            return;
        }

        showMeasurementNotification(call);
    }

    @PermissionCallback
    private void reminderNotificationPermissionResult(PluginCall call) {
        if (needsNotificationPermission()) {
            resolve(call, false);
            return;
        }

        showReminderNotification(call);
    }

    private void showMeasurementNotification(PluginCall call) {
        showNotification(call, MEASUREMENT_CHANNEL_ID, "SELTAREL measurements", "Bluetooth blood pressure measurements", "measurement");
    }

    private void showReminderNotification(PluginCall call) {
        showNotification(call, REMINDER_CHANNEL_ID, "SELTAREL reminders", "Blood pressure measurement reminders", "reminder");
    }

    // kind ("measurement" or "reminder") feeds the fallback tag, the intent action and the extra
    // that MainActivity can read.
    private void showNotification(PluginCall call, String channelId, String channelName, String channelDescription, String kind) {
        createChannel(channelId, channelName, channelDescription);

        Intent intent = new Intent(getContext(), MainActivity.class);
        String tag = call.getString("tag");
        // A missing or empty tag becomes kind plus the current time, for example "reminder:1700"
        // at time 1700. Untagged calls therefore get separate notifications unless they fall in
        // the same millisecond.
        String effectiveTag = tag == null || tag.isEmpty() ? kind + ":" + System.currentTimeMillis() : tag;
        String profileId = call.getString("profileId", "");
        // Gives each kind its own action, for example "<package>.OPEN_MEASUREMENT", so intents for
        // the two kinds differ.
        intent.setAction(getContext().getPackageName() + ".OPEN_" + kind.toUpperCase(Locale.ROOT));
        intent.putExtra("seltarelNotificationKind", kind);
        intent.putExtra("seltarelProfileId", profileId);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity on top of the stack instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Same tag yields the same notification id, so a repeated tag replaces the earlier notification
        int notificationId = effectiveTag.hashCode() & 0x7fffffff;
        // The masked, non-negative id doubles as the request code. FLAG_UPDATE_CURRENT refreshes
        // the extras when a tag is reposted, and FLAG_IMMUTABLE keeps the intent fixed.
        PendingIntent contentIntent = PendingIntent.getActivity(
            getContext(),
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Defaults to title "SELTAREL" and an empty body when JavaScript omits them.
        String title = call.getString("title", "SELTAREL");
        String body = call.getString("body", "");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelId)
            .setSmallIcon(R.drawable.ic_notification_seltarel)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(contentIntent)
            .setAutoCancel(true);

        // A SecurityException from notify is reported as shown false rather than rejecting the
        // call.
        try {
            NotificationManagerCompat.from(getContext()).notify(notificationId, builder.build());
            resolve(call, true);
        } catch (SecurityException error) {
            resolve(call, false);
        }
    }

    // Below API 33 there is no runtime notification permission, so this is always false there.
    private boolean needsNotificationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED;
    }

    private void resolvePermission(PluginCall call) {
        JSObject result = new JSObject();
        // Reports the state after any request, so a denial resolves granted false, not an error.
        result.put("granted", !needsNotificationPermission());
        call.resolve(result);
    }

    private void createChannel(String channelId, String channelName, String channelDescription) {
        // Channels exist only from Android 8. On older versions the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(channelDescription);
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before every post. Re-creating an existing channel id keeps its user settings and
        // only updates name and description.
        manager.createNotificationChannel(channel);
    }

    private void resolve(PluginCall call, boolean shown) {
        JSObject result = new JSObject();
        result.put("shown", shown);
        call.resolve(result);
    }
}
