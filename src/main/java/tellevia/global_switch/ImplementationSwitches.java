/*
 * Answers which backend and which MySQL host and port to use by asking PropertyReader on every
 * call, so a changed setting takes effect at the next question; one shared instance serves all
 * callers.
 */
package tellevia.global_switch;

import tellevia.util.PropertyReader;

/**
 * Implementation choices taken from the settings, read when asked.
 */
public class ImplementationSwitches {
	private static ImplementationSwitches instance = new ImplementationSwitches();

	public static ImplementationSwitches instance() {
		return instance;
	}

	private String getBackend() {
		return PropertyReader.getProperty("tellevia.backend", "postgis");
	}

	public boolean isPostGISBackend() {
		return getBackend().equals("postgis");
	}

	public boolean isMySQLBackend() {
		// A backend value other than postgis or mysql makes both checks false.
		return getBackend().equals("mysql");
	}

	public String getMySQLHost() {
		return PropertyReader.getProperty("tellevia.mysql.host", "localhost");
	}

	public int getMySQLPort() {
		return Integer.parseInt(PropertyReader.getProperty("tellevia.mysql.port", "3306"));
	}
}
