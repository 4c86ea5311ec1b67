package deploy.sqe.util;

import com.sun.deploy.config.Config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class DeploymentPropertiesManager{

	public static final String JRE_LEVEL = "Jre Level";
	public static final String SYSTEM_LEVEL = "System Level";
	public static final String USER_LEVEL = "User Level";
	
	/**
	 * These fields are static, so each new instance overwrites the paths that every other instance
	 * uses.
	 */
	protected static String test_jre_home = null;
	protected static File jre_config = null;
	protected static File system_config = null;
	protected static File system_home = null;
	protected static String line_separate = System.getProperty("line.separator");

	/**
	 * Reads TEST_JRE_HOME from deploy.args in the working directory and derives the JRE-level
	 * config at lib/deployment.config under it. It creates the system config directory if it is
	 * absent, so that later writes to system_config do not fail on a missing parent.
	 */
	public DeploymentPropertiesManager() {
		String filename = System.getProperty("user.dir") + File.separator + "deploy.args";
		Properties testEnvProperties = FileUtil.readPropertiesFile(filename);
		test_jre_home = testEnvProperties.getProperty("TEST_JRE_HOME");
		jre_config = new File(test_jre_home + File.separator + "lib" + File.separator + "deployment.config");
		system_home = new File(ExecutionEnvironment.getConifgSystemHome());
		if (!system_home.exists()) {
			system_home.mkdirs();
		}
		system_config = new File(system_home + File.separator + "deployment.config");
	}

	public void clearEnviroment(){
		// The system and JRE config files are removed first, and then the user-level properties
		// file.
		clearSystemAndJREConfig();
		removeUserLevelProperties();
	}

	public void clearSystemAndJREConfig(){
		writeLog("Finding and deleting deployment.config");
		if (jre_config.exists()) {
			writeLog("JRE level config file exists.Deleting...");
			File propertiesFile = new File(FileUtil.readPropertiesFile(jre_config)
					.getProperty("deployment.system.config").substring(8));
			if (propertiesFile.exists()) {
				writeLog("Going to delete " + propertiesFile.getAbsolutePath());
				propertiesFile.delete();
			}
			writeLog("Going to delete " + jre_config.getAbsolutePath());
			// Deletion is tried up to four times. The loop breaks on the first success, and a
			// 3-second sleep follows each failed try, including the last one.
			for (int i = 0; i < 4; i++) {
				if (jre_config.delete()) {
					writeLog("Delete JRE Config successfully");
					break;
				} else {
					writeLog("Failed to delete JRE Config.");
					if (i < 3) {
						writeLog("Trying it again later...");
					}
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (system_config.exists()) {
			writeLog("System level config file exists.Deleting...");
			File propertiesFile = new File(FileUtil.readPropertiesFile(system_config)
					.getProperty("deployment.system.config").substring(8));
			if (propertiesFile.exists()) {
				writeLog("Going to delete " + propertiesFile.getAbsolutePath());
				propertiesFile.delete();
			}
			writeLog("Going to delete " + system_config.getAbsolutePath());
			for (int i = 0; i < 4; i++) {
				if (system_config.delete()) {
					writeLog("Delete System Config successfully");
					break;
				} else {
					writeLog("Failed to delete System Config.");
					if (i < 3) {
						writeLog("Trying it again later...");
					}
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void removeUserLevelProperties(){
		// The path is resolved through Config.getUserHome, so it matches the file that
		// createUserLevelPropertiesFile writes. A failed delete is only logged.
		String configHome = Config.getUserHome();
		File propFile = new File(configHome, "deployment.properties");
		
		if(propFile.exists()){
			if(!propFile.delete()){
				writeLog("Failed to delete user properties!"+propFile.getAbsolutePath());
			}
		}
	}
	
	/**
	 * 
	 * @return Returns what level of config is effective
	 */
	public String getWorkingLevel(){
		// The system level wins over the JRE level, which wins over the user level. The user level
		// is reported whenever neither config file exists.
		if (system_config.exists()) {
			return SYSTEM_LEVEL;
		} else if (jre_config.exists()) {
			return JRE_LEVEL;
		} else {
			return USER_LEVEL;
		}
	}

	/**
	 * 
	 * @param fileLocation the absolute file location of the properties 
	 * @return true for successfully,false for failed
	 */
	public boolean createSystemLevelPropertiesFile(String fileLocation,String[] propertyNames,String[] propertyValues,boolean[] isLock){
		File propFile = new File(fileLocation);
		
		// The old config and the old target file are removed before writing, so the result
		// contains only the properties passed in.
		if(system_config.exists()){
			system_config.delete();
		}
		
		if(propFile.exists()){
			propFile.delete();
		}
		
		String absolutePath = propFile.getAbsolutePath();
		absolutePath = absolutePath.replaceAll("\\\\", "/");
		String configContent = "deployment.system.config=file:///"
				+ absolutePath + line_separate;
		// The config file is written before the properties file. If the second write throws, the
		// config already points at the new location.
		configContent += "deployment.system.config.mandatory=true";
		try {
			FileUtil.saveStrToFile(configContent, system_config);
			savePairToProperties(propFile,propertyNames,propertyValues,isLock);
			return true;
		} catch (IOException e) {
			writeLog("Failed to create config file!");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Wraps the single property in one-element arrays for the array overload.
	 */
	public boolean createSystemLevelPropertiesFile(String fileLocation,String propertyName,String propertyValue,boolean isLock){
		return createSystemLevelPropertiesFile(fileLocation, new String[]{propertyName}, new String[]{propertyValue}, new boolean[]{isLock});
	}
	
	public boolean createJRELevelPropertiesFile(String fileLocation,String[] propertyNames,String[] propertyValues,boolean[] isLock){
		File propFile = new File(fileLocation);
		
		if(jre_config.exists()){
			jre_config.delete();
		}
		
		if(propFile.exists()){
			propFile.delete();
		}
		
		try {
			String absolutePath = propFile.getAbsolutePath();
			absolutePath = absolutePath.replaceAll("\\\\", "/");
			String configContent = "deployment.system.config=file:///"
					+ absolutePath + line_separate;
			configContent += "deployment.system.config.mandatory=true";
			FileUtil.saveStrToFile(configContent, jre_config);
			savePairToProperties(propFile,propertyNames,propertyValues,isLock);
			return true;
		} catch (IOException e) {
			writeLog("Failed to create config file!");
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean createJRELevelPropertiesFile(String fileLocation,String propertyName,String propertyValue,boolean isLock){
		return createJRELevelPropertiesFile(fileLocation, new String[]{propertyName}, new String[]{propertyValue}, new boolean[]{isLock});
	}

	/**
	 * The user level has no deployment.config pointer; the properties are written straight to
	 * deployment.properties in the user home.
	 */
	public boolean createUserLevelPropertiesFile(String[] propertyNames,String[] propertyValues,boolean[] isLock){
		String fileLocation = Config.getUserHome() + File.separator
				+ "deployment.properties";
		File propFile = new File(fileLocation);
		
		if(propFile.exists()){
			propFile.delete();
		}
		
		try {
			savePairToProperties(propFile,propertyNames,propertyValues,isLock);
			return true;
		} catch (IOException e) {
			writeLog("Failed to create properties file!");
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean createUserLevelPropertiesFile(String propertyName,String propertyValue,boolean isLock){
		return createUserLevelPropertiesFile(new String[]{propertyName}, new String[]{propertyValue}, new boolean[]{isLock});
	}
	
	public void savePairToProperties(File propFile,String[] propertyNames,String[] propertyValues,boolean[] isLock) throws IOException{
		// If the three arrays differ in length, nothing is written and no exception is thrown, so
		// the create methods still return true.
		if(propertyNames.length!=propertyValues.length || propertyNames.length!=isLock.length){
			writeLog("Number of properties name and number of value don't match.Will not save the file");
			return;
		}
		
		String propContent = "";
		// deployment.trace=true is appended unless the caller supplies deployment.trace itself.
		// For example, names {a, deployment.trace}, values {1, false} and locks {true, false}
		// produce a=1, a.locked and deployment.trace=false.
		boolean setTrace = true;
		for(int i=0;i<propertyNames.length;i++){
			propContent += propertyNames[i] + "=" + propertyValues[i] + line_separate;
			if(isLock[i]){
				// A locked property gets an extra line holding only its name with .locked added,
				// and no value.
				propContent += propertyNames[i] +".locked" +line_separate;
			}
			if("deployment.trace".equals(propertyNames[i])){
				setTrace = false;
			}
		}
		if(setTrace){
			propContent += "deployment.trace=true";
		}
		writeLog("property to write:" + propContent);
		FileUtil.saveStrToFile(propContent, propFile);
	}
	
	public String getWorkingProperty(String key){

		String workingLevel = getWorkingLevel();
		writeLog("Working Level is " + workingLevel);

		// At each level, a key missing from the file falls back to Config.getProperty.
		if (workingLevel.equals(SYSTEM_LEVEL)) {
			File propertiesFile = new File(FileUtil
					.readPropertiesFile(system_config).getProperty(
							"deployment.system.config").substring(8));
			writeLog("Properties File is " + propertiesFile.getAbsoluteFile());
			if (!propertiesFile.exists()) {

			}
			Properties p = FileUtil.readPropertiesFile(propertiesFile);
			String value = p.getProperty(key);
			if (value == null) {
				return Config.getProperty(key);
			} else {
				return value;
			}
		} else if (workingLevel.equals(JRE_LEVEL)) {
			File propertiesFile = new File(FileUtil
					.readPropertiesFile(jre_config).getProperty(
							"deployment.system.config").substring(8));
			writeLog("Properties File is " + propertiesFile.getAbsoluteFile());
			Properties p = FileUtil.readPropertiesFile(propertiesFile);
			String value = p.getProperty(key);
			if (value == null) {
				return Config.getProperty(key);
			} else {
				return value;
			}
		} else {
			String propertiesFile = Config.getUserHome()
					+ File.separator + "deployment.properties";
			String value = null;
			File propFile = new File(propertiesFile);
			// Unlike the other two levels, the user level checks that the file exists before
			// reading it.
			if (propFile.exists()) {
				Properties p = FileUtil.readPropertiesFile(propFile);
				value = p.getProperty(key);
			}
			if (value == null) {
				return Config.getProperty(key);
			} else {
				return value;
			}
		}
	}
	
	protected void writeLog(String msg){
		// Every message goes to standard output with a fixed class-name prefix.
		System.out.println("[DeploymentPropertiesManage]" + msg);
	}
}
