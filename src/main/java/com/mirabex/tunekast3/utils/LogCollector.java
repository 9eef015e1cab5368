/*
 * Captures the device log into timestamped files in a reports folder under the app's external
 * files directory, optionally with a heap dump or after echoing the system ANR trace into the log,
 * and tracks which of those files have been sent. The sent list lives in shared preferences as one
 * semicolon-joined string of absolute paths. getNextLogAndAddItToSent, getPreviousLog and
 * removeSentLogs each read that list back by splitting it. Most public methods are synchronized on
 * the singleton instance, so file naming and list updates from different threads do not
 * interleave.
 */
package com.mirabex.tunekast3.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import roboguice.inject.SharedPreferencesProvider;

@Singleton
public class LogCollector {

    private static final String SENT_LOGS_KEY = "sent_logs";
    /**
     * Root under which getOutputFolder creates the reports folder.
     */
    private File externalFilesDir;
    private String packageName;
    private String version;
    private int versionCode;

    /**
     * Field-injected, so it is not yet set while the constructor runs; only methods called after
     * injection may use preferences.
     */
    @Inject private SharedPreferencesProvider preferencesProvider;
    
	@Inject
	public LogCollector(Context context) {
	    packageName = context.getPackageName();
        externalFilesDir = context.getExternalFilesDir(null);
        // These placeholder values stay in place, and end up in every log header, when the package
        // lookup below fails.
        version = "can't get";
        versionCode = -1;
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("LogCollector", "can't get version", e);
        }

	}
	
	/**
	 * Returns File.delete's result, so false covers both a missing file and a failed delete.
	 */
	public synchronized boolean removeLog(File fileToRemove) {
	    return fileToRemove.delete();
	}

	/**
	 * Reads the system ANR trace line by line, writes each line to the log under the package name
	 * tag, deletes the trace, then snapshots the log so the trace lines land in the saved file.
	 * Returns null when the trace file does not exist or the log cannot be written; if the trace
	 * exists but cannot be opened, a log is still saved.
	 */
	public synchronized File saveAnr() {
        File anrFile = new File(new File("/data", "anr"), "traces.txt");
        File res = null;
        if (anrFile.exists()) {
            try {
                Scanner scanner = new Scanner(anrFile);
                try {
                    StringBuilder logReport = new StringBuilder();
                    while (scanner.hasNextLine()) {
                        logReport.append(scanner.nextLine());
                        Log.e(packageName, logReport.toString());
                        // Clearing the builder makes each log call carry exactly one trace line.
                        logReport.setLength(0);
                    }
                } finally {
                    scanner.close();                    
                }
                anrFile.delete();
             } catch (FileNotFoundException e1) {
                Log.e(packageName, "can't open anr trace file", e1);
             }
            res = saveLog(false);
        }        
        return res;
    }
	
    /**
     * Builds a base name from the device model and a timestamp that uses dashes instead of colons.
     * If a log or heap file with that name exists, it tries suffixes -1, -2 and so on until both
     * names are free; with X.log and X-1.log present it settles on X-2.log and X-2.hprof. Returns
     * the log file, or null when writing it fails; the heap dump's outcome is not reported.
     */
    @SuppressLint("SimpleDateFormat")
    public synchronized File saveLog(boolean dump) {        
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSSZ");
        String fileBasicName = Build.MODEL + "-" + df.format(new Date());
        String hProfBasicName = Build.MODEL + "-" + df.format(new Date());
        File fileToSave = new File(getOutputFolder(), fileBasicName + ".log");
        File hProfFileToSave = new File(getOutputFolder(), hProfBasicName + ".hprof");
        
        if (fileToSave.exists() || hProfFileToSave.exists()) {
            int counter = 1;
            do {
                fileToSave = new File(getOutputFolder(), fileBasicName + "-" + counter + ".log");
                hProfFileToSave = new File(getOutputFolder(), hProfBasicName + "-" + counter + ".hprof");
                counter++;
            } while (fileToSave.exists() || hProfFileToSave.exists());
        }
              
        // The heap dump runs before logcat is read, so any failure it logs appears in the saved
        // log.
        if (dump) {
            saveHProfToFile(hProfFileToSave);  
        }
        
        boolean res = saveLogToFile(fileToSave);
        if (res) {
            return fileToSave;
        }
        
        return null;
    }

    /**
     * Requests two collections before dumping so the heap dump holds fewer unreachable objects;
     * IOException and UnsupportedOperationException are logged, not thrown.
     */
    private void saveHProfToFile(File hProfFileToSave) {
        String hProfFileName = hProfFileToSave.getAbsolutePath();
        System.gc();
        System.gc();
        try {
            Debug.dumpHprofData(hProfFileName);
        } catch (IOException e) {
            Log.e(packageName, "Can't save HProf", e);
        } catch (UnsupportedOperationException e) {
            Log.e(packageName, "Can't save HProf (unsupported)", e);
        }
    }
	
	/**
	 * Lists plain files ending in .log directly inside the reports folder, in whatever order
	 * listFiles yields, so heap dumps are excluded; a null listing becomes an empty array so
	 * callers can iterate without a check.
	 */
	public synchronized File[] getAvailableLogs() {
	    File path = getOutputFolder();
	    File[] files = path.listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getAbsolutePath().endsWith(".log");
            }
        });
	    
	    if (files == null) {
	        files = new File[0];
	    }
	    
	    return files;
	}
	
	/**
	 * Takes the last non-empty entry of the sent list, which is the path addToSentLogs appended
	 * most recently; returns null when the list holds no paths.
	 */
	public synchronized File getPreviousLog() {
	    File res = null;
	    
	    String[] siteList = getSentLogs();
	    
	    for (int i = siteList.length - 1; i >= 0; i--) {
	        if (StringUtils.isNotEmpty(siteList[i])) {
                res = new File(siteList[i]);
	            break;
	        }
	    }
	    
	    return res;
	}
	
	/**
	 * Deletes each recorded file, skipping the empty entries that splitting produces, then empties
	 * the list.
	 */
	public synchronized void removeSentLogs() {
	    String[] logsToRemove = getSentLogs();
	    
	    for (int i = logsToRemove.length - 1; i >= 0; i--) {
            if (StringUtils.isNotEmpty(logsToRemove[i])) {
                File fileToRemove = new File(logsToRemove[i]);
                fileToRemove.delete();
            }
        }
	    
        clearSentLogs();
	}
	
    /**
     * Only forgets the list; the files stay on disk, so getNextLogAndAddItToSent will offer them
     * again.
     */
    public synchronized void clearSentLogs() {
        preferencesProvider.get().edit().putString(SENT_LOGS_KEY, "").commit();
    }
	
	/**
	 * Return next log file to send or null if all logs are sent
	 * @return next log file to send
	 */
	public synchronized File getNextLogAndAddItToSent() {
	    File res = null;
	    // Copied into an ArrayList because the list from Arrays.asList cannot shrink.
	    ArrayList<File> availableLogs = new ArrayList<File>(Arrays.asList(getAvailableLogs()));

	    String[] siteList = getSentLogs();
	    
	    // Drops every available log whose absolute path appears in the sent list; paths are
	    // compared as exact strings.
	    for (int i = 0; i < siteList.length; i++) {
	        for (int j = 0; j < availableLogs.size(); j++) {
                if (StringUtils.equals(siteList[i], availableLogs.get(j).getAbsolutePath())) {
                    availableLogs.remove(j);
                    // Stepping back after a removal keeps the element that slid into slot j from
                    // being skipped.
                    j--;
                }
            }
        }
	    
	    if (availableLogs.size() > 0) {
	        // The first remaining file is recorded as sent right away, before the caller has
	        // delivered it.
	        res = availableLogs.get(0);
	        addToSentLogs(res);
	    }
	    
	    return res;
	}

    /**
     * addToSentLogs always adds a separator before each path, so the stored value starts with ';'.
     * For example, ';/a.log;/b.log' splits into '', '/a.log' and '/b.log', hence the emptiness
     * checks in callers; an empty stored value yields one empty entry.
     */
    private String[] getSentLogs() {
        return preferencesProvider.get().getString(SENT_LOGS_KEY, "").split(";");
    }
	
	public void addToSentLogs(File fileToRemember) {
	    // Appends without checking for duplicates, so a path added twice appears twice.
	    String sites = preferencesProvider.get().getString(SENT_LOGS_KEY, "") + ";" + fileToRemember.getAbsolutePath();
	    preferencesProvider.get().edit().putString(SENT_LOGS_KEY, sites).commit();
	}
    
    /**
     * Calls mkdirs on every use; if the path is still not a directory, for instance because a
     * plain file of that name occupies it, that entry is deleted and creation is tried once more.
     */
    private File getOutputFolder() {	    
        File fileFolder = new File(externalFilesDir, "reports");
        fileFolder.mkdirs();
        if (!fileFolder.isDirectory()) {
            fileFolder.delete();
            fileFolder = new File(externalFilesDir, "reports");
            fileFolder.mkdirs();
        }
	    
	    return fileFolder;
	}
	
	/**
	 * Runs logcat with -d, which dumps the current buffer and exits, and with -v time for
	 * timestamped lines. It writes a header of device and app version details, a blank line, then
	 * every logcat line. Returns true only when the whole copy finished without an IOException; if
	 * logcat cannot start, it returns false before the file is created.
	 */
	public synchronized boolean saveLogToFile(File outputFile) {
        boolean result = false;
        java.lang.Process process;
        BufferedReader bufferedReader;
        try {
            process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time" });
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        } catch (IOException e) {
            Log.e(packageName, "Can't start logcan process", e);
            return result;
        }

        try {
            PrintWriter writer = new PrintWriter(outputFile);
            try {
                writer.println("model: " + Build.MODEL);
                writer.println("app version: " + version);
                writer.println("app version code: " + versionCode);
                writer.println("android version: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
                writer.println("android codename: " + Build.VERSION.CODENAME);
                writer.println();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    writer.println(line);
                }
            } finally {
                // Closing in finally releases the file even when reading logcat fails midway.
                writer.close();
            }
            result = true;
        } catch (IOException e) {
            Log.e(packageName, "Can't write log to file " + outputFile.toString(), e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                Log.e(packageName, "Can't start logcan process", e);
                return result;
            }
        }

        return result;
    }
}
