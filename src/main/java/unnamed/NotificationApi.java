package unnamed;

/** Benachrichtigungskanäle gibt es erst ab Android 8 (API 26). */
public final class NotificationApi {
    private NotificationApi() {
    }

    public static void prepare() {
        Channels.ensure();
    }
}
