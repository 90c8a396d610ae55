/*
 * Runs a started service that puts up a notification opening SleepMain and holds it in the
 * foreground, calling startForeground/stopForeground through methods looked up by reflection in
 * onCreate() and falling back to plain notify/cancel when they are not found. It also owns a
 * static one-second tick, RTC_Task, posted on RTC_Handler, which first counts down before
 * recording, then counts elapsed recording time and calls back into SleepMain to stop. The static
 * flags, counters and strings are shared with SleepMain and MyViewDB. mSleepMain must be set
 * through setThis() before the tick reaches its countdown end or a stop limit.
 */
package com.my.leo.somniloquy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Wrapper for the startForeground() and stopForeground() APIs, looked up
 * by reflection, with a plain notification as fallback when they are not
 * available.
 */

public class ForegroundService extends Service {
    /**
     * Actions read by handleCommand(): the foreground action rebuilds the notification, the
     * background action removes it.
     */
    static final String ACTION_FOREGROUND = "com.audio.my.apis.FOREGROUND";
    static final String ACTION_BACKGROUND = "com.audio.my.apis.BACKGROUND";
    /**
     * Built when the class loads, so it uses the looper of the thread that first loads this class.
     */
    static Handler RTC_Handler=new Handler();
    private String channelId="my_channel_id11";
    /**
     * isRecordPend marks a running countdown, isRecording marks a running elapsed-time clock, and
     * isShowDB lets MyViewDB scroll its graph while not recording.
     */
    static boolean isRecordPend=false, isRecording=false,isShowDB=false;
    /**
     * Countdown minutes and seconds, decremented by RTC_Task while isRecordPend holds; recording
     * starts once both are zero.
     */
    static int Down_CountS=0,Down_CountM=0;
    /**
     * Elapsed recording time, formatted into time_str by Time_To_Str().
     */
    static int rtc_ss=0,rtc_mm=0,rtc_hh=0;
    /**
     * Written as "HH:MM:SS" by Time_To_Str() and drawn by MyViewDB while recording.
     */
    static String time_str="00:00:00";
    static String File_Path="";
    /**
     * Countdown text in "MM:SS", written by RTC_Task and drawn by MyViewDB while pending.
     */
    static String down_CountStr="88:88";
    static SleepMain mSleepMain;



    private NotificationManager mNM;
    /**
     * Found in onCreate(); when null, the compat methods use mNM.notify/cancel instead.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on each reflective call: start takes the id and the notification,
     * stop takes one boolean.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    // Legacy entry point; onStartCommand() is overridden, so the default
    // path does not call this method.
    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // A null intent is skipped because handleCommand() reads its action; any exception from it
        // is swallowed.
        if(intent!=null){
            try {
                handleCommand(intent);
            }catch (Exception ignored){}
        }
    }
    /**
     * Each start registers the channel again, builds a notification whose tap opens SleepMain on
     * top of its parent stack, and enters the foreground. The intent is not read here, so
     * handleCommand() does not run on this path.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        CharSequence name = "My Channel";
        String description = "This is my channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        // The result is only logged; the notification is posted either way.
        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (enabled)Log.i("donw_ConStr","Notification Enable");
        else Log.i("donw_ConStr","Notification Disable");


        Intent notificationIntent = new Intent(this, SleepMain.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SleepMain.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this,channelId)
                .setContentTitle("Sleep Record")
                .setContentText("Recording in progress")
                .setSmallIcon(R.drawable.sleepsmall)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .build();
        // The string resource id doubles as the notification id, so stopForegroundCompat() with
        // the same id in handleCommand() and onDestroy() removes this same notification.
        startForegroundCompat(R.string.foreground_service_started, notification);
        // START_STICKY lets the system recreate the service, possibly with a null intent; that is
        // harmless here because the intent is unused.
        return START_STICKY;
    }

    /**
     * Intents with any other action are ignored.
     */
    void handleCommand(Intent intent) {
        if (ACTION_FOREGROUND.equals(intent.getAction())) {
            CharSequence text = getText(R.string.foreground_service_started);
            setNotiType(R.drawable.sleepsmall,text.toString(),intent);

        } else if (ACTION_BACKGROUND.equals(intent.getAction())) {
            // Cancel the persistent notification.
            stopForegroundCompat(R.string.foreground_service_started);
        }
    }


