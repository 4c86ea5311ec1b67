/*
 * Stand-in for the JRE's own deployment configuration class, which no JDK or registry here has.
 * It holds only the members this project calls: the user and system deployment homes, and the
 * user-level deployment.properties.
 */
package com.sun.deploy.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class Config {

	/** user.home/.java/deployment, created when missing. */
	public static String getUserHome() {
		File home = new File(System.getProperty("user.home"), ".java" + File.separator + "deployment");
		home.mkdirs();
		return home.getPath();
	}

	/** The folder named by deployment.system.home, else /etc/.java/deployment. */
	public static String getSystemHome() {
		return System.getProperty("deployment.system.home", "/etc/.java/deployment");
	}

	/** The key's value in the user home's deployment.properties, null when it is not set there. */
	public static String getProperty(String key) {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(new File(getUserHome(), "deployment.properties"))) {
			properties.load(reader);
		} catch (IOException e) {
			return null;
		}
		return properties.getProperty(key);
	}
}
