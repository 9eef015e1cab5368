/*
 * Turns menu selections into log actions: saving the log or an ANR report, emailing the next
 * unsent or the last sent log through a chooser, and deleting or resetting the sent list behind a
 * dialog. The injected LogCollector does all file work and sent-list bookkeeping, and Config
 * supplies the recipient address and subject prefix. Each handler tells the user the outcome in a
 * message box and returns true, so the menu treats the item as handled.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.google.inject.Inject;

import java.io.File;

public class LogCollectorUI {

	@Inject private LogCollector logCollector;
	/**
	 * Injected Activity used both as the dialog parent and to start the email chooser.
	 */
	@Inject private Activity context;
	@Inject private Config config;
	
	/**
	 * Returns true for the six known item ids and false for any other id.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {		
		Boolean res = false;
		
		switch(item.getItemId()) {
            case R.id.save_log:
                res = saveLog();
                break;
            case R.id.save_anr:
                res = saveAnr();
                break;
            case R.id.send_log:
                res = sendLog();
                break;
            case R.id.resend_log:
                res = resendPreviousLog();
                break;
            case R.id.remove_sent_log:
                res = removeSentLogs();
                break;
            case R.id.clear_sent_log:
                res = clearSentLogs();
                break;
		}
		
		return res;
	}

	/**
	 * Deletion happens only inside the Runnable handed to the dialog; this method returns true at
	 * once, before the user answers.
	 */
	public Boolean removeSentLogs() {
        DialogUtils.showCancelableYesNoDialog(context, null, "Are you sure that you want to delete sent reports from SD card?", 
                new Runnable() {
                    @Override
                    public void run() {
                        logCollector.removeSentLogs();
                        DialogUtils.showMessageBox(context, "Sent reports are deleted");
                    }
                }, null);
        return true;
    }

    /**
     * Resets only the list and leaves files on disk, so the next send walks through every saved
     * log again.
     */
    public Boolean clearSentLogs() {
        DialogUtils.showCancelableYesNoDialog(context, null, "Are you sure that you want to reset sent reports list?", 
                new Runnable() {
                    @Override
                    public void run() {
                        logCollector.clearSentLogs();
                        DialogUtils.showMessageBox(context, "Sent reports list are reset. You can use 'Send report' to send all reports again");
                    }
                }, null);
        return true;
    }

    /**
     * Start of a chain: the body text is fixed here, sendLog(String) adds the configured address
     * and subject, and the three-argument overload picks the file.
     */
    public Boolean sendLog() {
        return sendLog("report attached");
    }

    /**
     * Builds an ACTION_SEND intent typed message/rfc822 so the chooser offers email apps, with the
     * file Uri as EXTRA_STREAM; when no activity can handle it, the user gets a message instead of
     * the exception.
     */
    public Boolean sendLog(String[] toReceivers, String subject, String body, Uri stream) {
        Intent i = new Intent(Intent.ACTION_SEND);  
        i.setType("message/rfc822") ;  
        i.putExtra(Intent.EXTRA_EMAIL, toReceivers);  
        i.putExtra(Intent.EXTRA_SUBJECT, subject);  
        i.putExtra(Intent.EXTRA_TEXT   , body);  
        i.putExtra(Intent.EXTRA_STREAM, stream);
        try {  
           context.startActivity(Intent.createChooser(i, "Send mail..."));  
        } catch (android.content.ActivityNotFoundException ex) { 
           DialogUtils.showMessageBox(context, "There are no email clients installed");
        }
        
        return true;
    }
    
    public Boolean sendLog(String[] toReceivers, String subject, String body) {
        // The returned file is already recorded as sent at this point, even if the user then
        // cancels the chooser.
        File nextFile = logCollector.getNextLogAndAddItToSent();
        if (nextFile == null) {
            DialogUtils.showMessageBox(context, "All reports are sent");
        } else {
            sendLog(toReceivers, subject, body, Uri.fromFile(nextFile));
        }
        return true;
    }
    
    public Boolean sendLog(String message) {
        String[] toReceivers = new String[] { getReportAddress() };
        String subject = getReportSubject();
        return sendLog(toReceivers, subject, message);
    }

    private String getReportSubject() {
        // For example, a reportSubject of 'Bug' on model M gives 'Bug(M)'.
        return config.getProperty("reportSubject") + "(" + Build.MODEL + ")";
    }

    /**
     * Resends the most recently recorded log without changing the sent list, using the same email
     * intent as the four-argument sendLog with the fixed body text.
     */
    public Boolean resendPreviousLog() {
        File previousLog = logCollector.getPreviousLog();
        if (previousLog == null) {            
            DialogUtils.showMessageBox(context, "Previous sent report not found");
        } else {
            Intent i = new Intent(Intent.ACTION_SEND);  
            i.setType("message/rfc822") ;  
            String[] toReceivers = new String[] { getReportAddress() };
            i.putExtra(Intent.EXTRA_EMAIL, toReceivers);             
            String subject = getReportSubject();
            i.putExtra(Intent.EXTRA_SUBJECT, subject);  
            i.putExtra(Intent.EXTRA_TEXT   , "report attached");  
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(previousLog));  
            try {  
               context.startActivity(Intent.createChooser(i, "Send mail..."));  
            } catch (android.content.ActivityNotFoundException ex) { 
               DialogUtils.showMessageBox(context, "There are no email clients installed");
            }
        }
        
        return true;
  }


    private String getReportAddress() {
        return config.getProperty("reportAddress");
    }

    public Boolean saveLog() {        
        // Application.WRITE_HPROF decides whether a heap dump accompanies the log; the returned
        // file is not used here.
        logCollector.saveLog(Application.WRITE_HPROF);
        DialogUtils.showMessageBox(context, "Log is saved");
        return true;
    }

	public Boolean saveAnr() {	   
	    // Null means no ANR trace file existed or the log could not be written.
	    File res = logCollector.saveAnr();
	    if (res == null) {
	        DialogUtils.showMessageBox(context, "Can't find ANR report");
	    } else {
	        DialogUtils.showMessageBox(context, "ANR report is saved");
	    }
	    return true;
	}
}
