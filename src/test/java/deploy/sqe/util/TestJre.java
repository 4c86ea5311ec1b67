package deploy.sqe.util;

import java.io.File;
import java.io.IOException;

/**
 * Writes deploy.args into the working folder, naming a test JRE whose bin/java prints the given
 * version as the real one does.
 */
class TestJre {

	static final File HOME = new File("jre").getAbsoluteFile();

	static void install(String version) throws IOException {
		new File(HOME, "bin").mkdirs();
		new File(HOME, "lib").mkdirs();
		File java = new File(HOME, "bin/java");
		FileUtil.saveStrToFile("#!/bin/sh\necho 'java version \"" + version + "\"' >&2\n", java);
		java.setExecutable(true);
		FileUtil.saveStrToFile("TEST_JRE_HOME=" + HOME + "\nbrowser_location=/usr/bin/firefox\n", new File("deploy.args"));
		ExecutionEnvironment.deployArgsProperties = FileUtil.readPropertiesFile("deploy.args");
	}
}
