/*
 * Keeps a list of text lines in a file that several processes share, with an exclusive file lock
 * held from construction until closeList. The constructor locks the file and loads its lines once.
 * Callers edit the list returned by getList in memory, and closeList writes it back over the old
 * content and releases the lock. Blank and repeated lines are dropped on load.
 */
package com.ibm.DastProxy.RemoteInvocation;

import com.ibm.DastProxy.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FileSharedList implements ISharedList {

	private static final String TAG = FileSharedList.class.getSimpleName();

	/**
	 * Loaded lazily by getList and cached; the constructor's getList call fills it.
	 */
	List<String> list = null;
	private File file;
	private FileChannel fileChannel;

	/**
	 * Opening in "rw" mode creates the file if it is missing. lock() blocks until no other process
	 * holds a lock on it, so two processes opening the same path run one after the other.
	 */
	public FileSharedList(String filePath) {
		try {
			// Create a shared file
			file = new File(filePath);
			
			// Lock the file to prevent concurrent access by other processes
			fileChannel = new RandomAccessFile(file, "rw").getChannel();
			fileChannel.lock();
		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to create a lock on shared file '%1$s'", file.getName()), e);
		}
		
		// Get the file's content
		getList();
		Logger.logInfo(TAG, String.format("File shared list '%1$s' has been opened", file.getName()));
	}

	@Override
	public List<String> getList() {

		// Only the first call reads the file; later calls return the same list, so edits made
		// through it are exactly what closeList writes.
		if (list == null) {
			list = new ArrayList<String>();

			String fileContent;
			try {
				fileContent = readFileContent();

				StringReader stringReader = new StringReader(fileContent);
				BufferedReader bufferedReader = new BufferedReader(stringReader);

				String line;
				while ((line = bufferedReader.readLine()) != null) {
					if (!StringUtils.isEmpty(line) && !list.contains(line)) {
						list.add(line);
					}
				}
			} catch (Exception e) {
				Logger.logError(TAG, String.format("Failed to get file shared list '%1$s'", file.getName()), e);
			}
		}

		return list;
	}

	/**
	 * Returns true without writing when the channel is already null, which makes repeated calls,
	 * including the one from finalize, harmless.
	 */
	@Override
	public boolean closeList() {

		try {
			if (fileChannel == null) {
				return true;
			}
			
			// Write to file the current list content
			StringBuilder fileContent = new StringBuilder();
			for (String line : list) {
				// Each entry ends with the platform line separator, e.g. ["8080","8081"] on Linux
				// becomes "8080\n8081\n", which getList splits back into the same lines.
				fileContent.append(line + System.getProperty("line.separator"));
			}
			boolean written = writeFileContent(fileContent.toString());

			// Unlock
			fileChannel.force(true);
			fileChannel.close();
			// A null channel marks the list as closed for later calls.
			fileChannel = null;
			// Unlocked even when the content was not written, and then reported as a failure.
			if (!written) {
				return false;
			}
		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to close file shared list '%1$s'", file.getName()), e);
			return false;
		}

		Logger.logInfo(TAG, String.format("File shared list '%1$s' has been closed", file.getName()));
		return true;
	}

	@Override
	protected void finalize() throws Throwable {
		closeList();

		super.finalize();
	}

	/**
	 * Reads from the channel's current position, which is the start right after opening, in
	 * 1024-byte chunks until end of file. Any error is logged and yields an empty string, so the
	 * list starts empty.
	 */
	private String readFileContent() {

		try {
			ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
			
			// Read the file content
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			int numOfBytesRead = fileChannel.read(buffer);

			while (numOfBytesRead != -1) {
				buffer.flip();
				while (buffer.hasRemaining()) {
					fileContent.write(buffer.get());
				}
				buffer.clear();

				numOfBytesRead = fileChannel.read(buffer);
			}

			// Decoded as the lines are encoded when the list is written back.
			return fileContent.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to read file shared list content '%1$s'", file.getName()), e);
		}
		
		return "";
	}

	private boolean writeFileContent(String fileContent) {

		try {
			// Write the file content
			ByteBuffer buffer = ByteBuffer.wrap(fileContent.getBytes(StandardCharsets.UTF_8));
			// Writing starts at offset 0, and truncating at the end position cuts off leftover
			// bytes when the new content is shorter, e.g. an old 10-byte file rewritten with 5
			// bytes keeps only those 5.
			fileChannel.position(0);
			fileChannel.write(buffer);
			fileChannel.truncate(fileChannel.position());
			return true;
		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to write file shared list content '%1$s'", file.getName()), e);
			return false;
		}
	}
}
