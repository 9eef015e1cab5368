package com.mirabex.media;

import android.content.Context;
import android.os.Environment;

import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Stream for saving loaded bytes to Sd card.
 */
public class AudioSaverStream extends InputStream {

	/**
	 * Internal class for sorting directory files by their last modification date.
	 */
	private class SortableFile implements Comparable<Object> {
		private File file;
		
		public File getFile() {
			return file;
		}
		
		public SortableFile(File file) {
			this.file = file;
		}
		
		public int compareTo(Object o) {
			SortableFile other = (SortableFile) o;
			return this.file.lastModified() > other.getFile().lastModified() ? 1 : (this.file.lastModified() < other.getFile().lastModified() ? -1 : 0);
		}
	}

	/**
	 * Max 10 mb for one output file.
	 */
	public static long MAX_FILE_SIZE = 10 * 1024 * 1024;
	
	/**
	 * Maximum count of saved stream snapshots.
	 */
	public static int MAX_FILES = 10;
	
	/**
	 * Stream from wich we reading bytes.
	 */
	private InputStream stream;
	
	/**
	 * Output stream for writing bytes.
	 */
	private FileOutputStream outStream;
	
	/**
	 * Number of currently writed bytes to output stream.
	 */
	private long bytesWrited = 0;

	/**
	 * Number of currently read bytes from external stream.
	 */
	private long bytesRead;

	/**
	 * Flag indicating that we can write to output stream.
	 */
	private boolean canWrite;
	
	private Context context;
	
	/**
	 * Constructor for this stream that set's source (external) stream and initializing some fields.
	 */
	public AudioSaverStream(InputStream stream, Context context) {
		this.stream = stream;
		this.context = context;
		
		canWrite = isSDCardAvailable();
		if (!canWrite) {
			LogFactory.get().e(getClass(), "Sd card is unavailable, can`t save Stream.");
		} else {
			try {
				// Path built from external storage; mkdirs failure is not checked here and shows
				// up when opening the file.
				File root = new File(this.getFilesDir());
				if (!root.exists()) {
					root.mkdirs();
				}
				
				this.removeOldFiles(root);
				
				// Open output stream named with current date/time.
				outStream = new FileOutputStream(this.genFileName());
			} catch (Exception ex) {
				canWrite = false;
				LogFactory.get().e(getClass(), "Can`t create Output file, can`t save Stream.", ex);
			}
		}
	
	}
	
	/**
	 * Return an flag indicating that Sd card is available and mounted.
	 */
	public boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Return root fs path for saving snapshots.
	 */
	private String getFilesDir() {
		return Environment.getExternalStorageDirectory() + "/stream-snapshot/" + context.getPackageName() + "/";
	}
	
	/**
	 * Generate file name for saving snapshot.
	 */
	private String genFileName() {
		// hh is a 12-hour clock with no AM/PM marker, so names from morning and evening can clash,
		// and a new stream in the same second overwrites the file.
		SimpleDateFormat formater = new SimpleDateFormat("dd-MM-yyyy_hh-mm-ss");
		String fileName = formater.format(new Date()) + ".raw";
		
		return this.getFilesDir() + fileName;
	}
	
	/**
	 * Removes the oldest files so that a new one still fits in MAX_FILES.
	 */
	private void removeOldFiles(File root) {
		File[] files = root.listFiles();
		// Also counts subdirectories and unrelated files in the folder.
		if (files != null && files.length >= MAX_FILES) {
			SortableFile[] sortedFiles = new SortableFile[files.length];
			for (int i = 0; i < files.length; i++) {
				sortedFiles[i] = new SortableFile(files[i]);
			}
			
			Arrays.sort(sortedFiles);
			
			// Files that must be removed.
			int toDelete = files.length - MAX_FILES  + 1;
			for (int i = 0; i < toDelete; i++) {
				sortedFiles[i].getFile().delete();
			}
		}
	}
	
	/**
	 * Delegate read method, that return count of read bytes and write them to file with some logic.
	 */
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int readed;
		if (!canWrite) {
			readed = stream.read(buffer, byteOffset, byteCount);
		} else {
			readed = stream.read(buffer, byteOffset, byteCount);
			if (readed < 0) {
				return readed;
			}
			bytesRead += readed;
			LogFactory.get().i(AudioSaverStream.class, "read = " + bytesRead);
			try {
				outStream.write(buffer, byteOffset, readed);
				bytesWrited+=readed;
				LogFactory.get().i(AudioSaverStream.class, "written = " + bytesWrited);
				closeIfVeryBig();
			} catch (Exception ex) {
				LogFactory.get().e(getClass(), "Can`t write to Output.", ex);
			}
		}
		
		return readed;
	}
				
	@Override
	public int read() throws IOException {
		int readed;
		if (!canWrite) {
			readed = stream.read();
		} else {
			readed = stream.read();
			if (readed < 0) {
				return readed;
			}
			bytesRead += 1;
			LogFactory.get().i(AudioSaverStream.class, "read = " + bytesRead);	
			try {
				outStream.write(readed);
				++bytesWrited;
				LogFactory.get().i(AudioSaverStream.class, "written = " + bytesWrited);
				closeIfVeryBig();
			} catch (Exception ex) {
				LogFactory.get().e(getClass(), "Can`t write to Output.", ex);
			}
		}
		
		return readed;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		int readed;
		if (!canWrite) {
			readed = stream.read(buffer);
		} else {
			readed = stream.read(buffer);
			if (readed < 0) {
				return readed;
			}
			bytesRead += readed;
			LogFactory.get().i(AudioSaverStream.class, "read = " + bytesRead);
			try {
				outStream.write(buffer, 0, readed);
				bytesWrited+=readed;
				LogFactory.get().i(AudioSaverStream.class, "written = " + bytesWrited);
				closeIfVeryBig();
			} catch (Exception ex) {
				LogFactory.get().e(getClass(), "Can`t write to Output.", ex);
			}
		}
		
		return readed;
	}
	
	/**
	 * Closes the output file, if it is still open.
	 */
	@Override
	public void close() throws IOException {
		// The source stream is not closed here; the caller must close it.
		if (outStream != null) {
			outStream.close();
			outStream = null;
		}
	}
	
	/**
	 * Private method that can close output stream if we write file greater than MAX_FILE_SIZE.
	 */
	private void closeIfVeryBig() {
		// If file > 10 mb we must stop writing.
		if (bytesWrited > MAX_FILE_SIZE) {
			try {
				outStream.close();
				outStream = null;
				// Writing stays off for the rest of this stream; no new file is started.
				canWrite = false;
			} catch (Exception ex) {
				canWrite = false;
				LogFactory.get().e(getClass(), "Can`t close Output file.", ex);
			}
		}
	}
}
