/*
 * Announces by broadcast to AppService that the Geotab USB link is connected, then closes after a
 * 3-second countdown. Each resume sends the broadcast again and starts a new timer, which onPause
 * cancels, so leaving and coming back restarts both.
 */
package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.calvilor.domain.DumpLogger;
import com.calvilor.pledgepersonal.service.AppService;

public class USBActivity extends Activity {

    CountDownTimer closingTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb);

    }

    @Override
    public void onResume() {
        super.onResume();
        DumpLogger.log("USBActivity: onResume Geotab USB. Send Broadcast to AppService");
        Intent usbConnectedIntent = new Intent(AppService.BROADCAST_ACTION_GEOTAB_USB_CONNECTED);
        sendBroadcast(usbConnectedIntent);

        TextView countdownMessage = (TextView) findViewById(R.id.countdown_message);
        if (countdownMessage != null) {
            countdownMessage.setText(getResources().getText(R.string.geotab_usb_connected));
        }
        // Ticks every second for 3 seconds, and onFinish closes the activity. The division
        // millisUntilFinished / 1000 truncates, so about 2990 ms left shows "Closing in 2
        // seconds".
        closingTimer = new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
                TextView textView = (TextView) findViewById(R.id.countdown_message);
                if (textView != null) {
                    textView.setText(getResources().getText(R.string.geotab_usb_connected) + " Closing in " + millisUntilFinished / 1000 + " seconds");
                }
            }

            public void onFinish() {
                finish();
            }
        }.start();

    }

    @Override
    public void onPause() {
        // The countdown starts again on resume.
        closingTimer.cancel();
        super.onPause();
    }
}
