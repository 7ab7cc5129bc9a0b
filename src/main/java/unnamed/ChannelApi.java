package unnamed;

/** Benachrichtigungskanäle gibt es erst ab Android 8 (API 26). */
public final class ChannelApi {
    private ChannelApi() {
    }

    public static void prepare() {
        Channels.ensure();
    }
}
