package deploy.sqe.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Reads properties files and writes strings to files.
 */
public class FileUtil {

	public static Properties readPropertiesFile(String filename) {
		return readPropertiesFile(new File(filename));
	}

	/**
	 * A file that can't be read gives empty properties, after a line saying why.
	 */
	public static Properties readPropertiesFile(File file) {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file)) {
			properties.load(reader);
		} catch (IOException e) {
			System.err.println("[FileUtil]Cannot read " + file.getAbsolutePath() + ": " + e);
		}
		return properties;
	}

	public static void saveStrToFile(String str, File file) throws IOException {
		try (Writer writer = new FileWriter(file)) {
			writer.write(str);
		}
	}
}
