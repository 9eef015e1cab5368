/*
 * Keeps string values as files named by key in one directory, which tryToInitialize must set
 * before any instance method runs. Each file holds the 16-byte MD5 of the UTF-8 payload, then the
 * payload itself. store compares the new hash with the stored one to skip unchanged writes, and
 * moves a valid older copy to a ".bak" sibling before rewriting it. restore checks the hash and
 * falls back to that sibling when the main file is missing or damaged, while listKeys hides the
 * backups. Instance methods are synchronized, so calls on one object do not interleave.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileStorage {
	/**
	 * Block size for reading whole files and for streaming the payload through MD5 during
	 * validation.
	 */
	public static final int MAX_BUFFER_SIZE = 8192;
	private final static String	AUTOSAVE_EXT = ".bak";
	/**
	 * Result codes of validateAndCheckHashOfFile; only the switch in store reads them.
	 */
	private static final int	VALIDATE_FAIL = 0;
	private static final int	VALIDATE_NO_NEED_WRITE = 1;
	private static final int	VALIDATE_NEED_WRITE = 2;
	private static final int	VALIDATE_WRONG_ARGS = 3;
	/**
	 * Locations understood by getDirectoryForType; any other value gives a null directory.
	 */
	public static final int TYPE_INTERNAL = 0;
	public static final int TYPE_EXTERNAL = 1;
	public static final int TYPE_TEMP = 2;
	public static final int TYPE_FILES = 3;
	/**
	 * Target directory; it stays null until tryToInitialize finds a location.
	 */
	private File dir;

	/**
	 * Returns false when the location is unavailable, for example when external storage gives no
	 * directory or the type is unknown.
	 */
	public boolean tryToInitialize(String dirName, Context context, int type) {
		dir = FileStorage.getDirectoryForType(dirName, context, type);
		return dir != null;
	}
	
	/**
	 * Hex SHA-1 of the string's bytes in the platform default charset, 40 lowercase characters;
	 * null for null input or a missing algorithm. The stored file format relies on MD5 instead.
	 */
	public static String getSHA_1(String srcStr) {
		if (srcStr == null) {
			LogFactory.get().w(FileStorage.class, "Can`t get SHA-1 for string, string is null");
			return null;
		} else {
			byte[] datas = srcStr.getBytes();
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				LogFactory.get().w(FileStorage.class,"WTF: SHA-1 algorithm not supported!!!");
				return null;
			}
		    byte[] db = md.digest(datas);
			return byteArrayToHexString(db);
		}
	}

	/**
	 * Two lowercase hex digits per byte; masking with 0xff stops negative bytes from
	 * sign-extending, so {0x0a, -1} gives "0aff".
	 */
	public static String byteArrayToHexString(byte[] b) {
		String result;
		if (b == null) { 
			return null;
		} else {
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (byte element : b) {
				sb.append(String.format("%02x", element & 0xff));
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Returns true after a write and also when the file already holds the same data; returns false
	 * for an empty key, an encoding or hash failure, or a failed write. Null data is stored as an
	 * empty payload, so restore later yields "" rather than its default.
	 */
	public synchronized boolean store(String fileName, String data) {
		if (TextUtils.isEmpty(fileName)) {
			LogFactory.get().e(FileStorage.class,"store: key is empty!");
			return false;
		}
		File fileToSave = new File(dir, fileName);
		boolean needWriteData = true;
		byte[] xmlBytes;
		byte[] hashData;
		try {
			if (data == null) {
				xmlBytes = new byte[0];
				LogFactory.get().w(FileStorage.class,"store: value is Null, key="+fileName);
			} else {
				xmlBytes = data.getBytes("utf8");				
			}
			MessageDigest md5;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				LogFactory.get().e(FileStorage.class,"store: WTF: MD5 algorithm not supported!!!");
				return false;
			}
			hashData = md5.digest(xmlBytes);
		} catch (Exception e) {
			LogFactory.get().e(FileStorage.class,"store: Error in store: can`t start write key="+fileName,e);
			return false;
		}
		// Corrupt or unreadable files are deleted and rewritten, valid files with other content
		// are backed up first, and a valid file with the same hash is left as it is.
		if (fileToSave.exists()) {
			int validResult = validateAndCheckHashOfFile(fileName, hashData);
			switch (validResult) {
			case VALIDATE_FAIL :
			case VALIDATE_WRONG_ARGS :
				if (!fileToSave.delete()) {
					LogFactory.get().e(FileStorage.class,"store: Can`t delete file="
											  +fileToSave.getAbsolutePath());
				}
				break;
			case VALIDATE_NEED_WRITE : 
				// keep the previous version as a backup before overwriting
				File oldFile = new File(dir, fileName+AUTOSAVE_EXT);
				// The older backup is discarded, so only one previous version is kept.
				if (oldFile.exists()) {
					if (!oldFile.delete()) {
						LogFactory.get().e(FileStorage.class,"store: Can`t delete .bak file=" 
												  +oldFile.getAbsolutePath());
					}
				}
				// A failed rename is only logged; the write below then replaces the file with no
				// backup kept.
				boolean isRenameOK = fileToSave.renameTo(oldFile);
				if (!isRenameOK) {
					LogFactory.get().e(FileStorage.class,"store: Can`t rename file=<" 
											  +fileToSave.getAbsolutePath()
											  +">, to <" 
											  +oldFile.getAbsolutePath()
											  +">");
				}
				break;
			case VALIDATE_NO_NEED_WRITE : 
			default:
				needWriteData = false;
				break;
			}
		}
		// mkdirs covers a directory removed since initialization; writing the hash before the
		// payload gives the layout that internalRestore and validateAndCheckHashOfFile read.
		if (needWriteData) {
			dir.mkdirs();
			File fileO = new File(dir, fileName);
			try {
				FileOutputStream fo = new FileOutputStream(fileO);
				fo.write(hashData);
				fo.write(xmlBytes);
				fo.close();
			} catch (Exception e) {
				LogFactory.get().e(FileStorage.class,"store: Error in store: in write to file="
										  +fileO,e);
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty key returns defaultData without touching the disk; otherwise the main file is
	 * tried, then its backup.
	 */
	public synchronized String restore(String fileName, String defaultData) {
		if (TextUtils.isEmpty(fileName)) {
			return defaultData;
		}
		File fileO = new File(dir, fileName);
		return internalRestore(fileO.getAbsolutePath(), true, defaultData);
	}

	/**
	 * Checks existence only: a corrupt file still counts, and a key whose main file is gone
	 * reports false even if restore could still recover it from the backup.
	 */
	public synchronized boolean hasKey(final String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return false;
		}
		File fileO = new File(dir, fileName);
		return fileO.exists();
	}

	/**
	 * Deletes only the main file; its ".bak" sibling stays, so restore can still return the
	 * previous value afterwards.
	 */
	public synchronized boolean removeKey(final String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return false;
		}
		File fileO = new File(dir, fileName);
		boolean result = false;
		if (fileO.exists()) {
			result = fileO.delete();
		}
		return result;
	}

	/**
	 * Names ending in ".bak" are skipped unless the name is exactly ".bak", which is the main file
	 * of the key ".bak", since store refuses the empty key that such a backup would belong to.
	 */
	public synchronized ArrayList<String> listKeys() {
		ArrayList<String> result = new ArrayList<String>();
		File[] files = dir.listFiles();
		// listFiles gives null when the directory does not exist, and the result is then empty.
		if (files != null) {
			File[] fList = dir.listFiles();
			for (File f : fList) {
				String fname = f.getName();
				boolean hasExt = fname.endsWith(AUTOSAVE_EXT);
				boolean isExtOnly = (fname.length() == AUTOSAVE_EXT.length());
				if ((!hasExt) || (isExtOnly && hasExt)) {
					result.add(fname);
				}
			}
		}
		return result;
	}

	/**
	 * The whole name must match (matches, not find), and flags are Pattern flags such as
	 * Pattern.CASE_INSENSITIVE. A null filter becomes "", which matches no non-empty name.
	 */
	public synchronized ArrayList<String> listKeys(final String regExpFilter, int regExpFlags) {
		ArrayList<String> result = new ArrayList<String>();

		Pattern p = Pattern.compile(regExpFilter == null ? "" : regExpFilter, regExpFlags);

		File[] files = dir.listFiles();
		if (files != null) {
			File[] fList = dir.listFiles();
			for (File f : fList) {
				String fname = f.getName();
				boolean hasExt = fname.endsWith(AUTOSAVE_EXT);
				boolean isExtOnly = (fname.length() == AUTOSAVE_EXT.length());
				if ((!hasExt) || (isExtOnly && hasExt)) {
					Matcher m = p.matcher(fname);
					if (m.matches()) {
						result.add(fname);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * fileName is a full path here. Only the first call passes true, so at most one backup attempt
	 * is made and ".bak.bak" is never tried; returnValueOnErr comes back when both files fail.
	 */
	private String internalRestore(final String fileName, boolean isNeedRunReserve, String returnValueOnErr) {
		String result = returnValueOnErr;
		File fileO = new File(fileName);
		boolean needCheckBackup = false;
		if (fileO.exists()) {
			byte[] packet = readAllBytes(fileO.getAbsolutePath());
			// Fewer than 16 bytes cannot hold the hash; exactly 16 bytes is a valid empty payload
			// and decodes to "".
			if ((packet != null) && (packet.length >= 16)) {
				MessageDigest md5;
				try {
					md5 = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					LogFactory.get().e(FileStorage.class,"restore: WTF: MD5 algorithm not supported!!!");
					return returnValueOnErr;
				}
			    // the first 16 bytes hold the stored MD5 of the payload
			    final byte[] checkHash = new byte[16];
			    System.arraycopy(packet, 0, checkHash, 0, 16);
			    // The hash covers only the bytes after the header, as store hashes the payload
			    // alone.
			    md5.update(packet, 16, packet.length-16);
			    byte[] digest_MD5 = md5.digest();
			    if (MessageDigest.isEqual(digest_MD5, checkHash)) {
			    	try {
						result = new String(packet, 16, packet.length-16, "utf8");
					} catch (UnsupportedEncodingException e) {
						LogFactory.get().e(FileStorage.class,"restore: utf8 - Unsupported Encoding.",e);
						result = returnValueOnErr;
						needCheckBackup = true;
					}
			    } else {
			    	LogFactory.get().e(FileStorage.class,"restore: Hashes not equals.");
			    	needCheckBackup = true;
			    }
			} else {
				LogFactory.get().e(FileStorage.class,"restore: Can`t read data or data size less size of hash.");
				needCheckBackup = true;
			}
		} else {
			LogFactory.get().e(FileStorage.class,"restore: File <"+fileO+">not exist.");
			needCheckBackup = true;
		}
		
		// The backup's outcome, including its fallback value, replaces the result.
		if (isNeedRunReserve && needCheckBackup) {
			result = internalRestore(fileName+AUTOSAVE_EXT, false, returnValueOnErr);
		}
		return result;
	}
	
	/**
	 * Reads 8192-byte blocks, queuing each full one, then copies them into one array of exact
	 * size. A 20000-byte file gives two full blocks and 3616 bytes in the last, so 2*8192+3616 =
	 * 20000. Any I/O error, including a missing file, returns null.
	 */
	public static byte[] readAllBytes(String filePath) {
		byte[] result = null;
		try {
			final FileInputStream fi = new FileInputStream(filePath);
			byte[] buffer;
			LinkedList<byte[]> byteBuffers = new LinkedList<byte[]>();
			buffer = new byte[MAX_BUFFER_SIZE];
			int allRead = 0;
			while (true) {
				// Each read tops up the current block from allRead, so a block is queued only when
				// it is completely full.
				int read = fi.read(buffer, allRead, MAX_BUFFER_SIZE - allRead);
				if (read > 0) {
					allRead += read;
					if (allRead >= MAX_BUFFER_SIZE) {
						byteBuffers.addLast(buffer);
						buffer = new byte[MAX_BUFFER_SIZE];
						allRead = 0;
					}
				} else {
					break;
				}
			}
			fi.close();
			int resultSize = byteBuffers.size()*MAX_BUFFER_SIZE + allRead;
			result = new byte[resultSize];
			ByteBuffer buff = ByteBuffer.wrap(result);
			for (byte[] subBuff : byteBuffers) {
				buff.put(subBuff);
			}
			buff.put(buffer, 0, allRead);
			byteBuffers.clear();

		} catch (Exception e) {
			LogFactory.get().e(FileStorage.class,"readAllBytes: Error. file="+filePath, e);
			result = null;
		}
		return result;
	}
	
	/**
	 * Reads the stored 16-byte header, compares it with the new data's hash, then hashes the rest
	 * of the file to check that the header still matches the content.
	 */
	private int validateAndCheckHashOfFile(String fileName, byte[] newDataHash) {
		boolean wrongArgs = false;
		if (TextUtils.isEmpty(fileName)) {
			LogFactory.get().e(FileStorage.class,"validate: keys is empty");
			wrongArgs = true;
		}
		if (newDataHash == null) {
			LogFactory.get().e(FileStorage.class,"validate: Hash data is null");
			wrongArgs = true;
		} else if (newDataHash.length != 16) {
			LogFactory.get().e(FileStorage.class,"validate: wrong hash data (size is not 16 bytes - for md5).");
			wrongArgs = true;
		}
		if (wrongArgs) {
			return VALIDATE_WRONG_ARGS;
		}
		File file = new File(dir, fileName);
		if (!file.exists()) {
			LogFactory.get().e(FileStorage.class,"validate: file <"+file.getAbsolutePath()+"> not exist");
			return VALIDATE_FAIL;
		}
		final MessageDigest md5OfFile;
		try {
			md5OfFile = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			LogFactory.get().e(FileStorage.class,"validate: WTF: MD5 algorithm not supported!!!");
			return VALIDATE_FAIL;
		}
		try {
			FileInputStream fi = new FileInputStream(file);
			final byte[] checkHash = new byte[16];
			int needRead = 16;
			int allOffset = 0;
			// Reads until 16 header bytes arrive or read returns 0 or less; a shorter file is
			// VALIDATE_FAIL.
			while ((allOffset < 16) && (needRead > 0)) {
				needRead = fi.read(checkHash, allOffset, 16-allOffset);
				allOffset += needRead;
			}
			if (allOffset < 16) {
				fi.close();
				return VALIDATE_FAIL;
			}
			boolean isDataHashesEquals = MessageDigest.isEqual(newDataHash, checkHash);
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			while (true) {
				int read = fi.read(buffer);
				if (read > 0) {
					md5OfFile.update(buffer, 0 , read);
				} else {
					break;
				}
			}
			fi.close();
			final byte[] calculatedHash = md5OfFile.digest();
			boolean hashsIsEqual = MessageDigest.isEqual(checkHash, calculatedHash);
			// Consistent header equal to the new hash gives NO_NEED_WRITE; consistent but
			// different gives NEED_WRITE; an inconsistent header gives FAIL, and store deletes the
			// file.
			if (hashsIsEqual) {
				if (isDataHashesEquals) {
					return VALIDATE_NO_NEED_WRITE;
				} else {
					return VALIDATE_NEED_WRITE;
				}
			} else {
				return VALIDATE_FAIL;
			}
		} catch (Exception e) {
			LogFactory.get().e(FileStorage.class,"validate: read error file="+file.getAbsolutePath(), e);
			return VALIDATE_FAIL;
		}
	}
	
	/**
	 * TYPE_INTERNAL uses getDir with MODE_PRIVATE, which creates the directory; the other types
	 * only build a path under the external, cache or files directory, and store's mkdirs creates
	 * it later. getExternalFilesDir returns null when external storage is unavailable.
	 */
	public static File getDirectoryForType(String dirName, Context context, int storageType) {
		File resultDir = null;
		switch (storageType) {
		case TYPE_INTERNAL: 
			resultDir = context.getDir(dirName, Context.MODE_PRIVATE);
			break;
		case TYPE_EXTERNAL:
			resultDir = context.getExternalFilesDir(null);
			if (resultDir != null) {
				resultDir = new File(resultDir, dirName);
			}
			break;
		case TYPE_TEMP:
			resultDir = new File(context.getCacheDir(), dirName);
			break;
		case TYPE_FILES:
			resultDir = context.getFilesDir();
			if (resultDir != null) {
				resultDir = new File(resultDir, dirName);
			}
			break;
			
		}
		return resultDir;
	}
}
