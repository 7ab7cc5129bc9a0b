/*
 * Creates an Android notification channel from the arguments of a plugin call and answers that
 * call. createChannel rejects the call below API 26. Otherwise it parses a Channel, fills a
 * NotificationChannel and uses defaults for missing values, then registers the channel through
 * manager. activity is needed only to build the URI of a raw sound resource.
 */
package app.tauri.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import app.tauri.Logger;
import app.tauri.plugin.Invoke;

import unnamed.NotificationApi;
import unnamed.StringUtil;

public final class ChannelManager {

  /**
   * Read only for its package name when a sound is given, so it must be set before such a call.
   */
  public Activity activity;

  public NotificationManager manager;

  public final void createChannel(Invoke invoke) {
    // Notification channels exist only from API 26 (O). Older versions end the call here through
    // invoke.reject, before any arguments are read.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      invoke.reject("channel not available");
      return;
    }

    Channel channel = invoke.parseArgs(Channel.class);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationApi.prepare();
      // A missing importance falls back to Importance.Default, and the enum's value field is what
      // reaches the platform.
      NotificationChannel nativeChannel = new NotificationChannel(
        channel.getId(),
        channel.getName(),
        (channel.getImportance() != null ? channel.getImportance() : Importance.Default).value
      );
      nativeChannel.setDescription(channel.getDescription());
      // Missing visibility, vibration and lights default to Private, false and false.
      nativeChannel.setLockscreenVisibility((channel.getVisibility() != null ? channel.getVisibility() : Visibility.Private).value);
      nativeChannel.enableVibration((channel.getVibration() != null) ? channel.getVibration() : false);
      nativeChannel.enableLights((channel.getLights() != null) ? channel.getLights() : false);
      String lightsColor = channel.getLightsColor() != null ? channel.getLightsColor() : "";
      // An empty or missing color leaves the light color unset. A string that Color.parseColor
      // rejects is only logged, and the channel is still created without a color.
      if (lightsColor.length() > 0) {
        try {
          nativeChannel.setLightColor(Color.parseColor(lightsColor));
        } catch (IllegalArgumentException ex) {
          Logger.Companion.error("NotificationChannel");
        }
      }
      String sound = channel.getSound() != null ? channel.getSound() : "";
      if (sound.length() > 0) {
        // the raw resource is referenced without its file extension
        if (StringUtil.contains(sound, ".", false)) {
          // Example: "ping.wav" becomes "ping".
          sound = sound.substring(0, StringUtil.positionOf(sound, '.'));
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build();
        nativeChannel.setSound(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + sound), audioAttributes);
      }
      // With no manager, no channel is created, but the call still finishes through invoke.resolve.
      if (manager != null) {
        manager.createNotificationChannel(nativeChannel);
      }
    }

    invoke.resolve();
  }
}
