/*
 * Checks how DeploymentPropertiesManager writes deployment properties at the system, JRE and user
 * levels. It also checks which level is in force, where working properties are read from, and what
 * each clear method deletes. Every test starts on a newly installed 1.8.0_5 test JRE with the
 * environment cleared.
 */
package deploy.sqe.util;

import static org.junit.Assert.*;

import com.sun.deploy.config.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class DeploymentPropertiesManagerTest {

	File systemConfig = new File(System.getProperty("deployment.system.home"), "deployment.config");
	File jreConfig = new File(TestJre.HOME, "lib/deployment.config");
	File userProperties = new File(Config.getUserHome(), "deployment.properties");
	File systemProperties = new File("system.properties").getAbsoluteFile();
	File jreProperties = new File("jre.properties").getAbsoluteFile();
	DeploymentPropertiesManager manager;

	@Before
	public void setUp() throws Exception {
		TestJre.install("1.8.0_5");
		manager = new DeploymentPropertiesManager();
		// Clearing first means no config or properties file from an earlier test survives into
		// this one.
		manager.clearEnviroment();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void systemLevel() throws Exception {
		assertTrue(manager.createSystemLevelPropertiesFile(systemProperties.getPath(),
				new String[] {"a", "b"}, new String[] {"1", "2"}, new boolean[] {true, false}));
		assertEquals("file:///" + systemProperties,
				FileUtil.readPropertiesFile(systemConfig).getProperty("deployment.system.config"));
		// A true lock flag adds a key.locked line after that key, and deployment.trace=true
		// follows the given keys.
		assertEquals("a=1\na.locked\nb=2\ndeployment.trace=true", read(systemProperties));
		assertEquals(DeploymentPropertiesManager.SYSTEM_LEVEL, manager.getWorkingLevel());
		assertEquals("2", manager.getWorkingProperty("b"));
		// a key the system file lacks comes from Config
		manager.createUserLevelPropertiesFile("c", "3", false);
		assertEquals("3", manager.getWorkingProperty("c"));

		// The single-key form rewrites the whole file; with deployment.trace as the key, the
		// expected text is just that line plus a newline.
		manager.createSystemLevelPropertiesFile(systemProperties.getPath(), "deployment.trace", "false", false);
		assertEquals("deployment.trace=false\n", read(systemProperties));
	}

	@Test
	public void jreLevelYieldsToSystemLevel() throws Exception {
		assertTrue(manager.createJRELevelPropertiesFile(jreProperties.getPath(), "a", "jre", false));
		assertTrue(jreConfig.exists());
		assertEquals(DeploymentPropertiesManager.JRE_LEVEL, manager.getWorkingLevel());
		assertEquals("jre", manager.getWorkingProperty("a"));

		// A system-level file takes over from the JRE level, both as the working level and as the
		// source of a's value.
		manager.createSystemLevelPropertiesFile(systemProperties.getPath(), "a", "system", false);
		assertEquals(DeploymentPropertiesManager.SYSTEM_LEVEL, manager.getWorkingLevel());
		assertEquals("system", manager.getWorkingProperty("a"));
	}

	@Test
	public void userLevel() throws Exception {
		assertTrue(manager.createUserLevelPropertiesFile("a", "user", true));
		assertEquals("a=user\na.locked\ndeployment.trace=true", read(userProperties));
		assertEquals(DeploymentPropertiesManager.USER_LEVEL, manager.getWorkingLevel());
		assertEquals("user", manager.getWorkingProperty("a"));
		assertNull(manager.getWorkingProperty("missing"));
	}

	@Test
	public void clearing() throws Exception {
		manager.createSystemLevelPropertiesFile(systemProperties.getPath(), "a", "1", false);
		manager.createJRELevelPropertiesFile(jreProperties.getPath(), "a", "1", false);
		manager.createUserLevelPropertiesFile("a", "1", false);

		// Clearing system and JRE config removes both config files and both properties files but
		// keeps the user file; clearEnviroment then removes the user file too.
		manager.clearSystemAndJREConfig();
		for (File file : new File[] {systemConfig, systemProperties, jreConfig, jreProperties}) {
			assertFalse(file.getPath(), file.exists());
		}
		assertTrue(userProperties.exists());

		manager.createSystemLevelPropertiesFile(systemProperties.getPath(), "a", "1", false);
		manager.clearEnviroment();
		assertFalse(systemConfig.exists() || systemProperties.exists() || userProperties.exists());
	}

	@Test
	public void mismatchedArraysWriteNothing() throws Exception {
		// Two keys against one value and one flag: the lengths differ and nothing is written.
		manager.createUserLevelPropertiesFile(new String[] {"a", "b"}, new String[] {"1"}, new boolean[] {false});
		assertFalse(userProperties.exists());
	}
}
