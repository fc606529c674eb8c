/*
 * Manages Android notification channels: it builds them from JSON settings, creates groups,
 * renames, deletes and lists channels as JSON, and opens a channel's system settings page.
 * Channels exist only from API 26 (O), so every method checks the SDK level and, below it, does
 * nothing, returns false or lists no channels. Callers reach one lazily created instance through
 * instance(). Most methods use the system NotificationManager of Core's application context; the
 * overload of createChannelFromJson and initializeDefaultChannel use the Context passed to them.
 * initializeDefaultChannel derives its settings from the importance level, while
 * createChannelFromJson reads each setting from the JSON with defaults.
 */
package com.mz.jix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushChannelManager {

    /**
     * JSON keys shared by createChannelFromJson (input) and getAllChannelDetails (output). On
     * output, sound and audioAttributes hold platform objects instead of the input's sound name,
     * and group is read on input but not listed.
     */
    private static final String kGroupName = "group",
    kSoundName = "sound",
    kAudioAttributesName = "audioAttributes",
    kIdName = "id",
    kNameName = "name",
    kDescriptionName = "description",
    kImportanceName = "importance",
    kBypassDndName = "bypassDnd",
    kLockScreenVisibilityName = "lockscreenVisibility",
    kShowBadgeName = "showBadge",
    kVibrationPatternName = "vibrationPattern",
    kLightColorName = "lightColor",
    kEnableLightsName = "enableLights",
    kEnableVibrationName = "enableVibration";

    private static PushChannelManager _instance;

    /**
     * Created on first call. The class has no instance fields, so every instance behaves the same.
     */
    public static PushChannelManager instance()
    {
        if (_instance == null) {
            _instance = new PushChannelManager();
        }
        return _instance;
    }

    /**
     * Maps an importance level to badge, do-not-disturb bypass, lights and vibration. Every level
     * shows a badge; only HIGH and MAX bypass DND; LOW and above enable lights; DEFAULT and above
     * vibrate with the shared pattern. Any other value, including IMPORTANCE_NONE, falls to the
     * default branch, which turns all three off.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setChannelSettingsBasedOnImportance(@NonNull NotificationChannel notificationChannel, int channelImportance )
    {

      // The platform reads a pattern as alternating off and on durations in milliseconds, starting
      // with a delay: wait 100, vibrate 200, wait 200, vibrate 200.
      long vibrationPattern[] = new long[]{100, 200, 200, 200};
      notificationChannel.setShowBadge( true );

      switch ( channelImportance ) {

        /*
             No bypass DND, no lights, no vibration
         */
        case NotificationManager.IMPORTANCE_MIN: // min
          notificationChannel.setBypassDnd(false);
          notificationChannel.enableLights(false);
          notificationChannel.enableVibration(false);
          break;

        /*
            No bypass DND, lights, no vibration
         */
        case NotificationManager.IMPORTANCE_LOW: // low
          notificationChannel.setBypassDnd(false);
          notificationChannel.enableLights(true);
          notificationChannel.enableVibration(false);
          notificationChannel.setVibrationPattern(vibrationPattern);
          break;

        /*
            No bypass DND, lights & vibration
         */
        case NotificationManager.IMPORTANCE_DEFAULT: // default
          notificationChannel.setBypassDnd(false);
          notificationChannel.enableLights(true);
          notificationChannel.enableVibration(true);
          notificationChannel.setVibrationPattern(vibrationPattern);
          break;

        /*
            Bypass DND, lights & vibration
         */
        case NotificationManager.IMPORTANCE_HIGH: // high
          notificationChannel.setBypassDnd(true);
          notificationChannel.enableLights(true);
          notificationChannel.enableVibration(true);
          notificationChannel.setVibrationPattern(vibrationPattern);
          break;

        /*
            Bypass DND, lights & vibration
         */
        case NotificationManager.IMPORTANCE_MAX: // max
          notificationChannel.setBypassDnd(true);
          notificationChannel.enableLights(true);
          notificationChannel.enableVibration(true);
          notificationChannel.setVibrationPattern(vibrationPattern);
          break;

        default: // any other importance: no bypass DND, no lights, no vibration
          notificationChannel.setBypassDnd(false);
          notificationChannel.enableLights(false);
          notificationChannel.enableVibration(false);
      }

    }

    /**
     * Cancels every notification this app has posted.
     */
    void clearNotifications()
    {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        NotificationManager notificationManager = Core.getApp().getApplicationContext().getSystemService(NotificationManager.class);
        if (notificationManager != null) {
          notificationManager.cancelAll();
        }
      }
    }

    boolean createChannelFromJson( String channelSettingsAsJsonString )
    {
      // Delegate to the context-taking overload
      return createChannelFromJson(Core.getApp().getApplicationContext(), channelSettingsAsJsonString);
    }

  /**
   * Creating a group with an id that already exists updates its name instead of failing.
   */
  void createNotificationGroup( String groupId, String groupName )
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationManager notificationManager = Core.getApp().getApplicationContext().getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
      }
    }
  }

  void deleteChannel( String channelId )
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationManager notificationManager = Core.getApp().getApplicationContext().getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        notificationManager.deleteNotificationChannel(channelId);
      }
    }
  }

  /**
   * Returns {"channels":[...]} with one object per channel the app owns. Below O, or without a
   * manager, the array is empty. A JSON error on one channel stops the loop, so channels already
   * added are returned and the rest are dropped.
   */
  String getAllChannelDetails()
  {
      JSONArray jsonArray = new JSONArray();
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        NotificationManager notificationManager = Core.getApp().getApplicationContext().getSystemService(NotificationManager.class);
        if (notificationManager != null) {
          List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
          for (NotificationChannel nc : notificationChannels) {
            try {
              JSONObject jsonChannelDetails = new JSONObject();
              jsonChannelDetails.put(kIdName, nc.getId());
              jsonChannelDetails.put(kNameName, nc.getName());
              // put with a null value removes the key, so a channel without a description, sound
              // or audio attributes simply lacks those keys.
              jsonChannelDetails.put(kDescriptionName, nc.getDescription());
              jsonChannelDetails.put(kImportanceName, nc.getImportance());
              jsonChannelDetails.put(kLightColorName, nc.getLightColor());
              jsonChannelDetails.put(kSoundName, nc.getSound());
              long[] vibrationPattern = nc.getVibrationPattern();
              if (vibrationPattern != null) {
                // Added only when a pattern is set. For example, a channel without one yields an
                // object with no vibrationPattern key.
                jsonChannelDetails.put(kVibrationPatternName, new JSONArray(vibrationPattern));
              }
              jsonChannelDetails.put(kLockScreenVisibilityName, nc.getLockscreenVisibility());
              // JSONObject stores these platform objects as they are, and toString writes their
              // own text form.
              jsonChannelDetails.put(kAudioAttributesName, nc.getAudioAttributes());
              jsonChannelDetails.put(kBypassDndName, nc.canBypassDnd());
              jsonChannelDetails.put(kShowBadgeName, nc.canShowBadge());
              jsonChannelDetails.put(kEnableLightsName, nc.shouldShowLights());
              jsonChannelDetails.put(kEnableVibrationName, nc.shouldVibrate());
              jsonArray.put(jsonChannelDetails);
            } catch (JSONException e) {
              Core.loge( String.format( "PushChannelManager: getAllChannelDetails: Unable to jsonify channel details! %s", e.getMessage() ) );
              break;
            }
          }
        }
      } else {
        Core.logw( "PushChannelManager: getAllChannelDetails: Cannot obtain all channel ids on Android M and below!" );
      }

      JSONObject joinedChannels = new JSONObject();
      try {
        joinedChannels.put("channels", jsonArray);
      } catch ( JSONException e ) {
        Core.loge( String.format( "PushChannelManager: getAllChannelDetails: Unable to join channels! %s", e.getMessage() ) );
      }

      return joinedChannels.toString();
  }

  /**
   * Creates the default channel from string resources, at default importance with the matching
   * settings. On the platform, resubmitting an existing channel id keeps the user's own changes to
   * it.
   */
  void initializeDefaultChannel( @NonNull Context context )
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        NotificationChannel defaultChannel = new NotificationChannel(
            context.getResources().getString( R.string.notification_default_channel_id ),
            context.getResources().getString( R.string.notification_default_channel_name ),
            NotificationManager.IMPORTANCE_DEFAULT);

        setChannelSettingsBasedOnImportance(defaultChannel, NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel( defaultChannel );
        // Deletes the Firebase Messaging fallback channel; deleting an id that does not exist has
        // no effect.
        notificationManager.deleteNotificationChannel( "fcm_fallback_notification_channel" );
      }
    }
  }

  boolean isSupported()
  {
    return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O);
  }

  /**
   * Needs a current activity from Core and does nothing without one. The intent names the app
   * package and the channel, so the system opens that channel's page directly.
   */
  void openChannelSettings( String channelId )
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      Activity activity = Core.getActivity();
      if (activity != null) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, Core.appPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        activity.startActivity(intent);
      }
    }
  }

  /**
   * Only renames an existing channel: the fetched channel is submitted again, and the platform
   * applies name and description changes to an existing id. An unknown id does nothing and no
   * channel is created.
   */
  void updateChannel( String channelId, String channelName, String channelDescription )
    {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        NotificationManager notificationManager = Core.getApp().getApplicationContext().getSystemService(NotificationManager.class);
        if (notificationManager != null) {
          NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
          if (notificationChannel != null) {
            notificationChannel.setName(channelName);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
          }
        }
      }
    }

  /**
   * id, name and importance are required; a missing one throws JSONException, which is logged and
   * returns false. Other keys have defaults: sound "events_push" resolved by Core.getSoundUri with
   * notification usage, vibration and lights on, badge on, no DND bypass, public lock-screen
   * visibility. Returns true only after the channel is submitted. For example,
   * {"id":"news","name":"News","importance":3} gives a default-importance channel with default
   * sound, vibration and lights.
   */
  boolean createChannelFromJson( Context context, String channelSettingsAsJsonString )
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

      try {
        JSONObject jsonChannelDetails = new JSONObject( channelSettingsAsJsonString );

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {

          String channelId = jsonChannelDetails.getString( kIdName );
          String channelName = jsonChannelDetails.getString( kNameName );
          int importance = jsonChannelDetails.getInt(kImportanceName);

          NotificationChannel channel = new NotificationChannel(channelId, channelName, importance );

          channel.setSound(Core.getSoundUri(jsonChannelDetails.optString( kSoundName, "events_push" )),
              (new AudioAttributes.Builder())
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                  .build());

          // A pattern forces vibration on whatever enableVibration says. getLong accepts numeric
          // strings, but any other element throws JSONException, so the whole channel fails.
          JSONArray json_vibrationPattern = jsonChannelDetails.optJSONArray(kVibrationPatternName);
          if ( json_vibrationPattern != null ) {
            long[] vibrationPattern = new long[json_vibrationPattern.length()];
            for (int i = 0; i < json_vibrationPattern.length(); i++) {
              vibrationPattern[i] = json_vibrationPattern.getLong(i);
            }
            channel.setVibrationPattern(vibrationPattern);
            channel.enableVibration(true);
          }
          else {
            channel.enableVibration( jsonChannelDetails.optBoolean(kEnableVibrationName, true ) );
          }

          // Likewise, a lightColor key forces lights on; its value falls back to blue only when
          // the key is present but its value is not an int.
          if ( jsonChannelDetails.has( kLightColorName ) ) {
              channel.setLightColor( jsonChannelDetails.optInt(kLightColorName, Color.BLUE ) );
            channel.enableLights( true );
          }
          else {
              channel.enableLights( jsonChannelDetails.optBoolean(kEnableLightsName, true ) );
          }
          // With a null fallback, an absent key passes null, which leaves the description or group
          // unset.
          channel.setDescription(jsonChannelDetails.optString( kDescriptionName, null ));
          channel.setGroup(jsonChannelDetails.optString( kGroupName, null ));
          channel.setShowBadge(jsonChannelDetails.optBoolean(kShowBadgeName, true ));
          channel.setBypassDnd(jsonChannelDetails.optBoolean(kBypassDndName, false ));
          channel.setLockscreenVisibility(jsonChannelDetails.optInt(kLockScreenVisibilityName, Notification.VISIBILITY_PUBLIC ));

          notificationManager.createNotificationChannel( channel );

          return true;
        }

      } catch ( JSONException e ) {
        Core.loge( String.format( "PushChannelManager: createChannelFromJson: Unable to parse channel settings! e: %s", e.getMessage() ) );
      } catch ( Exception e ) {
        // Caught some error
        Core.loge( String.format( "PushChannelManager: createChannelFromJson: Invalid channel settings! e: %s", e.getMessage() ) );
      }

    }

    return false;
  }

}
