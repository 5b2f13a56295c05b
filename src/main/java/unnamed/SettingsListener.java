package unnamed;

/**
 * Told when display settings were applied ({@link SettingsEvent}).
 */
public interface SettingsListener {
    void onSettingsChanged(SettingsEvent event);
}
