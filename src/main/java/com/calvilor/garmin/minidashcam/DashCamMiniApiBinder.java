/*
 * Binds to the dash cam API service in another package and talks to it over Android Messenger IPC
 * through one shared instance that getInstance creates lazily. The bound flag, connected flag,
 * service Messenger and listener list are static, so every caller sees the same connection state.
 * doBindService starts an asynchronous bind. When onServiceConnected runs, it stores the service
 * Messenger, registers mMessenger so that replies and events go to the event handler, notifies
 * listeners and passes the incident sensitivity to the handler. sendMessage forwards only while
 * bound and connected, and doUnbindService unregisters and then clears that state.
 */
package com.calvilor.garmin.minidashcam;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class DashCamMiniApiBinder {

    private static final String TAG = DashCamMiniApiBinder.class.getName();
    private static final String DASHCAM_PACKAGE_NAME = "com.garmin.android.fleet.driveapp";
    private static final String ACTION_BIND_DASHCAM_API_SERVICE = "com.garmin.dashcam.intent.action.BIND_DASHCAM_API_SERVICE";
    /**
     * Set from the result of bindService, not from the connection callback, so it can be true
     * before the service is actually connected.
     */
    private static boolean mIsBound;
    private static boolean mIsConnected;

    private static DashCamMiniApiBinder mDashCamApiBinder = null;
    private static Messenger mService = null;
    /**
     * Callbacks walk this list with an iterator, so a listener that adds or removes listeners from
     * inside a callback causes a ConcurrentModificationException.
     */
    private static ArrayList<DashCamMiniApiBinder.IConnectionListener> mConnectionListeners = new ArrayList<>();
    /**
     * Stored as an ordinal, so the default MEDIUM is 1; the value reaches the event handler only
     * when the service connects.
     */
    private int sensitivityLevel = DashCamMiniApiBinder.INCIDENT_SENSITIVITY_LEVEL.MEDIUM.ordinal();

    public enum INCIDENT_SENSITIVITY_LEVEL {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Wraps the event handler and is sent as replyTo, so messages from the service are delivered
     * to that handler.
     */
    public Messenger mMessenger = null;
    private DashCamMiniApiEventHandler dashCamMiniApiEventHandler = null;
    private ServiceConnection dashCamMiniServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connected to the dash cam API service
            mService = new Messenger(service);
            // Must be set before registerMessenger, because sendMessage checks isConnected and
            // would otherwise drop the registration.
            mIsConnected = true;
            // Register client
            DashCamMiniApiBinder.this.registerMessenger(DashCamMiniApiBinder.this.mMessenger);
            Iterator<DashCamMiniApiBinder.IConnectionListener> iterator = mConnectionListeners.iterator();

            while (iterator.hasNext()) {
                DashCamMiniApiBinder.IConnectionListener listener = iterator.next();
                listener.onDashCamMiniServiceConnected();
            }
            // Runs on every connect, so a value set through setIncidentSensitity takes effect at
            // the next connection, not immediately.
            if (DashCamMiniApiBinder.this.dashCamMiniApiEventHandler != null) {
                DashCamMiniApiBinder.this.dashCamMiniApiEventHandler.setIncidentSensitivityLevel(DashCamMiniApiBinder.this.sensitivityLevel);
            }
        }

        // Leaves mIsBound true, so isBound stays true while isAccessible returns false until the
        // system reconnects.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected.
            mService = null;
            mIsConnected = false;
            Iterator<DashCamMiniApiBinder.IConnectionListener> iterator = mConnectionListeners.iterator();

            while (iterator.hasNext()) {
                DashCamMiniApiBinder.IConnectionListener listener = iterator.next();
                listener.onDashCamMiniServiceDisconnected();
            }

        }
    };
    /**
     * Weak, so the context must still be alive when binding or unbinding; a cleared reference
     * makes get() return null there.
     */
    private WeakReference<Context> mContext;

    public static void addConnectionListener(DashCamMiniApiBinder.IConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    public static void removeConnectionListener(DashCamMiniApiBinder.IConnectionListener listener) {
        mConnectionListeners.remove(listener);
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored.
     */
    public static DashCamMiniApiBinder getInstance(Context context) {
        if (mDashCamApiBinder == null) {
            mDashCamApiBinder = new DashCamMiniApiBinder(context);
        }
        return mDashCamApiBinder;
    }

    private DashCamMiniApiBinder(Context context) {
        mIsBound = false;
        mContext = new WeakReference<>(context);
        dashCamMiniApiEventHandler = new DashCamMiniApiEventHandler(mContext.get());
        mMessenger = new Messenger(this.dashCamMiniApiEventHandler);
    }

    /**
     * Only stores the value; no message is sent and the handler is not updated here.
     */
    public void setIncidentSensitity(int sensitivityLevel) {
        this.sensitivityLevel = sensitivityLevel;
    }

    public static boolean isBound() {
        return mIsBound;
    }

    public static boolean isConnected() {
        return mIsConnected;
    }

    public static boolean isAccessible() {
        return mIsBound && mIsConnected;
    }

    public void doBindService() {
        // Bind to the service
        Intent intent = new Intent(ACTION_BIND_DASHCAM_API_SERVICE);
        intent.setPackage(DASHCAM_PACKAGE_NAME);
        // True means only that binding has started; the connection arrives later through
        // onServiceConnected.
        mIsBound = mContext.get().bindService(intent, dashCamMiniServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        Log.d(TAG, "Unregistering Event Messenger");
        // Does nothing when not bound, so calling it twice is harmless.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the
            // time to unregister.
            if (mService != null) {
                // Sent before unbinding, while the service Messenger can still deliver the
                // message.
                this.unregisterMessenger(mMessenger);
            }
            mContext.get().unbindService(dashCamMiniServiceConnection);
            // unbindService calls no onServiceDisconnected, so the connection is cleared here; a
            // new bind is connected only when its onServiceConnected arrives.
            mIsBound = false;
            mIsConnected = false;
            mService = null;
        }
    }

    /**
     * Returns false, without sending, when the service is not bound or connected, or when the send
     * throws RemoteException.
     */
    public boolean sendMessage(Message msg) {
        if (isBound() && isConnected()) {
            try {
                mService.send(msg);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean registerMessenger(Messenger reply) {
        Message msg = Message.obtain(null,
                DashCamApiMessages.MSG_REGISTER_CLIENT);
        // Register client so we can receive messages
        msg.replyTo = reply;
        return sendMessage(msg);
    }

    public boolean unregisterMessenger(Messenger reply) {
        Message msg = Message.obtain(null,
                DashCamApiMessages.MSG_UNREGISTER_CLIENT);
        // Unregister client so we stop receiving messages
        msg.replyTo = reply;
        return sendMessage(msg);
    }

    /**
     * True while the handler holds an incident date string, which is the same value that
     * getIncidentDateTime returns.
     */
    public boolean isEventInProgess() {
        boolean hasEventInfo = false;
        if (dashCamMiniApiEventHandler != null) {
            hasEventInfo = dashCamMiniApiEventHandler.incidentEventDateString != null;
        }
        return hasEventInfo;
    }

    public String getIncidentDateTime() {
        String eventDateTime = null;
        if (dashCamMiniApiEventHandler != null) {
            eventDateTime = dashCamMiniApiEventHandler.incidentEventDateString;
        }
        return eventDateTime;
    }

    public interface IConnectionListener {
        void onDashCamMiniServiceConnected();

        void onDashCamMiniServiceDisconnected();
    }
}
