package unnamed;

import java.util.Locale;

/**
 * Every method looks up LocaleData for the given locale on each call, so no locale state is kept
 * in the field.
 */
public final class LocaleTextField
		extends BaseTextField
{
	public LocaleTextField(FieldRules rule)
	{
		super(rule, 2);
	}

	@Override
	public int parseValue(String valueString, Locale locale)
	{
		// look up the locales data
		LocaleData localeData = LocaleData.forLocale(locale);

		return localeData.parse(valueString);
	}

	@Override
	public String getAsText(int value, Locale locale)
	{
		// look up the locales data
		LocaleData localeData = LocaleData.forLocale(locale);

		return localeData.formatValue(value);
	}

	@Override
	public String getAsShortText(int value, Locale locale)
	{
		// look up the locales data
		LocaleData localeData = LocaleData.forLocale(locale);

		return localeData.formatShortValue(value);
	}

	@Override
	public int getMaximumTextLength(Locale locale)
	{
		// look up the locales data
		LocaleData localeData = LocaleData.forLocale(locale);

		return localeData.getMaxLength();
	}
}