    /**
     * When the method was found, the reflective call alone is used: the return skips the notify
     * fallback even if the call failed and was only logged.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            // Boxed because Method.invoke takes Object arguments; it is unboxed to the int
            // parameter.
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w("ApiDemos", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.w("ApiDemos", "Unable to invoke startForeground", e);
            }
            return;
        }
        // Fall back on the old API.
        mNM.notify(id, notification);
    }

    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // true asks stopForeground to remove the notification as well.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            }
            return;
        }
        // Fall back on the old API.
        mNM.cancel(id);
    }

    @Override
    public void onCreate() {
        // Kept for the fallback path in the compat methods.
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // getMethod searches public methods, inherited ones included; if either lookup fails,
            // both fields are set to null so the two methods fall back together.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
    }

    /**
     * Uses the same id as onStartCommand(), so the foreground notification is removed on destroy.
     */
    @Override
    public void onDestroy() {
        // Make sure our notification is gone.
        stopForegroundCompat(R.string.foreground_service_started);
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
    // This is the method that can be called to update the Notification
    private void setNotiType(int iconId, String text, Intent intent) {
        // Two notifications go out under the same id, so the second replaces the first and is the
        // one left showing.
        Log.i("donw_ConStr","setNotiType");
        startForegroundCompat(R.string.foreground_service_started, new NotificationCompat.Builder(this, "CHANNEL_ID")
                        .setContentTitle("Downloading")
                        .setContentText(text)
                        .setSmallIcon(R.drawable.sleepsmall)
                        .build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).
                setSmallIcon(R.drawable.sleepsmall).
                setContentTitle(getText(R.string.title_activity_record_main)).
                setContentText(getText(R.string.foreground_service_started));
        Intent notificationIntent = new Intent(this, SleepMain.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SleepMain.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Send the notification.
        startForegroundCompat(R.string.foreground_service_started, builder.build());
    }
    /**
     * Signatures passed to getMethod in onCreate(); static fields are set before any instance
     * exists, so their later position does not matter.
     */
    private static final Class[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
            boolean.class};
    /**
     * Ticks once a second. While pending it counts down and then starts recording; while recording
     * it advances the clock and applies the stop limit; while idle it only reposts itself.
     */
    static Runnable RTC_Task = new Runnable() {
        public void run() {
            if(isRecordPend){
                // At zero: reset the clock, clear the level samples, ask the view to repaint its
                // background, clear the failure flag and start SleepMain's RecordThread.
                if(Down_CountS<=0&&Down_CountM<=0){
                    isRecordPend=false;
                    rtc_ss=0;rtc_mm=0;rtc_hh=0;
                    MyViewDB.DBLevel=new float[MyViewDB.ARRAY_SIZE];
                    MyViewDB.Voice_Redrawer=true;
                    SleepMain.record_failed=false;
                    isShowDB=true;
                    SleepMain.smoothRec_Cnt=0;
                    isRecording=true;
                    mSleepMain.new RecordThread().start();
                }else {
                    // Borrows a minute when seconds go negative: 01:00 becomes 00:59. From 00:01
                    // the value reaches 00:00, and the next tick starts recording, so M:S takes
                    // M*60+S+1 ticks.
                    Down_CountS--;
                    if(Down_CountS<0){
                        if(Down_CountM>0){Down_CountM--;Down_CountS=59;}
                        else{Down_CountS=0;}
                    }
                    // True on one tick per countdown, when 00:02 remains.
                    if(Down_CountM<=0&&Down_CountS==2)mSleepMain.Stop_ShowDB();

                    isRecordPend=true;
                    down_CountStr=(Down_CountM<10?"0"+Down_CountM:""+Down_CountM)+":"+(Down_CountS<10?"0"+Down_CountS:""+Down_CountS);//MM:SS
                    Log.i("donw_ConStr","Conter="+down_CountStr);
                }
            }else{
                if(isRecording){
                    // Seconds carry into minutes and minutes into hours, e.g. 00:59:59 becomes
                    // 01:00:00; at 24 hours the clock wraps to 00:00:00.
                    rtc_ss++;
                    if(rtc_ss>=60){
                        rtc_ss=0;
                        rtc_mm++;
                        if(rtc_mm>=60){
                            rtc_mm=0;
                            rtc_hh++;
                            if(rtc_hh>=24){
                                rtc_ss=0;rtc_mm=0;rtc_hh=0;
                            }
                        }
                    }
                    Time_To_Str();
                    // The flag is cleared first so the failure is handled once.
                    if(SleepMain.record_failed){
                        SleepMain.record_failed=false;
                        mSleepMain.Stop_AudioCall();
                    }
                    // 0 to 5 stop after 1, 2, 3, 4, 6 and 8 hours. Stop_AudioCall() is called on
                    // every tick for as long as the limit holds and isRecording stays set.
                        if(isRecording){
                            // A set_stop_time outside 0 to 5 matches no branch, so no automatic
                            // stop happens here.
                            if(AudioSettings.set_stop_time==0){
                                if(rtc_hh>=1){
                                    mSleepMain.Stop_AudioCall();
                                }
                            }else if(AudioSettings.set_stop_time==1){
                                if(rtc_hh>=2){
                                    mSleepMain.Stop_AudioCall();
                                }
                            }else if(AudioSettings.set_stop_time==2){
                                if(rtc_hh>=3){
                                    mSleepMain.Stop_AudioCall();
                                }
                            }else if(AudioSettings.set_stop_time==3){
                                if(rtc_hh>=4){
                                    mSleepMain.Stop_AudioCall();
                                }
                            }else if(AudioSettings.set_stop_time==4){
                                if(rtc_hh>=6){
                                    mSleepMain.Stop_AudioCall();
                                }
                            }else if(AudioSettings.set_stop_time==5){
                                if(rtc_hh>=8) {
                                    mSleepMain.Stop_AudioCall();
                                }
                            }
                        }
                }
            }
            Log.i("donw_ConStr","Sec="+rtc_ss);
            // Reposted in every mode, so once posted the task keeps ticking until removed from
            // RTC_Handler.
            RTC_Handler.postDelayed(this,1000);
        }
    };
    /**
     * Pads each field to two digits, e.g. 1 h, 5 m, 9 s gives "01:05:09".
     */
    static void Time_To_Str(){
        if(rtc_hh<10)time_str="0"+rtc_hh+":"; else time_str=""+rtc_hh+":";
        if(rtc_mm<10)time_str+="0"+rtc_mm+":"; else time_str+=""+rtc_mm+":";
        if(rtc_ss<10)time_str+="0"+rtc_ss; else time_str+=""+rtc_ss;
    }
    /**
     * Stores the activity whose methods RTC_Task calls.
     */
    public static void setThis(SleepMain mSleep_Main){
        mSleepMain=mSleep_Main;
    }
}
