// Stand-in for the notification plugin of the web framework: the channel description sent by the
// front end, filled from JSON by Invoke.parseArgs.
package app.tauri.notification;

public final class Channel {
    private String id;
    private String name;
    private String description;
    private Importance importance;
    private Visibility visibility;
    private Boolean vibration;
    private Boolean lights;
    private String lightsColor;
    private String sound;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Importance getImportance() {
        return importance;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public Boolean getVibration() {
        return vibration;
    }

    public Boolean getLights() {
        return lights;
    }

    public String getLightsColor() {
        return lightsColor;
    }

    public String getSound() {
        return sound;
    }
}
