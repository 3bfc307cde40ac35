/*
 * Tests the notifications plugin through the bridge. Each test first allows the microphone dialog
 * opened at start, then posts calls that may open a notification dialog, answers it and reads the
 * reply's data. The posted notifications are checked through the shadow manager: channel, icon,
 * text, replacement by tag and the intent a tap starts.
 */
package ru.seltarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsPluginTest {
  private static final String PLUGIN = "SeltarelNotifications";

  private WebApp app;
  private NotificationManager manager;
  private ShadowNotificationManager notifications;

  @Before
  public void start() {
    app = new WebApp();
    // Answering the start-up microphone dialog here keeps it from being taken for the notification
    // dialog later, since pendingPermissions returns whatever request is last and unanswered.
    app.answerPermissions(true);
    manager = app.activity.getSystemService(NotificationManager.class);
    notifications = shadowOf(manager);
  }

  /** Posts the call, answers the notification dialog, and returns the reply's data. */
  private JSONObject askedAndAnswered(String method, String options, boolean allow) throws Exception {
    // The call is posted before answering, because its reply only comes once the dialog is
    // answered.
    String call = app.post(PLUGIN, method, options);
    app.answerPermissions(allow);
    return app.reply(call).getJSONObject("data");
  }

  @Test
  public void requestNotificationPermissionAnswersTheGrant() throws Exception {
    assertTrue(askedAndAnswered("requestNotificationPermission", "{}", true).getBoolean("granted"));
    // Once granted, a second request replies without a dialog, so call can wait for the reply
    // directly.
    assertTrue(app.call(PLUGIN, "requestNotificationPermission", "{}").getJSONObject("data").getBoolean("granted"));
  }

  @Test
  public void notifyMeasurementShowsATappableNotificationAndTheSameTagReplacesIt() throws Exception {
    assertTrue(askedAndAnswered("notifyMeasurement",
        "{\"title\":\"New measurement\",\"body\":\"120/80\",\"tag\":\"bp-1\",\"profileId\":\"p7\"}", true)
        .getBoolean("shown"));
    // The same tag as the first notification replaces it: one notification remains, carrying the
    // second body, 135/85.
    assertTrue(app.call(PLUGIN, "notifyMeasurement", "{\"title\":\"New measurement\",\"body\":\"135/85\","
        + "\"tag\":\"bp-1\",\"profileId\":\"p7\"}").getJSONObject("data").getBoolean("shown"));

    assertEquals(1, notifications.size());
    Notification notification = notifications.getAllNotifications().get(0);
    assertEquals("seltarel_measurements", notification.getChannelId());
    assertEquals("SELTAREL measurements", manager.getNotificationChannel("seltarel_measurements").getName());
    assertEquals(R.drawable.ic_notification_seltarel, notification.getSmallIcon().getResId());
    assertEquals("135/85", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    // A tap starts MainActivity with the measurement action and extras naming the kind and the
    // profileId given in the options.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("ru.seltarel.app.OPEN_MEASUREMENT", tap.getAction());
    assertEquals("measurement", tap.getStringExtra("seltarelNotificationKind"));
    assertEquals("p7", tap.getStringExtra("seltarelProfileId"));
  }

  @Test
  public void notifyReminderIsNotShownWhenDeniedAndIsOnTheReminderChannelWhenAllowed() throws Exception {
    String options = "{\"title\":\"Time to measure\",\"body\":\"Evening\",\"tag\":\"evening\"}";
    // A denial still resolves the call, with shown false, and posts nothing.
    assertFalse(askedAndAnswered("notifyReminder", options, false).getBoolean("shown"));
    assertEquals(0, notifications.size());

    // The same call asks again after the denial, and once allowed the notification goes on the
    // reminder channel.
    assertTrue(askedAndAnswered("notifyReminder", options, true).getBoolean("shown"));
    Notification notification = notifications.getAllNotifications().get(0);
    assertEquals("seltarel_reminders", notification.getChannelId());
    assertEquals("ru.seltarel.app.OPEN_REMINDER", shadowOf(notification.contentIntent).getSavedIntent().getAction());
  }
}
