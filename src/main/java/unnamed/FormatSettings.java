package unnamed;

import java.util.Locale;

/**
 * Holds a primary and a secondary component together with a locale and a style.
 */
public class FormatSettings {

    /**
     * All fields are final, so changes produce new instances, as in withStyle.
     */
    public final PrimaryFormat primary;
    public final SecondaryFormat secondary;
    public final Locale locale;
    public final StyleSetting style;
    
    /**
     * Constructs an instance of this class without a locale or style.
     * 
     * @param primary the primary component
     * @param secondary the secondary component
     */
    public FormatSettings(PrimaryFormat primary, SecondaryFormat secondary) {

        this.primary = primary;
        this.secondary = secondary;
        this.locale = null;
        this.style = null;

    }

    /**
     * Constructs an instance of this class.
     * 
     * @param primary the primary component
     * @param secondary the secondary component
     * @param locale the locale
     * @param style the style
     */
    public FormatSettings(
        PrimaryFormat primary, SecondaryFormat secondary,
        Locale locale, StyleSetting style
        ) {

        this.primary = primary;
        this.secondary = secondary;
        this.locale = locale;
        this.style = style;

    }

    /**
     * Returns the secondary component.
     *
     * @return the secondary component
     */
    public SecondaryFormat getSecondary() {
        return this.secondary;
    }

    /**
     * Returns the primary component.
     *
     * @return the primary component
     * @see #getSecondary()
     */
    public PrimaryFormat getPrimary() {
        return this.primary;
    }

    /**
     * Returns an instance of this {@link FormatSettings} using
     * the given {@link StyleSetting}.
     *
     * @param style A style setting
     * @return this instance when the style is unchanged, otherwise
     * a new instance
     */
    public FormatSettings withStyle(StyleSetting style) {
        // Compared by reference, not equals. An equal but distinct style still yields a new
        // instance, which shares primary, secondary and locale with this one.
        if (style == this.style) {
            return this;
        }
        return new FormatSettings(
            this.primary, this.secondary, this.locale, style
        );
    }

}
