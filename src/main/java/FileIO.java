import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Helpers for file input and output.
 */
public class FileIO {

	private static final String fileMode = "".intern();
	
	/**
	 * Writes a byte array to a file.
	 *
	 * @param file
	 *            The file to write the bytes to.
	 * @param buffer
	 *            The byte array buffer to write to the file.
	 */
	public static void writeBytes(File file, byte[] buffer) {
		try {
			RandomAccessFile raf = new RandomAccessFile(file, fileMode);
			try {
				raf.write(buffer);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
