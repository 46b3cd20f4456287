/*
 * Activity that a dock tag opens or re-delivers to. In onCreate and onNewIntent it forwards the
 * tag inside a PHONE_DOCKED broadcast, and in telematics mode it finishes itself three seconds
 * after creation. While resumed it holds foreground dispatch for tag-discovered intents, so later
 * scans return to this instance through its single-top pending intent. The NDEF path, reached from
 * onResume, checks application records and hands the tag to a background handler that keeps
 * reconnecting it. When a connect fails, that handler finishes the activity and broadcasts
 * PHONE_UNDOCKED; nfca is the state shared between the UI thread that sets it and the polling
 * thread.
 */
package com.calvilor.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.AssociatePledgeActivity;
import com.calvilor.pledgepersonal.R;
import com.calvilor.pledgepersonal.service.AppService;

import java.io.IOException;
import java.util.List;

import org.ndeftools.Record;
import org.ndeftools.externaltype.AndroidApplicationRecord;

public class NFCiBoltActivity extends Activity {

	protected NfcAdapter nfcAdapter;
	protected PendingIntent nfcPendingIntent;
	/**
	 * Tag technology handle read by the polling handler, so it must be assigned before message 1
	 * is sent to that handler.
	 */
	NfcA nfca;

	// polls the tag every 5 seconds until it can no longer be connected, on a looper of its own
	final HandlerThread pollingThread = new HandlerThread("NFCiBoltActivity");
	{
		// Started in an instance initializer because the handler field below needs this thread's
		// looper while it is being constructed; getLooper blocks until the started thread has
		// prepared its looper, and initializers run in text order.
		pollingThread.start();
	}
	Handler handler = new Handler(pollingThread.getLooper()) {

		@Override
		public void handleMessage(Message msg) {
			boolean connected = true;
			// Each pass opens and then closes a connection; a connect that throws means the tag is
			// out of range, which ends the loop, finishes the activity and announces undocking.
			// One message holds the looper until then, so a second message waits behind it.
			while (connected) {
				try {
					nfca.connect();
				} catch (IOException e) {
					onNfcDetached();
					connected = false;
					// send intent telematics mode stopped
					Intent intentUndocked = new Intent();
					intentUndocked.setAction(AppService.BROADCAST_ACTION_PHONE_UNDOCKED);
					sendBroadcast(intentUndocked);
				} finally {
					try {
						if (nfca != null && nfca.isConnected()) {
							nfca.close();
						}
					} catch (IOException e) {
						// A failed close ends the activity only when connect already failed on
						// this pass; otherwise the error is dropped and polling continues.
						if (!connected) {
							onNfcDetached();
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
		}
	};

	// -----------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nfci_bolt);
		log("On Create");

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// FLAG_ACTIVITY_SINGLE_TOP makes tags dispatched through this pending intent arrive in
		// onNewIntent of the running instance instead of starting a new one.
		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// Get the notification Intent that initially opened this activity, to
		// query if a tag was scanned
		Intent intent = getIntent();
		if ((NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED
				.equals(intent.getAction()))) {
			android.nfc.Tag detectedTag = (android.nfc.Tag) intent
			 .getParcelableExtra(NfcAdapter.EXTRA_TAG);

			if (detectedTag != null) {
				sendTagToAppService(detectedTag);
			}

		}
		
		TextView textViewCaption = (TextView)findViewById(R.id.textViewCaption);
		if(textViewCaption != null){
			textViewCaption.setText(getResources().getString(R.string.telematics_dock_mode));
		}
		
		// shutdown NFi Bolt Activity after 3 sec.
		if (AssociatePledgeActivity.thePledgeFeatures != null
				&& AssociatePledgeActivity.thePledgeFeatures
						.isTelematicsMode) {
			// This Handler is bound to the UI looper, so finish runs on the main thread after 3000
			// ms; with thePledgeFeatures null or telematics mode off, the activity stays open.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 3000);
		}
	}

	// -----------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.nfci_bolt, menu);
		return true;
	}

	// -----------------------------------------------------------------------------------
	public void enableForegroundMode() {
		log("enableForegroundMode");
		// foreground mode gives the current active application priority for
		// reading scanned tags

		IntentFilter tagDetected = new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED);
		IntentFilter[] writeTagFilters = new IntentFilter[] { tagDetected };
		// Only ACTION_TAG_DISCOVERED is filtered and null tech lists apply no tech filter;
		// foreground dispatch is only allowed while resumed, hence the pairing with onResume and
		// onPause.
		nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent,
				writeTagFilters, null);
	}

