/*
 * Appends one line per call to a log file, opening and closing the file each time.
 */
package Cyrotor.DataProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	/** Appends a time-stamped line to file, making its folder where missing. */
	public static void Log(String file, String message) throws IOException {
		File parent = new File(file).getAbsoluteFile().getParentFile();
		parent.mkdirs();
		try(FileWriter writer = new FileWriter(file, true)) {
			// Nothing separates the timestamp from the message, so callers start the message with
			// a space, as TxnGraph does.
			writer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + message + System.lineSeparator());
		}
	}
}
