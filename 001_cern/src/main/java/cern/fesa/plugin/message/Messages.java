package cern.fesa.plugin.message;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>Messages</code> gives the texts of the {@link Message} and {@link ErrorMessage} keys, read from the
 * messages.properties file of this package and formatted with their arguments ({0}, {1}...).
 * 
 */
public final class Messages {

	private static final Logger LOGGER = LoggerFactory.getLogger(Messages.class);

	private static final String BUNDLE_NAME = "cern.fesa.plugin.message.messages";

	private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Sets the locale of the texts.
	 * 
	 * @param locale
	 *            the locale
	 */
	public static void setLocale(final Locale locale) {
		bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}

	/**
	 * Gets the text of a message.
	 * 
	 * @param key
	 *            the message
	 * @param args
	 *            the arguments of the text
	 * @return the formatted text
	 */
	public static String get(final Message key, final Object... args) {
		return format(key.name(), args);
	}

	/**
	 * Gets the text of an error message.
	 * 
	 * @param key
	 *            the error message
	 * @param args
	 *            the arguments of the text
	 * @return the formatted text
	 */
	public static String getError(final ErrorMessage key, final Object... args) {
		return format(key.name(), args);
	}

	private static String format(final String key, final Object... args) {
		try {
			return MessageFormat.format(bundle.getString(key), args);
		} catch (MissingResourceException e) {
			LOGGER.error("No text for message {}", key);
			return '!' + key + '!';
		}
	}
}