	// -----------------------------------------------------------------------------------
	public void disableForegroundMode() {
		nfcAdapter.disableForegroundDispatch(this);
	}

	// -----------------------------------------------------------------------------------
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		log("onNewIntent");
		// setIntent lets the following onResume, which reads getIntent, see this tag intent
		// instead of the launch intent.
		setIntent(intent);
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			android.nfc.Tag tagNfc = (android.nfc.Tag) intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tagNfc != null) {
				sendTagToAppService(tagNfc);
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// used if the app is started from the Dock NFC Tag (iBolt)
	public void handleNDEFIntent(Intent intent) {
		/* Get NDEF Messages */
		Parcelable[] ndefMessages = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// With no EXTRA_NDEF_MESSAGES nothing happens. Each message is parsed into ndeftools
		// records; every AAR whose package name contains ibolt or pledge starts polling and sends
		// PHONE_DOCKED, and an exception skips the rest of that message.
		if (ndefMessages != null) {
			log("NFC messages found");

			// a message can contain more than one record
			for (int i = 0; i < ndefMessages.length; i++) {
				try {
					List<Record> records = new org.ndeftools.Message(
							(NdefMessage) ndefMessages[i]);

					for (int j = 0; j < records.size(); j++) {
						Record record = records.get(j);

						if (record instanceof AndroidApplicationRecord) {
							AndroidApplicationRecord aar = (AndroidApplicationRecord) record;
							DumpLogger.log("AAR Record found. Package Name: "
									+ aar.getPackageName());
							if (aar.getPackageName() != null) {
								if (aar.getPackageName().contains("ibolt")
										|| aar.getPackageName().contains(
												"pledge")) {
									log("Connect to NFC Tag");
									android.nfc.Tag tagFromIntent = (android.nfc.Tag) intent
											.getParcelableExtra(NfcAdapter.EXTRA_TAG);
									// NfcA.get returns null for a tag without NfcA, so no polling
									// starts, yet the docked broadcast below is still sent.
									nfca = NfcA.get(tagFromIntent);
									if (nfca != null) {

										Thread myThread = new Thread(
												new Runnable() {
													@Override
													public void run() {
														handler.sendEmptyMessage(1);
													}
												});
										myThread.start();
									}
									// send intent telematics mode started
									Intent intentDocked = new Intent();
									intentDocked
											.setAction(AppService.BROADCAST_ACTION_PHONE_DOCKED);
									sendBroadcast(intentDocked);
								}

							}
						}
					}

				} catch (Exception e) {
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------
	private void handleTag(android.nfc.Tag tag) {
		log("handleTag");
		nfca = NfcA.get(tag);
		if (nfca != null) {
			Thread myThread = new Thread(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(1);
				}
			});
			myThread.start();
		}
		// send intent telematics mode started
		Intent intentDocked = new Intent();
		intentDocked.setAction(AppService.BROADCAST_ACTION_PHONE_DOCKED);
		sendBroadcast(intentDocked);
	}

	// -----------------------------------------------------------------------------------
	private void sendTagToAppService(android.nfc.Tag tag) {
		log("handleTag");
		
		Intent intentDocked = new Intent();
		// The Tag is parceled into EXTRA_TAG so the receiver gets the tag itself; no polling
		// starts in this activity on this path.
		intentDocked.putExtra(NfcAdapter.EXTRA_TAG, tag);
		intentDocked.setAction(AppService.BROADCAST_ACTION_PHONE_DOCKED);
		sendBroadcast(intentDocked);
	}

	// -----------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		enableForegroundMode();

		final Intent intent = getIntent();
		// getIntent returns the intent last stored by onNewIntent, so a tag-discovered intent is
		// handled again on each resume while it remains current.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			log("OnResume. TAG Discovered");
			handleNDEFIntent(intent);
		}
	}

	// -----------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
		disableForegroundMode();
	}

	/**
	 * Executed when the device is disconnected from NFC.
	 */
	public void onNfcDetached() {
		finish();
	}

	public void log(String msg) {
		DumpLogger.log("NfcActivity: " + msg);
	}
}
