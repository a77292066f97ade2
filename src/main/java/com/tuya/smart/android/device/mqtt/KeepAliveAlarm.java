/*
 * Keeps an MQTT connection alive with a wakeup alarm. start registers AlarmReceiver for the
 * keep-alive broadcast, builds the PendingIntent that schedule hands to AlarmManager, and books a
 * first alarm 3000 ms ahead. When the broadcast arrives, the receiver asks the MqttModel to
 * connect. schedule relies on the PendingIntent made in start, and stop cancels that alarm and
 * unregisters the receiver.
 */
package com.tuya.smart.android.device.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tuya.smart.security.device.MqttModel;

public class KeepAliveAlarm {

    static final String TAG = "KeepAliveAlarm";
    public static final String INTENT_ACTION_KEEP_ALIVE = "com.tuya.intent.action.KEEP_ALIVE";
    /**
     * Set at the end of start and cleared by stop, so the receiver is unregistered at most once
     * per start.
     */
    private volatile boolean hasStarted = false;
    private Context mContext;
    private MqttModel mMqttModel;
    private BroadcastReceiver alarmReceiver;
    private PendingIntent pendingIntent;

    public KeepAliveAlarm(Context context, MqttModel mqttModel) {
        mContext = context;
        mMqttModel = mqttModel;
        alarmReceiver = new AlarmReceiver();
    }

    public void start() {
        mContext.registerReceiver(alarmReceiver, new IntentFilter(INTENT_ACTION_KEEP_ALIVE));
        pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(INTENT_ACTION_KEEP_ALIVE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        schedule(3000);
        hasStarted = true;
    }

    public void stop() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Log.d(TAG, "Unregister alarmreceiver");
        if (hasStarted) {
            hasStarted = false;
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here.
                mContext.unregisterReceiver(alarmReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public void schedule(long delayInMilliseconds) {
        // RTC_WAKEUP takes an absolute wall-clock time, so the delay is added to now: 3000 at
        // 1,000,000 ms gives an alarm at 1,003,000 ms.
        long nextAlarmInMilliseconds = System.currentTimeMillis() + delayInMilliseconds;
        Log.d(TAG, "Schedule next alarm at " + nextAlarmInMilliseconds);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Schedule the alarm!
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
    }

    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The count is read only for the log, and -1 means the extra was absent.
            int times = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, -1);
            Log.d(TAG, "Ping " + times + " times.");
            Log.d(TAG, "Check time :" + System.currentTimeMillis());

            if (mMqttModel != null) {
                mMqttModel.connect();
            }
        }
    }
}
