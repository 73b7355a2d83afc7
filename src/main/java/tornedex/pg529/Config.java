package tornedex.pg529;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The bot's settings, read once from config.properties in the jar, or from the file that the
 * system property "config" names. The values are strings; each getter parses its value when it
 * is called.
 */
public class Config {

	private static Config instance;
	private final Properties settings = new Properties();

	private Config() {
		String file = System.getProperty("config");
		try (InputStream in = file != null ? new FileInputStream(file) : Config.class.getResourceAsStream("/config.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the settings " + (file != null ? file : "config.properties"), e);
		}
	}

	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	/**
	 * 0: the mean of the single move ratings, 1: MovePackageRater.
	 */
	public int getRateMethod() {
		return Integer.parseInt(settings.getProperty("rateMethod"));
	}

	/**
	 * 0: MapAdjuster.adjustMapTake1, 1: MapAdjuster.adjustMapTake2.
	 */
	public int getMapAdjuster() {
		return Integer.parseInt(settings.getProperty("mapAdjuster"));
	}

	public boolean isEAEnabled() {
		return Boolean.parseBoolean(settings.getProperty("evolutionarySearch"));
	}

	public boolean blurring() {
		return Boolean.parseBoolean(settings.getProperty("blurring"));
	}

	public boolean draw() {
		return Boolean.parseBoolean(settings.getProperty("draw"));
	}

	public float aggressivness() {
		return Float.parseFloat(settings.getProperty("aggressivness"));
	}

	public float supportFaktor() {
		return Float.parseFloat(settings.getProperty("supportFaktor"));
	}

	public java.util.Map<Object, Object> getNegoParams() {
		return settings;
	}

	public java.util.Map<Object, Object> getTrustParams() {
		return settings;
	}
}
