/*
 * Turns the presence of an NFC tag into dock and undock broadcasts for AppService. When the
 * activity's intent is NDEF_DISCOVERED, onResume starts nfcTagThread on the tag's NfcA technology,
 * then broadcasts PHONE_DOCKED with the tag and finishes. The thread keeps probing the tag by
 * connecting and closing it every 5 seconds, and on the first failed connect it broadcasts
 * PHONE_UNDOCKED. Foreground dispatch is enabled in onResume and disabled in onPause, and the
 * SINGLE_TOP pending intent sends further NDEF tags to onNewIntent of this instance. The nfca
 * field is written on the UI thread and read by the polling loop.
 */
package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.calvilor.pledgepersonal.service.AppService;

import java.io.IOException;
import java.nio.charset.Charset;

public class NFCActivity extends Activity {
    private final static String TAG = NFCActivity.class.getName();
    protected NfcAdapter nfcAdapter;
    protected PendingIntent nfcPendingIntent;

    /**
     * Tag technology probed by the polling loops. onNewIntent and startNFCDetectionThread set it
     * from the EXTRA_TAG of an NDEF intent, and it is null when the tag has no NfcA support.
     */
    NfcA nfca = null;

    /**
     * Handler form of the probe loop in nfcTagThread: a delivered message runs the loop on the
     * looper of the thread that constructed the activity.
     */
    Handler handler = new Handler() {
        public boolean isConnected = true;

        @Override
        public void handleMessage(Message handlerMessage) {
            while(isConnected) {
                try {
                    nfca.connect();
                    Log.i(TAG, "Successful Connect to NFC Tag ");
                } catch(IOException e) {
                    Log.i(TAG, "nfca.cannot connect. Nfc Tag detached " + e.getMessage());
                    onNfcDetached();
                    isConnected = false;
                } finally {
                    if ((nfca != null) && nfca.isConnected()) {
                        try {
                            nfca.close();
                        } catch (IOException e) {
                            if (!isConnected) {
                                Log.i(TAG, "nfca. close failed");
                                onNfcDetached();
                                isConnected = false;
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(5000);
                } catch(InterruptedException e) {
                    isConnected = false;
                }
            }
        }
    };

    Thread nfcTagThread = new Thread() {
        // Loop flag that turns false on a failed connect or an interrupted sleep and is never
        // reset, so the loop ends after the tag is lost once.
        public boolean isConnected = true;
        @Override
        public void run() {
            while(isConnected) {
                try {
                    // A connect succeeds only while the tag is still in the field, so an
                    // IOException is taken as removal, which broadcasts undocked and finishes the
                    // activity.
                    nfca.connect();
                    Log.i(TAG, "Successful Connect to NFC Tag ");
                } catch(IOException e) {
                    Log.i(TAG, "nfca.cannot connect. Nfc Tag detached " + e.getMessage());
                    onNfcDetached();
                    isConnected = false;
                } finally {
                    // The probe connection is closed again so the next pass can connect afresh.
                    if ((nfca != null) && nfca.isConnected()) {
                        try {
                            nfca.close();
                        } catch (IOException e) {
                            if (!isConnected) {
                                Log.i(TAG, "nfca. close failed");
                                onNfcDetached();
                                isConnected = false;
                            }
                        }
                    }
                }
                try {
                    // Sets the probe interval, so a removed tag is noticed up to about 5 seconds
                    // late; an interrupt ends the loop without an undock broadcast.
                    Thread.sleep(5000);
                } catch(InterruptedException e) {
                    isConnected = false;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfcactivity);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Create a PendingIntent object so the Android system can
        // populate it with the details of the tag when it is scanned.
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    public void enableForegroundMode() {
        Log.d(TAG, "enableForegroundMode");
        // Only NDEF_DISCOVERED is captured, and the null tech list on the next call adds no tech
        // filter, so tags without an NDEF message are not dispatched here.
        IntentFilter[] intentFilters = new IntentFilter[]{new IntentFilter("android.nfc.action.NDEF_DISCOVERED")};
        nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, intentFilters, null);
    }

    public void disableForegroundMode() {
        Log.d(TAG, "disableForegroundMode");
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");

        // Foreground dispatch delivers NDEF_DISCOVERED; kept as the intent, onResume reports it.
        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            setIntent(intent);
            nfca = NfcA.get((Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            Tag nfcTag = (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (nfcTag != null) {
                String[] nfcTechList = nfcTag.getTechList();
                if (nfcTechList != null) {
                    // Display available tech lists
                    Log.i(TAG, "Tech List from the Tag:");
                    for (int index = 0; index< nfcTechList.length; index++) {
                        Log.i(TAG, "    " + nfcTechList[index]);
                    }
                }
            }
        }
    }

    /**
     * Rereads the tag from the given intent, overwriting nfca, and starts the probe thread only
     * when the tag exposes NfcA.
     */
    public void startNFCDetectionThread(Intent intent) {
        nfca = NfcA.get((Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        if(nfca != null) {
            nfcTagThread.start();
        }
    }

    public void stopNFCDetectionThread() {
    }

    public void onNfcDetached() {
        Intent resultIntent = new Intent();
        resultIntent.setAction(AppService.BROADCAST_ACTION_PHONE_UNDOCKED);
        sendBroadcast(resultIntent);
        finish();
    }

    public void onNfcAttached() {
        // The tag comes from the activity's intent: the launching one, or one kept by onNewIntent.
        Tag nfcTag = (Tag)this.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Intent resultIntent = new Intent();
        resultIntent.setAction(AppService.BROADCAST_ACTION_PHONE_DOCKED);
        // The docked broadcast carries the Tag itself so receivers can tell which tag was
        // attached.
        resultIntent.putExtra(NfcAdapter.EXTRA_TAG, nfcTag);
        sendBroadcast(resultIntent);
        finish();
    }

    /**
     * Reads raw bytes from a MIFARE Ultralight tag: readPages(4) returns four 4-byte pages, pages
     * 4 to 7, which become a 16-character US-ASCII string; an IOException yields null, and the tag
     * is closed either way.
     */
    public String readTag(Tag tag) {
        MifareUltralight mifare = MifareUltralight.get(tag);
        try {
            mifare.connect();
            byte[] payload = mifare.readPages(4);
            return new String(payload, Charset.forName("US-ASCII"));
        } catch (IOException e) {
            Log.i(TAG, "IOException while reading MifareUltralight message..." +e.getMessage() );
            return null;
        } finally {
            if (mifare != null) {
                try {
                    mifare.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "Error closing tag...", e);
                }
            }
        }
    }

    /**
     * Opens and at once closes a connection to the tag, as Ndef when available and otherwise as
     * NdefFormatable. Nothing is read or written, a tag with neither technology is left alone, and
     * IOExceptions are only logged.
     */
    public void connectToTag(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        try {
            if(ndef != null) {
                ndef.connect();
                ndef.close();
            } else {
                NdefFormatable ndefFormat = NdefFormatable.get(tag);
                if (ndefFormat != null) {
                    ndefFormat.connect();
                    ndefFormat.close();
                }
            }
        } catch(IOException e) {
            Log.i(TAG, "connectToTag Exception: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // getIntent() is the launching intent or the one onNewIntent kept, so an NDEF tag reports
        // docked and finishes on every resume of this instance.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Log.i(TAG, "NDEF_DISCOVERED");
            // The thread starts before onNfcAttached finishes the activity, so probing goes on
            // after the activity closes and reports the undock later.
            startNFCDetectionThread(intent);
            onNfcAttached();
        }

        enableForegroundMode();
        Log.d(TAG, "End onResume");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        disableForegroundMode();
        stopNFCDetectionThread();
    }

    private void vibrate() {
        Log.d(TAG, "vibrate");
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
    }

}
