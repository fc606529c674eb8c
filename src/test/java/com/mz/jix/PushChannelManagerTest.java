/*
 * Exercises PushChannelManager's notification channel work against the platform
 * NotificationManager: the default channel made at app start, channels built from JSON, updates,
 * deletion, groups, clearing notifications and the channel settings screen. Results are read back
 * from the application's NotificationManager and from Robolectric shadows rather than from the
 * push manager itself. Only the settings test launches the main activity first, reading the
 * started intent from it.
 */
package com.mz.jix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;

import com.mz.jix.launcher.AppTestRunner;
import com.mz.jix.launcher.Start;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PushChannelManagerTest
{
	private final PushChannelManager _push = PushChannelManager.instance();
	private final NotificationManager _manager =
		RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

	@Test
	public void appStartMakesTheDefaultChannelAndDropsTheFcmFallback() throws Exception {
		// getAllChannelDetails gives a JSON string whose "channels" array lists each channel with
		// its settings.
		JSONArray channels = new JSONObject(_push.getAllChannelDetails()).getJSONArray("channels");
		assertEquals(1, channels.length());
		JSONObject channel = channels.getJSONObject(0);
		assertEquals("default", channel.getString("id"));
		assertEquals("Notifications", channel.getString("name"));
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getInt("importance"));
		assertEquals("[100,200,200,200]", channel.getJSONArray("vibrationPattern").toString());
		assertTrue(channel.getBoolean("enableVibration"));

		// A channel with this id, importance 3, is created by hand so initializeDefaultChannel can
		// be seen deleting it.
		_manager.createNotificationChannel(new NotificationChannel("fcm_fallback_notification_channel", "x", 3));
		_push.initializeDefaultChannel(RuntimeEnvironment.getApplication());
		assertNull(_manager.getNotificationChannel("fcm_fallback_notification_channel"));
	}

	@Test
	public void channelFromJsonTakesItsSettingsAndDefaultsTheSound() {
		// -65536 is 0xFFFF0000 as a signed int, Color.RED; enableVibration is false here, yet with
		// a vibration pattern given the channel ends up vibrating, and a light colour turns lights
		// on.
		assertTrue(_push.createChannelFromJson("{\"id\":\"news\",\"name\":\"News\",\"importance\":4,"
			+ "\"vibrationPattern\":[0,50],\"lightColor\":-65536,\"group\":\"g\",\"enableVibration\":false}"));
		assertTrue(_push.createChannelFromJson("{\"id\":\"quiet\",\"name\":\"Quiet\",\"importance\":2,"
			+ "\"enableVibration\":false,\"enableLights\":false,\"sound\":\"events_push.aac\"}"));
		// A missing id or text that is not JSON returns false and creates nothing.
		assertFalse(_push.createChannelFromJson("{\"name\":\"no id\",\"importance\":2}"));
		assertFalse(_push.createChannelFromJson("not json"));

		NotificationChannel news = _manager.getNotificationChannel("news");
		assertEquals(NotificationManager.IMPORTANCE_HIGH, news.getImportance());
		assertArrayEquals(new long[] { 0, 50 }, news.getVibrationPattern());
		assertTrue(news.shouldVibrate());
		assertEquals(Color.RED, news.getLightColor());
		assertTrue(news.shouldShowLights());
		assertEquals("g", news.getGroup());
		// With no "sound" key the channel gets the events_push raw resource as an android.resource
		// URI; quiet names events_push.aac and gets the same URI.
		assertEquals("android.resource://" + Core.appPackageName() + "/" + R.raw.events_push, news.getSound().toString());
		NotificationChannel quiet = _manager.getNotificationChannel("quiet");
		assertFalse(quiet.shouldVibrate());
		assertFalse(quiet.shouldShowLights());
		assertEquals(news.getSound(), quiet.getSound());
		assertNull(_manager.getNotificationChannel("no id"));
	}

	@Test
	public void updateDeleteGroupClearAndSettings() {
		_push.updateChannel("default", "Alerts", "All alerts");
		// Updating a channel that does not exist does not create it.
		_push.updateChannel("absent", "Absent", "none");
		assertEquals("Alerts", _manager.getNotificationChannel("default").getName());
		assertEquals("All alerts", _manager.getNotificationChannel("default").getDescription());
		assertNull(_manager.getNotificationChannel("absent"));

		_push.deleteChannel("default");
		assertNull(_manager.getNotificationChannel("default"));

		_push.createNotificationGroup("g", "Game");
		assertEquals("Game", _manager.getNotificationChannelGroup("g").getName());

		// One posted notification on "news", which clearNotifications has to remove.
		_manager.notify(1, new Notification.Builder(RuntimeEnvironment.getApplication(), "news").build());
		_push.clearNotifications();
		assertEquals(0, shadowOf(_manager).size());

		MainActivity activity = Start.launch(Start.launchIntent()).get();
		_push.openChannelSettings("news");
		// The settings intent is started from the activity, carrying the package and the channel
		// id as extras.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(Arrays.asList(activity.getPackageName(), "news"), Arrays.asList(
			settings.getStringExtra(Settings.EXTRA_APP_PACKAGE), settings.getStringExtra(Settings.EXTRA_CHANNEL_ID)));
	}
}
