package deploy.sqe.util;

import java.io.IOException;

public class CreateDeploymentProperties {

	/**
	 * @return the key's value from the deployment settings in force, null where none sets it
	 */
	public static String getProperty(String key) throws IOException {
		return new DeploymentPropertiesManager().getWorkingProperty(key);
	}
}
