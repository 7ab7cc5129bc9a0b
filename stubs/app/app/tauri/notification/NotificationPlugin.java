// Stand-in for the notification plugin of the web framework: only the createChannel command,
// which hands the call to ChannelManager.
package app.tauri.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

@TauriPlugin
public final class NotificationPlugin extends Plugin {
    private final Activity activity;

    public NotificationPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public void createChannel(Invoke invoke) {
        ChannelManager manager = new ChannelManager();
        manager.activity = activity;
        manager.manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createChannel(invoke);
    }
}
