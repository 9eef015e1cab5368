/*
 * Lets the user write a text message with an email address and send both to a station's content
 * URL. The send button is enabled only while validateInputData returns null, which means a
 * non-empty message and an email that matches the address pattern. That check runs again on every
 * change to either field. Views are looked up lazily through getters that attach their listeners
 * on first use. Sending posts the data asynchronously, shows the result as a notification and
 * closes the screen at once without waiting for the reply.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;
import com.mirabex.media.utils.NotificationUtils;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class TextStationActivity extends BaseAdActivity {

	/**
	 * Intent extra key for the station name shown in the title.
	 */
	public static final String		STATION_NAME_PARAMETER	= "stationName";
	/**
	 * Intent extra key for the URL the message is sent to.
	 */
	public static final String		CONTENT_URL_PARAMETER	= "contentUrl";

	private String					url;

	private ImageView				imgTextClose;
	/**
	 * Keeps repeated taps on the close icon from calling finish more than once.
	 */
	private boolean					viewClosing;
	private EditText				smsText;
	private Button					sendText;
	private TextView				charsLeft;

	@InjectView(R.id.text_station)
	private View					background;
	@InjectView(R.id.email_address)
	private EditText				email;
	/**
	 * Compiled on the first validation and reused afterwards.
	 */
	private Pattern					emailPattern;

	@Inject
	private MirabexHttpUtils	mirabexHttpUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_station);

		url = getIntent().getStringExtra(TextStationActivity.CONTENT_URL_PARAMETER);
		String stationName = getIntent().getStringExtra(TextStationActivity.STATION_NAME_PARAMETER);
		((TextView) findViewById(R.id.title)).setText(getString(R.string.text_station_title, stationName));
		// Called here only to look up the close icon and attach its listener.
		getTxtClose();
		getSendTextStation().setEnabled(false);
		viewClosing = false;
		// The counter starts at 240 characters left before anything is typed.
		getCharsLeft().setText(
				String.format(getString(R.string.text_characters), Integer.valueOf(240)));
		// Focus and the soft keyboard are requested again after 500 ms, in addition to the
		// immediate focus request below.
		handlerWrapper.postDelayed(new Runnable() {

			@Override
			public void run() {
				getSmsText().requestFocus();
				toggleKbd(true);
			}
		}, 500);
		getSmsText().requestFocus();

		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkupAndEnableSendButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	private ImageView getTxtClose() {
		if (imgTextClose == null) {
			imgTextClose = (ImageView) findViewById(R.id.closeText);
			imgTextClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!viewClosing) {
						viewClosing = true;
						finish();
					}
				}
			});
		}
		return imgTextClose;
	}

	private void toggleKbd(boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(getSmsText(), 0);
		} else {
			imm.hideSoftInputFromWindow(getSmsText().getWindowToken(), 0);
		}
	}

	/**
	 * Returns null when the input is valid, or the message of the first failed check. The text is
	 * checked before the email, so an empty message is reported even when the email is also wrong.
	 */
	public String validateInputData() {
		String message = null;
		if (StringUtils.isEmpty(getSmsText().getText().toString())) {
			message = getString(R.string.text_message_text_required);
		} else {
			if (emailPattern == null) {
				emailPattern = Pattern
						.compile(
								"^[-!#$%&'*+/0-9=?A-Z^_a-z{|}~](\\.?[-!#$%&'*+/0-9=?A-Z^_a-z{|}~])*@[a-zA-Z](-?[a-zA-Z0-9])*(\\.[a-zA-Z](-?[a-zA-Z0-9])*)+$",
								Pattern.CASE_INSENSITIVE);
			}
			Matcher m = emailPattern.matcher(email.getText().toString());
			if (!m.matches()) {
				message = getString(R.string.text_email_required);
			}
		}
		return message;
	}

	private void onTextSend() {

		String validationErrorText = validateInputData();
		// An empty or null result means the input passed validation.
		if (StringUtils.isNotEmpty(validationErrorText)) {
			AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(validationErrorText).setCancelable(true)
					.setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			AlertDialog alert = b.create();
			alert.show();
		} else {
			LogFactory.get().i(TextStationActivity.class, new Date().toString());
			LogFactory.get().i(TextStationActivity.class, getSmsText().getText().toString());

			// The callbacks run after this activity has finished, so they show notifications
			// through the application context and the wrapper's handler instead of this screen's
			// views.
			mirabexHttpUtils.sendText(url, getSmsText().getText().toString(), email.getText().toString(),
					handlerWrapper, new DataCallback<TextStation>() {

						public void onReady(TextStation text) {
							if (text != null) {
								NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(),
										text.getMessage());
							}
						}

						public void onError(Exception exception) {
							LogFactory.get().e(getClass(), exception.getMessage(), exception);
							NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(),
									getString(R.string.sms_send_failed_message));
						}

						public void onTimeout(SocketTimeoutException exception) {
							LogFactory.get().e(getClass(), exception.getMessage(), exception);
							NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(),
									getString(R.string.sms_send_failed_message));
						}
					});
			// The share is recorded and the screen closes right after the request is started.
			omnitureHelper.onShared(this);
			finish();
		}
	}

	private Button getSendTextStation() {
		if (sendText == null) {
			sendText = (Button) findViewById(R.id.sms_send);
			sendText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTextSend();
				}
			});
		}
		return sendText;
	}

	private EditText getSmsText() {
		if (smsText == null) {
			smsText = (EditText) findViewById(R.id.sms_text);
			smsText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					// The value is the typed length, and the counter shows 240 minus it, so 15
					// typed characters show 225.
					final int left = s.length();
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							getCharsLeft().setText(
									String.format(getString(R.string.text_characters),
											Integer.valueOf(240 - left)));
						}
					});
					checkupAndEnableSendButton();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		}
		return smsText;
	}

	/**
	 * Shared by both text watchers; it enables the send button exactly when validation returns an
	 * empty result.
	 */
	protected void checkupAndEnableSendButton() {
		String validate = validateInputData();
		if (StringUtils.isEmpty(validate)) {
			getSendTextStation().setEnabled(true);
		} else {
			getSendTextStation().setEnabled(false);
		}

	}

	private TextView getCharsLeft() {
		if (charsLeft == null) {
			charsLeft = (TextView) findViewById(R.id.chars_left);
		}
		return charsLeft;
	}
}
