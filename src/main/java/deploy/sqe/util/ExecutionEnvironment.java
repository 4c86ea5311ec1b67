/*
 * Answers questions about the test environment: which operating system, browser, architecture and
 * test JRE are in use, and which features therefore apply. Browser and JRE location come from
 * deploy.args, which is loaded once when the class is first used. OS and architecture come from
 * system properties. Version checks run the test JRE's java -version, pull out the quoted version
 * and compare it number by number against fixed versions. The host helpers report the local
 * address, and main exposes one of them on the command line.
 */
package deploy.sqe.util;

import com.sun.deploy.config.Config;

import deploy.sqe.drivers.MsgPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class ExecutionEnvironment {

	public static Properties deployArgsProperties;
	static {
		// Runs once at class load, so changes to deploy.args made after that are not seen.
		String filename = System.getProperty("user.dir") + File.separator
				+ "deploy.args";
		deployArgsProperties = FileUtil.readPropertiesFile(filename);
	}

	public static boolean isWindows() {
		String osName = System.getProperty("os.name");
		// The check ignores case, so any os.name beginning with Windows matches.
		return osName.toUpperCase().startsWith("WINDOWS");
	}

	public static boolean isVista() {
		String osName = System.getProperty("os.name");
		return osName.toUpperCase().contains("VISTA");
	}
	
	public static boolean isWin7(){
		String osName = System.getProperty("os.name");
		return osName.toUpperCase().startsWith("WINDOWS 7");
	}
	
	public static boolean isWin8(){
		String osName = System.getProperty("os.name");
		return osName.toUpperCase().startsWith("WINDOWS 8");
	}

	public static boolean isMac() {
		String osName = System.getProperty("os.name");
		return osName.toUpperCase().contains("MAC");
	}

	public static boolean isShortcutSupported() {
		return isWindows();
	}

	public static boolean isAutoUpdateSupported() {
		return isWindows();
	}

	public static boolean isFXTestCase() {
		return System.getProperty("comp.name").equals("javafx");
	}

	public static String getTestJREHome() {
		return deployArgsProperties.getProperty("TEST_JRE_HOME");
	}

	public static String getConifgSystemHome() {
		return Config.getSystemHome();
	}

	public static boolean isCacheDirChangable() {
		// The cache directory counts as changeable on every OS except Vista, Windows 7 and Windows
		// 8.
		return !(ExecutionEnvironment.isVista() || ExecutionEnvironment
				.isWin7() || ExecutionEnvironment.isWin8());
	}

	public static boolean isVMargs_d32_suppported() {
		// Returns true for a 32-bit data model or for any SPARC os.arch, whatever its data model.
		return "32".equals(getVmArch())
				|| getOsArch().contains("sparc");
	}
	
	public static boolean isDTPluginSuppported() {
		return !isMac();
	}

	public static String getVmArch() {
		return System.getProperty("sun.arch.data.model");
	}

	public static String getOsArch() {
		return System.getProperty("os.arch");
	}
	
	public static boolean isIE(){
		String browser = deployArgsProperties.getProperty("browser_location");
		// Each browser check is a case-insensitive substring test on the configured browser path,
		// so a path containing iexplore counts as IE.
		return browser.toLowerCase().contains("iexplore");
	}
	
	public static boolean isFirefox(){
		String browser = deployArgsProperties.getProperty("browser_location");
		return browser.toLowerCase().contains("firefox");
	}
	
	public static boolean isSafari(){
		String browser = deployArgsProperties.getProperty("browser_location");
		return browser.toLowerCase().contains("safari");
	}
	
	public static boolean isChrome(){
		String browser = deployArgsProperties.getProperty("browser_location");
		return browser.toLowerCase().contains("chrome");
	}
	
	public static boolean isLocalAppletSupported(){
		return !(isSafari() && isMac());
	}	

	public static boolean isHighSecurityLevel(){
		String secLevel;
		try {
			secLevel = CreateDeploymentProperties.getProperty("deployment.security.level");
		} catch (IOException e) {
			e.printStackTrace();
			// A failure to read the property is treated as the high security level.
			return true;
		}
		MsgPrinter.printErr("Current security level is: " + secLevel);
		if (secLevel == null) {
			// An unset level falls back to the default chosen from the test JRE version.
			secLevel = getDefaultSecurityLevel();
		}
		if ("HIGH".equalsIgnoreCase(secLevel)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getDefaultSecurityLevel(){
		String jreVersion = getTestJREVersion();
		// Compared number by number. "1.7.0_45" counts as HIGH, and "1.7.0_10" as MEDIUM.
		if (compareVersions(jreVersion, "1.7.0_11") < 0) {
			return "MEDIUM";
		} else {
			return "HIGH";
		}
	}

	/**
	 * Compares the running JVM's version, not the test JRE's, number by number. A negative result
	 * means it is older than the given version.
	 */
	public static int compareJreVersion(String version) {
		String currentVersion = System.getProperty("java.version");
		return compareVersions(currentVersion, version);
	}

	public static boolean containsSecurityNewFeatureFrom7u10() {
		String javaVersion=ExecutionEnvironment.getTestJREVersion();
		return compareVersions(javaVersion, "1.7.0_10") >=0;
	}

	/**
	 * Compares the numbers of two versions one by one: 1.7.0_9 is older than 1.7.0_11, and 9
	 * older than 11.0.2. A missing number counts as 0.
	 */
	private static int compareVersions(String version, String other) {
		// Splitting on runs of non-digits turns 1.7.0_45 into 1, 7, 0, 45.
		String[] numbers = version.split("\\D+");
		String[] otherNumbers = other.split("\\D+");
		// The shorter version is padded with zeros, so 1.7 and 1.7.0 compare equal. The first
		// differing number decides the result.
		for (int i = 0; i < Math.max(numbers.length, otherNumbers.length); i++) {
			int number = i < numbers.length ? Integer.parseInt(numbers[i]) : 0;
			int otherNumber = i < otherNumbers.length ? Integer.parseInt(otherNumbers[i]) : 0;
			if (number != otherNumber) {
				return Integer.compare(number, otherNumber);
			}
		}
		return 0;
	}

	public static String getTestJREVersion(){
		String testJREHome = getTestJREHome();
		File javaFile= new File(testJREHome,"/bin/java");
		 try {
			 System.out.println(javaFile.getAbsolutePath());
    		 // The array form of exec passes the path as a single argument, even if it contains
    		 // spaces.
    		 Process process = Runtime.getRuntime().exec(new String[]{javaFile.getAbsolutePath(),"-version"});
    		 System.out.println("command:"+javaFile.getAbsolutePath());
    		 BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    		 String line =null;
    		 String javaVersion=null;
    		 // The process exit is waited for before the output is read. A nonzero exit is only
    		 // reported, and reading still goes ahead.
    		 if (process.waitFor() != 0) {
    		        System.err.println("faild with code:" + process.exitValue());
    		 }
    		 System.out.println("before read java version...");
    		 // Only the first line of standard error is read, since java -version prints there. If
    		 // that line is absent, the method returns null.
    		 if((line=in.readLine())!=null)
    		 {
    			 System.out.println(line);
    			 // The text between the first and last double quote is kept, so java version
    			 // "1.7.0_45" yields 1.7.0_45.
    			 javaVersion= line.substring(line.indexOf("\"")+1, line.lastIndexOf("\""));
    			 System.out.println("Java Version="+javaVersion);
    		 }
    		 in.close();
    		 return javaVersion;
    }
    catch (Exception e)
    {
    	System.out.println(e);
    	 e.printStackTrace();
    	// Any failure, including interruption, is rethrown unchecked with only its message.
    	throw new RuntimeException(e.getMessage());
    }
 }

	public static String get3rdPartyHost() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			String ip = addr.getHostAddress();
			return ip;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// On failure, a marker string is returned in place of an address.
			return "===ExceptionOnExecutionEnvironment.get3rdPartyHost()===";
		}
	}
	
	public static String getMainHost(){
		try{
			InetAddress addr = InetAddress.getLocalHost();
			String ip = addr.getHostAddress();
			// Only an address starting with 127 is kept; any other address is replaced by
			// 127.0.0.1.
			if(!ip.startsWith("127")){
				ip = "127.0.0.1";
			}
			System.out.println("Hostname of system = " + ip);
			return ip;
		}catch (Exception e) {
			e.printStackTrace();
			return "localhost";
		}
	}

	public static void main(String[] args) {
		// Prints the address without a newline, so a calling script can capture it as it is.
		if(args[0].equals("get3rdPartyHost")){
			System.out.print(get3rdPartyHost());
		}
	}
}
