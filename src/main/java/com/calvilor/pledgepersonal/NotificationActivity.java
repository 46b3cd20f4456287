/*
 * Shows a policy, given as HTML in the launching intent, over the keyguard and waits for Accept or
 * Decline. Each button broadcasts the matching AppService action and finishes, and Accept can also
 * open a quiz page that carries the phone number. A receiver registered only while resumed closes
 * the screen on a HIDE_POLICY broadcast. Back and every key are swallowed, so the buttons or that
 * broadcast are the only ways out.
 */
package com.calvilor.pledgepersonal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calvilor.domain.OrganizationCustomization;
import com.calvilor.pledgepersonal.service.AppService;

/**
 * The Pledge Policy activity
 */
public class NotificationActivity extends Activity implements View.OnTouchListener {

    public TextView  policyTextView;
    public Button    buttonAccept;
    public Button    buttonDecline;

    public OrganizationCustomization anOrgCust = null;
    /**
     * Outer instance reference that the anonymous receiver uses to finish this activity.
     */
    NotificationActivity me = this;
	public String phoneNumber = null;
	public String quizUrl = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);

        buttonAccept = (Button) findViewById(R.id.buttonAccept);
        buttonAccept.setOnTouchListener(this);

        buttonDecline = (Button) findViewById(R.id.buttonDecline);
        buttonDecline.setOnTouchListener(this);

        policyTextView = (TextView) findViewById(R.id.textViewNotification);
        policyTextView.setMovementMethod(new ScrollingMovementMethod());

        String text = getIntent().getStringExtra("policyText");
        if(text != null) {
            Spanned spanned = Html.fromHtml(text);
            policyTextView.setText(spanned);
        }

	// Both extras are read once here; a null or empty value means no quiz is opened or no phone
	// parameter is added.
	this.phoneNumber = getIntent().getStringExtra("phoneNumber");
	this.quizUrl = getIntent().getStringExtra("quizUrl");
    }

    @Override
    protected void onResume() {
        // Registered in onResume and unregistered in onPause, so HIDE_POLICY is acted on only
        // while the screen is in the foreground; the two calls must stay paired.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(AppService.BROADCAST_ACTION_HIDE_POLICY);
        registerReceiver(receiver, iFilter);
        Log.i("Associate Pledge", "Notification UI. onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Acts on ACTION_DOWN, so a press triggers at once without waiting for release. Returning true
     * for the two buttons consumes the touch; any other touch returns false.
     */
    public boolean onTouch(View v, MotionEvent event) {
        boolean mPolicyViewChanged = false;

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(v == buttonAccept) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(AppService.BROADCAST_ACTION_POLICY_ACCEPTED);
                sendBroadcast(resultIntent);
		// The quiz opens only on Accept. The phone number is encoded and appended with "&", so
		// quizUrl must already carry a query: "q?id=7" becomes "q?id=7&phone=5551234".
		if(quizUrl != null && quizUrl.length() > 0) {
			if(phoneNumber != null && phoneNumber.length() > 0) {
				quizUrl += "&phone=" + Uri.encode(phoneNumber);
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(quizUrl)));
		}
                finish();

                mPolicyViewChanged = true;
            } else if(v == buttonDecline) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(AppService.BROADCAST_ACTION_POLICY_DECLINED);
                sendBroadcast(resultIntent);
                finish();

                mPolicyViewChanged = true;
            }
        }
        return mPolicyViewChanged;
    }

    /**
     * Replaces the shown policy text, but does nothing before onCreate has bound the view or when
     * given null.
     */
    public void setPolicyText(String policyText) {
        if(policyTextView != null && policyText != null) {
            Spanned spanned = Html.fromHtml(policyText);
            policyTextView.setText(spanned);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // The window is already added here, so its type can no longer change; the flag lets it
        // show over the keyguard instead.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action name is compared ignoring case.
            if(action != null && action.equalsIgnoreCase(AppService.BROADCAST_ACTION_HIDE_POLICY)) {
                me.finish();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }
}
