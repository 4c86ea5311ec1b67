/*
 * Checks the static probes in ExecutionEnvironment against faked system properties, deploy.args
 * settings and test JREs whose java only prints a version. Every test starts from the 1.7.0_9 test
 * JRE with a cleared deployment environment. System properties a test changes are put back after
 * it.
 */
package deploy.sqe.util;

import static deploy.sqe.util.ExecutionEnvironment.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExecutionEnvironmentTest {

	/**
	 * JUnit builds a new instance per test, so this snapshot is taken before each test's changes
	 * and restored afterwards.
	 */
	Properties savedProperties = (Properties) System.getProperties().clone();

	@Before
	public void setUp() throws Exception {
		TestJre.install("1.7.0_9");
		new DeploymentPropertiesManager().clearEnviroment();
	}

	@After
	public void restoreSystemProperties() {
		System.setProperties(savedProperties);
	}

	@Test
	public void osArchAndBrowserChecks() {
		System.setProperty("os.name", "Windows 7");
		assertTrue(isWindows() && isWin7() && !isWin8() && !isVista() && !isMac());
		assertTrue(isShortcutSupported() && isAutoUpdateSupported() && isDTPluginSuppported());
		assertFalse(isCacheDirChangable());
		System.setProperty("os.name", "Mac OS X");
		assertTrue(isMac() && !isWindows() && !isDTPluginSuppported() && isCacheDirChangable());

		// -d32 support is expected for 64-bit sparcv9 but not for amd64.
		System.setProperty("sun.arch.data.model", "64");
		System.setProperty("os.arch", "sparcv9");
		assertTrue(isVMargs_d32_suppported());
		System.setProperty("os.arch", "amd64");
		assertFalse(isVMargs_d32_suppported());

		// The browser checks read browser_location from deploy.args, which TestJre sets to
		// firefox; pointing it at Safari turns local applets off.
		assertTrue(isFirefox() && !isChrome() && !isIE() && !isSafari() && isLocalAppletSupported());
		deployArgsProperties.setProperty("browser_location", "/Applications/Safari.app");
		assertTrue(isSafari());
		assertFalse(isLocalAppletSupported());

		System.setProperty("comp.name", "javafx");
		assertTrue(isFXTestCase());
		assertEquals(System.getProperty("deployment.system.home"), getConifgSystemHome());
	}

	@Test
	public void testJreVersionsCompareNumberByNumber() throws Exception {
		// 1.7.0_9 is below 7u10 and defaults to MEDIUM; 7u10 brings the new feature but stays
		// MEDIUM; from 7u11 the default is HIGH.
		assertEquals("1.7.0_9", getTestJREVersion());
		assertEquals("MEDIUM", getDefaultSecurityLevel());
		assertFalse(containsSecurityNewFeatureFrom7u10());
		TestJre.install("1.7.0_10");
		assertEquals("MEDIUM", getDefaultSecurityLevel());
		assertTrue(containsSecurityNewFeatureFrom7u10());
		TestJre.install("1.7.0_11");
		assertEquals("HIGH", getDefaultSecurityLevel());
		TestJre.install("1.8.0_5");
		assertEquals("HIGH", getDefaultSecurityLevel());

		// Compared number by number, 11.0.2 is below 11.0.10 because 2 < 10, whereas a plain
		// string compare would put "2" after "10".
		System.setProperty("java.version", "11.0.2");
		assertTrue(compareJreVersion("9") > 0);
		assertTrue(compareJreVersion("11.0.10") < 0);
		assertEquals(0, compareJreVersion("11.0.2"));
	}

	@Test(expected = RuntimeException.class)
	public void missingTestJreJavaFails() {
		// A TEST_JRE_HOME with no java to run makes the version lookup throw.
		deployArgsProperties.setProperty("TEST_JRE_HOME", "no-such-jre");
		getTestJREVersion();
	}

	@Test
	public void securityLevelFromUserSettingsElseTestJreDefault() throws Exception {
		DeploymentPropertiesManager manager = new DeploymentPropertiesManager();
		manager.createUserLevelPropertiesFile("deployment.security.level", "HIGH", false);
		assertTrue(isHighSecurityLevel());
		manager.createUserLevelPropertiesFile("deployment.security.level", "MEDIUM", false);
		assertFalse(isHighSecurityLevel());

		// With no user setting, the answer falls to the test JRE's default: MEDIUM for 1.7.0_9 and
		// HIGH once 1.7.0_11 is installed.
		manager.removeUserLevelProperties();
		assertFalse(isHighSecurityLevel());
		TestJre.install("1.7.0_11");
		assertTrue(isHighSecurityLevel());
	}

	@Test
	public void hostsAndCommand() throws Exception {
		String host = InetAddress.getLocalHost().getHostAddress();
		assertEquals(host, get3rdPartyHost());
		assertTrue(getMainHost().startsWith("127"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// main prints the named probe's result with no trailing newline, as the exact match
			// shows; System.out is restored in finally even if main throws.
			ExecutionEnvironment.main(new String[] {"get3rdPartyHost"});
		} finally {
			System.setOut(out);
		}
		assertEquals(host, printed.toString());
	}
}
