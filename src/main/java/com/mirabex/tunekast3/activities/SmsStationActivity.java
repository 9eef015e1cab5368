/*
 * Lets the user type a message and send it by SMS to the number carried in the contentUrl extra.
 * Views are fetched lazily through getters that also attach their listeners on first call, so
 * onCreate calls getTxtClose and getSendTextStation to wire the close and send controls. A text
 * watcher keeps the remaining-character label and the send button's enabled state in step with the
 * typed text, and the keyboard is raised half a second after creation. Sending strips sms and tel
 * prefixes from the url, splits the text into SMS parts, sends them, reports the share and
 * finishes.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;

public class SmsStationActivity extends BaseAdActivity {
	
	public static final String STATION_NAME_PARAMETER = "stationName";
	public static final String CONTENT_URL_PARAMETER = "contentUrl";
	public static final String SMS_SENT_ACTION = "sms_sent";
	/**
	 * Extra key on each sent broadcast, holding the total number of parts.
	 */
	public static String SMS_PARTS_COUNT = "sms_parts_count";
	
	/**
	 * Only feeds the counter label: the watcher shows MAX_CHARS minus the typed length, e.g. 10
	 * typed characters show 230.
	 */
	private static final int MAX_CHARS = 240;
	
	private LinearLayout textStationLayout;
	private Button sendText;
	private ImageView imgTextClose;
	
	private EditText smsText;
	private TextView charsLeft;
	
	private String url;
	/*
	 *  Whether the view is already closing, in order to avoid closing duplication
	 */
	private boolean viewClosing;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_station);
		url = getIntent().getStringExtra(CONTENT_URL_PARAMETER);
		String stationName = getIntent().getStringExtra(STATION_NAME_PARAMETER);
		
		((TextView)findViewById(R.id.title)).setText(getString(R.string.sms_station_title, stationName));
		// Called for its side effect of looking up the close image and attaching its listener.
		getTxtClose();
		getSendTextStation();
		viewClosing = false;
		getCharsLeft().setText(String.format(getString(R.string.sms_characters), MAX_CHARS));
		// After 500 ms the text field takes focus and the soft keyboard is shown.
		handlerWrapper.postDelayed(
			new Runnable()
			{
				
				@Override
				public void run()
				{
					getSmsText().requestFocus();
					toggleKbd(true);
				}
			}, 500L
		);
		
		// Stays disabled until the watcher sees non-empty text.
		sendText.setEnabled(false);
	}
	private View getTextStationLayout()
	{
		if(null == textStationLayout)
		{
			textStationLayout = (LinearLayout) findViewById(R.id.text_station);
		}
		return textStationLayout;
	}

	private ImageView getTxtClose()
	{
		if(null == imgTextClose)
		{
			imgTextClose = (ImageView) findViewById(R.id.closeText);
			imgTextClose.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!viewClosing){
							viewClosing = true;
							finish();
						}
					}
				}
			);
		}
		return imgTextClose;
	}
	
	private void toggleKbd(boolean show){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (show){
	         imm.showSoftInput(getSmsText(), 0);
	    }else{
	         imm.hideSoftInputFromWindow(getSmsText().getWindowToken(), 0); 
	    }
	}
	
	private void onTextSend()
	{
		// Empty text only shows a dialog whose OK button just dismisses it; nothing is sent.
		if(StringUtils.isEmpty(getSmsText().getText().toString())){
			new AlertDialog.Builder(SmsStationActivity.this)
			.setMessage(R.string.sms_message_text_required)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.sms_ok_button), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create().show();
		}else{

			LogFactory.get().i(SmsStationActivity.class, new Date().toString());
			LogFactory.get().i(SmsStationActivity.class, getSmsText().getText().toString());
			
			// Prefixes are stripped in order, each after a trim: "sms:", "sms", "tel:", "tel".
			// Example: " sms:tel:555 " loses "sms:" to give "tel:555", skips "sms", loses "tel:"
			// and ends as "555".
			url = url.trim();
			if(url.startsWith("sms:")){
				url = url.substring("sms:".length());
			}
			
			url = url.trim();
			if(url.startsWith("sms")){
				url = url.substring("sms".length());
			}
			
			url = url.trim();
			if(url.startsWith("tel:")){
				url = url.substring("tel:".length());
			}
			
			url = url.trim();
			if(url.startsWith("tel")){
				url = url.substring("tel".length());
			}
			url = url.trim();
			SmsManager sm = SmsManager.getDefault();
			// divideMessage splits the text into parts that each fit one SMS; the loop builds one
			// sent PendingIntent per part, each carrying the part count.
			ArrayList<String> parts = sm.divideMessage(getSmsText().getText().toString()); 
			ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>(); 
			for(int index=0; index<parts.size(); ++index) 
			{ 
				Intent sentIntent = new Intent(SMS_SENT_ACTION);
				sentIntent.putExtra(SMS_PARTS_COUNT, parts.size());
				PendingIntent sentPI=PendingIntent.getBroadcast(this, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE);
				sentPendingIntents.add(sentPI);
			}
			// No delivery intents are passed, only the per-part sent intents.
			sm.sendMultipartTextMessage(url, null, parts, sentPendingIntents, null);
			omnitureHelper.onShared(SmsStationActivity.this);
			finish();
		}
	}
	private Button getSendTextStation()
	{
		if(null == sendText)
		{
			sendText = (Button) findViewById(R.id.sms_send);
			sendText.setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onTextSend();
						}
					}
				);
		}
		return sendText;
	}
	
	private EditText getSmsText(){
		if(null == smsText){
			smsText = (EditText) findViewById(R.id.sms_text);
			smsText.addTextChangedListener(
				new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Despite its name, left holds the typed length; the posted runnable
						// subtracts it from MAX_CHARS.
						final int left = s.length(); 
						handlerWrapper.post(
							new Runnable()
							{	
								@Override
								public void run()
								{
									getCharsLeft().setText(String.format(getString(R.string.sms_characters), MAX_CHARS-left));
								}
							}
						);
						
						// Enabling follows the text, so clearing the field disables sending again.
						if(StringUtils.isEmpty(s.toString())){
							getSendTextStation().setEnabled(false);
						}else{
							getSendTextStation().setEnabled(true);
						}
						
					}
				}
			);
		}
		return smsText;
	}
	private TextView getCharsLeft(){
		if(null == charsLeft){
			charsLeft = (TextView) findViewById(R.id.chars_left);
		}
		return charsLeft;
	}
	/**
	 * Left empty, as are onSave and onRestore: this screen loads and saves no state of its own.
	 */
	@Override
	protected void onLoad() {
		
	}

	@Override
	protected void onSave() {
		
	}

	@Override
	protected void onRestore() {

	}

}
