/*
 * Looks up each setting afresh on every call: system property first, then a new read of the
 * properties file, then the default. Nothing is cached, so edits to either source take effect on
 * the next call.
 */
package tellevia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads settings: a system property wins, else the file tellevia.properties in the working
 * directory, else the default.
 */
public class PropertyReader {
	public static final String PROPERTY_FILE = "tellevia.properties";

	public static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(PROPERTY_FILE)) {
			properties.load(in);
		} catch (IOException e) {
			// no readable file: the default applies
		}
		return properties.getProperty(key, defaultValue);
	}
}
