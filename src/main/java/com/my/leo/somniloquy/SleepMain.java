/*
 * Runs the main screen of a noise-triggered sound recorder: it sizes the layout to the display,
 * asks for microphone and notification permissions, and runs a background thread that reads the
 * microphone at 8000 Hz to show a live level in dB. Start and Stop work through shared static
 * flags in ForegroundService: isShowDB keeps the monitor loop alive, isRecordPend marks a started
 * countdown, and isRecording keeps the loop going while recording. When isRecording is set as the
 * thread starts, the same loop appends audio to a WAV file, but only while the level reaches
 * AudioSettings.dblevel or shortly after. When the flags clear, the loop patches the WAV header
 * sizes, closes the file and microphone, and deletes a file with no audio.
 */
package com.my.leo.somniloquy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Most state is static, so RecordThread, ForegroundService and this activity share the same flags
 * and counters. The ForegroundService flags isShowDB, isRecordPend and isRecording decide what
 * each lifecycle method and button may do.
 */
public class SleepMain extends Activity{
    /**
     * Created with the activity on the main thread, so tasks posted here, such as Startdb_Task,
     * run on the UI thread.
     */
    private Handler Show_Handler = new Handler();
    private ImageButton UpBut, DnBut, StartBut, StopBut, PlayListBut, SetBut;
    private RelativeLayout RelativeAds;
    private LinearLayout RelativeButs, RelativeDB;
    private RelativeLayout RelativeWave;
    private TextView DbText;

    private final String TAG = "SleepRecord Main";
    private final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 100;
    static final int R_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
    static final int R_ENCODE_PCM16 = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Sample rate for AudioRecord and the WAV header; RecordThread sets it to 8000 each time it
     * starts.
     */
    static int R_SAMPLE_RATE = 8000;
    /**
     * Set by RecordThread when the buffer size or AudioRecord cannot be obtained, and cleared on
     * each monitor or record start.
     */
    static boolean record_failed = false;
    static float TFT_Height, TFT_Width;
    static boolean screen_landscape = false;
    static boolean use_land_screen = false;
    /**
     * Latest level text, such as "60.0dB" because DbT is a float; it is rewritten on every block
     * read.
     */
    static String dB_Str = "dB";
    /**
     * Status text for the end of a session, set by Stop_AudioCall, and by RecordThread at its
     * start, on errors and when nothing was recorded.
     */
    static String file_information = "Record does not start.";
    /**
     * smoothRec_Cnt counts the blocks still to keep after the level last reached the threshold.
     * payloadSize counts the audio bytes written after the 44-byte header and feeds the header
     * sizes.
     */
    static int smoothRec_Cnt=0, payloadSize = 0;
    static final String FILE_SUB_NAME = ".wav";
    static final String FOLDER_NAME = "/SleepRecord/";
    /**
     * Pixels taken off the display height before any layout sizing.
     */
    private float TFT_TITLE = 30;   //title bar height

    /**
     * Starts a monitoring session. It sets isShowDB again and starts a RecordThread unless a
     * recording is already running; that thread's loop lives as long as isShowDB or isRecording is
     * set.
     */
    private Runnable Startdb_Task = new Runnable() {
        @Override
        public void run(){
            // A fresh zero-filled array clears the levels of the previous session.
            MyViewDB.DBLevel = new float[MyViewDB.ARRAY_SIZE];

            MyViewDB.Voice_Redrawer = true;
            record_failed = false;
            ForegroundService.isShowDB = true;
            smoothRec_Cnt = 0;
            if(!ForegroundService.isRecording) {
                RecordThread t0 = new RecordThread();
                t0.start();
            }
        }
    };

    private Handler BigFileWatch = new Handler();

    /**
     * getScreenInch must run before findViews, because findViews sizes views from TFT_Width,
     * TFT_Height and use_land_screen. Settings are read before findViews so that it shows the
     * saved AudioSettings.dblevel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getScreenInch();  //determines whether the screen is horizontal or vertical

        setContentView(R.layout.main_nighty);

        ForegroundService.setThis(this);

        Log.i(TAG, "screen width="+TFT_Width);
        Log.i(TAG, "screen height="+TFT_Height);

        AudioSettings.Read_Set_XML(this);
        Get_Permission();
        findViews();
        setListen();
        initialAll();  //Initialization
    }

    /**
     * Returns at once when RECORD_AUDIO and POST_NOTIFICATIONS are both granted. Otherwise at most
     * one dialog or request follows: the first of RECORD_AUDIO, POST_NOTIFICATIONS and
     * FOREGROUND_SERVICE for which the platform wants a rationale gets an explaining dialog, whose
     * OK sends the request. If no rationale is wanted, all three are requested directly. Every
     * request uses MY_PERMISSIONS_REQUEST_RECORD_AUDIO, so onRequestPermissionsResult handles them
     * alike.
     */
    private void Get_Permission(){
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED)
            Log.i(TAG, "RECORD_AUDIO Permission is not granted");
        else
            Log.i(TAG, "RECORD_AUDIO Permission is granted");

        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED)
            Log.i(TAG, "FOREGROUND_SERVICE Permission is not granted");
        else
            Log.i(TAG, "FOREGROUND_SERVICE Permission is granted");


        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, " All permission has already been granted");
            return;
        }

        if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO))
        {
            Log.i(TAG, "should Show Request Permission RECORD_AUDIO");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please enable permissions for audio record.").setTitle("Permissions");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(
                            SleepMain.this,
                            new String[]
                                    {android.Manifest.permission.RECORD_AUDIO,
                                            android.Manifest.permission.FOREGROUND_SERVICE,
                                            android.Manifest.permission.POST_NOTIFICATIONS
                                    },
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            });

            // Cancel only closes the dialog; nothing is requested until Get_Permission runs again,
            // as it does from the Start button.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });

            builder.show();
            return;
        }

        if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS))
        {
            Log.i(TAG, "should Show Request Permission POST_NOTIFICATIONS");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please enable permissions for record notification.").setTitle("Permissions");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(
                            SleepMain.this,
                            new String[]
                                    {android.Manifest.permission.RECORD_AUDIO,
                                            android.Manifest.permission.FOREGROUND_SERVICE,
                                            android.Manifest.permission.POST_NOTIFICATIONS
                                    },
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });

            builder.show();
            return;
        }

        // This dialog's OK requests FOREGROUND_SERVICE alone, so in its result that permission is
        // at index 0.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.FOREGROUND_SERVICE))
        {
            Log.i(TAG, "should Show Request Permission RECORD_AUDIO");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please enable permissions for record notification.").setTitle("Permissions");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(
                            SleepMain.this,
                            new String[]
                                    {android.Manifest.permission.FOREGROUND_SERVICE
                                    },
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });

            builder.show();
            return;
        }
        Log.i(TAG, " No explanation needed; request the permission");

        ActivityCompat.requestPermissions(
                        this,
                        new String[]
                                {android.Manifest.permission.RECORD_AUDIO,
                                        android.Manifest.permission.FOREGROUND_SERVICE,
                                        android.Manifest.permission.POST_NOTIFICATIONS
                                },
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // grantResults[0] belongs to the first permission in the request, which is RECORD_AUDIO
        // except after the FOREGROUND_SERVICE-only dialog; the other entries are not checked.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "permission was granted,");

                    // Clearing isShowDB lets a running monitor loop end; a second later the task
                    // sets it again and starts a new RecordThread, so the level display begins
                    // once the permission exists.
                    Stop_ShowDB();
                    Show_Handler.removeCallbacks(Startdb_Task);
                    Show_Handler.postDelayed(Startdb_Task, 1000);
                }
                else {
                    Log.i(TAG, "permission denied,");
                }
                return;
            }
        }
    }

    /**
     * With no recording or countdown, an inactive monitor is restarted after one second, or an
     * active one only gets the settings and list buttons enabled again. During a recording or
     * countdown, those two buttons are shown disabled and cannot be pressed. The mobile ads SDK is
     * initialized and an ad requested on every resume.
     */
    @Override
    protected void onResume() {  //The activity comes to the foreground again
        if(!ForegroundService.isRecording && !ForegroundService.isRecordPend) {
            if(!ForegroundService.isShowDB) {
                Stop_ShowDB();
                Show_Handler.removeCallbacks(Startdb_Task);
                Show_Handler.postDelayed(Startdb_Task, 1000);
            }
            else{
                SetBut.setImageDrawable(getResources().getDrawable(R.drawable.settings));
                PlayListBut.setImageDrawable(getResources().getDrawable(R.drawable.lists));
                SetBut.setEnabled(true);
                PlayListBut.setEnabled(true);
            }
        }
        else{
            SetBut.setImageDrawable(getResources().getDrawable(R.drawable.settings_disable));
            PlayListBut.setImageDrawable(getResources().getDrawable(R.drawable.lists_disable));
            SetBut.setEnabled(false);
            PlayListBut.setEnabled(false);
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        if ((mAdView != null) && (adRequest != null)) {
            mAdView.loadAd(adRequest);
        }
        super.onResume();
    }

    /**
     * Only an idle session loses its monitor. During a recording or countdown nothing is cleared,
     * so the loop keeps running while the activity is hidden.
     */
    @Override
    protected void onStop() {
        if(!ForegroundService.isRecording && !ForegroundService.isRecordPend) {
            Show_Handler.removeCallbacks(Startdb_Task);
            Stop_ShowDB();
        }
        super.onStop();
    }

    /**
     * Settings are saved on every destroy. When idle, the clock task is cancelled and
     * ForegroundService stopped; during a recording or countdown the service is left running and a
     * toast says so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioSettings.Save_Set_XML(this);

        Show_Handler.removeCallbacks(Startdb_Task);
        if(!ForegroundService.isRecording && !ForegroundService.isRecordPend) {
            ForegroundService.RTC_Handler.removeCallbacks(ForegroundService.RTC_Task);
            stopService(new Intent(this, ForegroundService.class));
        }
        else{
            Toast.makeText(this, getResources().getString(R.string.foreground_service_started), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recomputes the display size, then inflates the layout again. findViews and setListen must
     * run again because the new layout has new view objects with no listeners. use_land_screen is
     * not changed here, so views keep the proportions of the orientation chosen in getScreenInch.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {  
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    	TFT_Width = dm.widthPixels;
		TFT_Height = dm.heightPixels - TFT_TITLE;
    	if(TFT_Width > TFT_Height){
            screen_landscape = true;
    	}else{
            screen_landscape = false;
    	}

        setContentView(R.layout.main_nighty); 
        Log.i(TAG, "screen width="+TFT_Width);
        Log.i(TAG, "screen height="+TFT_Height);
        
        findViews();  
        setListen();
        super.onConfigurationChanged(newConfig);  
        Log.i(TAG, "screen change!");
    }  

    /*****************************************************************
     * Initialize 
     *****************************************************************/
    private void initialAll(){
        
        FileInitial();
    }

	/*****************************************************************
     * Get the screen size
     *****************************************************************/
    private double getScreenInch(){
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    	TFT_Width = dm.widthPixels;
		TFT_Height = dm.heightPixels - TFT_TITLE;

    	if(TFT_Width > TFT_Height) {
            screen_landscape = true;
    	}else{
            screen_landscape = false;
    	}
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if(!screen_landscape){
            use_land_screen = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            use_land_screen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        Log.d(TAG, "Screen inches : " + screenInches);
        return screenInches;
    }

    /**
     * FOLDER_NAME begins and ends with a slash, so RecordThread can join File_Path directly to a
     * file name. The folder lies in the app's external files area and is created with its parents
     * when missing.
     */
    private void FileInitial(){
        ForegroundService.File_Path =  getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + FOLDER_NAME;
        File SDRecordPathf = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + FOLDER_NAME);

		if(!SDRecordPathf.exists()) {
		    Log.d(TAG, "Record fold not found, create one.");			
			SDRecordPathf.mkdirs();
		}
    }

    /**
     * Wires the six buttons; it must run after each findViews because listeners belong to the view
     * objects.
     */
    private void setListen(){
        PlayListBut.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The monitor is stopped before the list screen opens; finish() then closes this
                // activity.
                Stop_ShowDB();
                Intent intent = new Intent(SleepMain.this, SimpleFileM.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);  
                startActivity(intent);
                finish();
            }
        });

        // Unlike the list button, this one does not clear the monitor flag; onStop clears it once
        // finish() takes effect, when no recording is running.
        SetBut.setOnClickListener(new OnClickListener() {
            public void onClick(View v){
                Intent intent = new Intent(SleepMain.this, AudioSettings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        });


    	UpBut.setOnClickListener(new OnClickListener() {	
	        public void onClick(View v) {
                // Threshold changes are refused during a recording or countdown, since
                // RecordThread compares every block against AudioSettings.dblevel.
                if(ForegroundService.isRecording || ForegroundService.isRecordPend)
                    return;

	            // Goes up in steps of 3 dB, capped at 96: 93 becomes 96, and 96 stays 96.
	            AudioSettings.dblevel = AudioSettings.dblevel + 3;
                if(AudioSettings.dblevel >= 96) AudioSettings.dblevel = 96;

                DbText.setText(AudioSettings.dblevel+"dB");
	        }
	    });
    	
    	DnBut.setOnClickListener(new OnClickListener() {	
	        public void onClick(View v) {
                if(ForegroundService.isRecording || ForegroundService.isRecordPend)
                    return;

	            // Goes down in steps of 3 dB, floored at 0: 9 becomes 6, and 2 becomes -1 and then
	            // 0.
	            AudioSettings.dblevel = AudioSettings.dblevel - 3;
                if(AudioSettings.dblevel <= 0) AudioSettings.dblevel = 0;

                DbText.setText(AudioSettings.dblevel+"dB");
	        }
	    });
    	 
	    StartBut.setOnClickListener(new OnClickListener() {	
	        public void onClick(View v) {
                // Without microphone permission, Start runs the permission flow instead; after the
                // grant only the monitor restarts, so recording needs a second press.
                if(ContextCompat.checkSelfPermission(SleepMain.this, android.Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
                    Get_Permission();
                }
                else {
                    Start_AudioCall();
                }
	        }
	    });

        StopBut.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Stop_AudioCall();
            }
        });

    }

    /**
     * Clearing isShowDB ends the RecordThread loop unless isRecording is also set.
     */
    void Stop_ShowDB(){
        ForegroundService.isShowDB = false;
    }

    /**
     * Needs an active monitor (isShowDB) and no recording or countdown; otherwise the press does
     * nothing. It resets the clock, starts ForegroundService with ACTION_FOREGROUND, marks the
     * countdown pending, and clears the counters left from any earlier session.
     */
    private void Start_AudioCall(){

        if(ForegroundService.isRecording || ForegroundService.isRecordPend ||!ForegroundService.isShowDB) {
            return;
        }

        ForegroundService.rtc_ss = 0;
        ForegroundService.rtc_mm = 0;
        ForegroundService.rtc_hh = 0;
        ForegroundService.time_str = "00:00:00";

        Intent ii = new Intent(ForegroundService.ACTION_FOREGROUND);
        ii.setClass(SleepMain.this, ForegroundService.class);
        startService(ii);

        ForegroundService.isRecordPend = true;
        smoothRec_Cnt = 0;
        payloadSize = 0;
        record_failed = false;

        SetBut.setImageDrawable(getResources().getDrawable(R.drawable.settings_disable));
        PlayListBut.setImageDrawable(getResources().getDrawable(R.drawable.lists_disable));
        SetBut.setEnabled(false);
        PlayListBut.setEnabled(false);

        // The countdown starts at dn_counter minutes; when that is 0 or less, a 3-second countdown
        // is used instead, so it is never zero.
        ForegroundService.Down_CountM = AudioSettings.dn_counter;
        ForegroundService.Down_CountS = 0;
        if(ForegroundService.Down_CountM <= 0) ForegroundService.Down_CountS = 3;

        // Removing first leaves a single RTC_Task queued; posting with no delay runs it as soon as
        // its handler's queue reaches it.
        ForegroundService.RTC_Handler.removeCallbacks(ForegroundService.RTC_Task);
        ForegroundService.RTC_Handler.postDelayed(ForegroundService.RTC_Task, 0);
    }

    /**
     * Stopping during the countdown is reported as a cancel. Clearing isRecording and isShowDB
     * ends the RecordThread loop, and that thread then writes the final header sizes and closes
     * the file on its own. This method does not wait for it before it stops the service and opens
     * AudioFinish.
     */
    void Stop_AudioCall(){
        if(ForegroundService.isRecordPend) {
            ForegroundService.isRecordPend = false;
            file_information = "Record is cancel.";
        }
        ForegroundService.isRecording = false;
        ForegroundService.RTC_Handler.removeCallbacks(ForegroundService.RTC_Task);

        ForegroundService.rtc_ss = 0;
        ForegroundService.rtc_mm = 0;
        ForegroundService.rtc_hh = 0;

        SetBut.setImageDrawable(getResources().getDrawable(R.drawable.settings));
        PlayListBut.setImageDrawable(getResources().getDrawable(R.drawable.lists));
        SetBut.setEnabled(true);
        PlayListBut.setEnabled(true);


        Stop_ShowDB();
        stopService(new Intent(SleepMain.this, ForegroundService.class));

        Intent intent = new Intent(SleepMain.this, AudioFinish.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Looks up the views and sizes them from TFT_Width and TFT_Height. In portrait with 1080 by
     * 1890 usable pixels, the wave area becomes 864 wide and 945 tall with a left margin of 108,
     * which centres it. In landscape it takes 60 percent of the width with a 20 percent margin,
     * and 45 percent of the height. The button row and dB row each get a tenth of the height, and
     * the up and down buttons a fifth of the width.
     */
    private void findViews(){
    	UpBut = findViewById(R.id.mUpBut);
        DnBut = findViewById(R.id.mDnBut);
        StartBut = findViewById(R.id.mStart);
        StopBut = findViewById(R.id.mStop);
        PlayListBut = findViewById(R.id.mGoListBut);
        SetBut = findViewById(R.id.mSetBut);

        DbText = findViewById(R.id.dbtext);
        DbText.setText(AudioSettings.dblevel+"dB");

        RelativeWave = findViewById(R.id.playgraphic);
        RelativeButs = findViewById(R.id.mbutlist);
        RelativeDB = findViewById(R.id.fbutl);
        RelativeAds = findViewById(R.id.adsbut);

        RelativeLayout.LayoutParams params_TextLy;
        if(use_land_screen){
            // The casts need the parents of these views in main_nighty to be RelativeLayouts.
            params_TextLy = (RelativeLayout.LayoutParams) RelativeWave.getLayoutParams();
            params_TextLy.height  = (int) (TFT_Height*0.45f);
            params_TextLy.width  = (int) (TFT_Width*0.6f);
            params_TextLy.leftMargin = (int) (TFT_Width*0.4f/2);
            RelativeWave.setLayoutParams(params_TextLy);
        }else{
            params_TextLy = (RelativeLayout.LayoutParams) RelativeWave.getLayoutParams();
            params_TextLy.height  = (int) (TFT_Height*0.5f);
            params_TextLy.width  = (int) (TFT_Width*0.8f);
            params_TextLy.leftMargin = (int) (TFT_Width*0.2f/2);
            RelativeWave.setLayoutParams(params_TextLy);
        }

        params_TextLy = (RelativeLayout.LayoutParams) RelativeButs.getLayoutParams();
        params_TextLy.height  = (int) (TFT_Height*0.1f);
        RelativeButs.setLayoutParams(params_TextLy);

        params_TextLy = (RelativeLayout.LayoutParams) RelativeDB.getLayoutParams();
        params_TextLy.height  = (int) (TFT_Height*0.1f);
        RelativeDB.setLayoutParams(params_TextLy);

        //The upper part of the button
        ViewGroup.LayoutParams Button_param = UpBut.getLayoutParams();
        Button_param.width = (int) (TFT_Width/5);
        UpBut.setLayoutParams(Button_param);
        Button_param = DnBut.getLayoutParams();
        Button_param.width = (int) (TFT_Width/5);
        DnBut.setLayoutParams(Button_param);
     }

	/**
	 * Joins two bytes with the first as the high byte: 0x01 and 0x02 give 0x0102, which is 258,
	 * while 0xFF and 0xFF give -1. The masks stop each byte from being sign-extended.
	 */
	public static short byte2short(byte b1, byte b2){
        return (short) ((b1 & 0xff)<<8 | b2 & 0xff);
	}

	
	/******************************************************************************
	 * record thread
	 ******************************************************************************/
	class RecordThread extends Thread {
		/**
		 * Reads the microphone in blocks of bufferSize bytes until isShowDB and isRecording are
		 * both false. Whether a file is written is decided once, from isRecording as the thread
		 * starts, so a thread started while only monitoring never writes.
		 */
		@Override
		public void run() {
            int bufferSize;
		    // The number of 16-bit samples, taken from the start of each block, that are used for
		    // the level.
		    int LENGTH = 64;

            // Both tries use 8000 Hz; if both throw, record_failed is set and the thread ends.
            R_SAMPLE_RATE = 8000;
            try {
                bufferSize = AudioRecord.getMinBufferSize(R_SAMPLE_RATE, R_CHANNEL_MONO, R_ENCODE_PCM16);
            }catch(Exception e){
                try {
                    R_SAMPLE_RATE = 8000;
                    bufferSize = AudioRecord.getMinBufferSize(R_SAMPLE_RATE, R_CHANNEL_MONO, R_ENCODE_PCM16);
                }catch (Exception e1){
                    record_failed = true;
                    return;
                }
            }
		    byte data[];

            AudioRecord audioRecord1 ;
            try {
                if (ActivityCompat.checkSelfPermission(SleepMain.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // This thread has no looper, so the toast is shown from the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SleepMain.this,"Please enable the Audio record permission",Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                audioRecord1 = new AudioRecord(MediaRecorder.AudioSource.MIC, R_SAMPLE_RATE, R_CHANNEL_MONO, R_ENCODE_PCM16, bufferSize);
            }catch (Exception e3){
                record_failed = true;
                return;
            }

		    /* prepare recording */
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            Date now = new Date();
            // The timestamp pattern gives names that sort in time order. A start within the same
            // second reuses a name, and the existing file is then deleted below.
            String filename = timeStampFormat.format(now);
            // The message is chosen now, from whether this thread will write a file.
            if(ForegroundService.isRecording)  //record
                file_information = getResources().getString(R.string.finishok)+"\n"+filename+FILE_SUB_NAME+" created." ;
            else
                file_information = "Please start the record first." ;

		    String Tname = ForegroundService.File_Path + filename + FILE_SUB_NAME;
		    File recordingFile = null;
		    int samples[] = new int[LENGTH];
		    int m=0;
			int samples_SUM=0;
		    float DbT=0;
		    RandomAccessFile raFile = null; 
		    
		    if(ForegroundService.isRecording) {
                recordingFile = new File(Tname);
                if(recordingFile.exists())
                    recordingFile.delete();
            }

		    try {  //Open the file
                // A short holds rates up to 32767; 8000 fits.
                short sample_rate = (short) R_SAMPLE_RATE;

                if(ForegroundService.isRecording) {
                    raFile = new RandomAccessFile(Tname, "rw");
                    // Any earlier file of this name was deleted above, so the length is normally 0
                    // and a fresh header is written; a longer file would be appended to after its
                    // end.
                    if (recordingFile.length() > 20) {
                        raFile.seek(recordingFile.length());
                    } else {
                        // Writes a 44-byte header. RandomAccessFile writes numbers big-endian, so
                        // each field is byte-reversed into the little-endian order WAV uses. The
                        // two size fields are written as 0 here and patched at offsets 4 and 40
                        // when recording ends. For 8000 Hz mono 16-bit, the byte rate is 8000 * 16
                        // / 8 = 16000 and a frame is 2 bytes.
                        raFile.writeBytes("RIFF");
                        //0,chunksize
                        raFile.writeInt(0);
                        raFile.writeBytes("WAVE");

                        //chunk format
                        raFile.writeBytes("fmt ");
                        //chunksize: 16, length=  2+2+4+4+2+2=16
                        raFile.writeInt(Integer.reverseBytes(16)); // Chunk size: 16

                        //wFormatTag = 1, PCM
                        raFile.writeShort(Short.reverseBytes((short) 1)); // PCM

                        //wChannels = 1, one channel, mono
                        raFile.writeShort(Short.reverseBytes((short) 1)); // one channel, mono

                        //dwSamplesPerSec sample rate
                        raFile.writeInt(Integer.reverseBytes(sample_rate));

                        //dwAvgBytesPerSec
                        raFile.writeInt(Integer.reverseBytes(sample_rate * 16 / 8)); // 1bit->8bit, 16bit->2B

                        //wBlockAlign
                        raFile.writeShort(Short.reverseBytes((short) 2)); // bytes per sample frame
                        //1bit->8bit, 2bit->16bit
                        raFile.writeShort(Short.reverseBytes((short) 16)); // sample width in bits, fix at 16
                        //chunk format 44 - 8 = 36 Bytes

                        //chunk data
                        raFile.writeBytes("data");
                        //subchunk2size: data mark
                        raFile.writeInt(0);
                    }
                }

				// A single block buffer is reused for every read.
				data = new byte[bufferSize]; 
				audioRecord1.startRecording();
				while (ForegroundService.isShowDB || ForegroundService.isRecording) {
					// read fills data and returns the byte count; sub_buffer holds exactly those
					// bytes for writing.
					int bufferReadResult = audioRecord1.read(data, 0, bufferSize);
                    byte[] sub_buffer = new byte[bufferReadResult];
                    System.arraycopy(data, 0, sub_buffer, 0, bufferReadResult);

    				   //dB value
    				    m=0;
    				    // The level comes from the first 64 samples, bytes 0 to 127 of the buffer,
    				    // read as little-endian signed values.
    				    while(m< samples.length) {
    			            samples[m] = byte2int(data[m * 2], data[m * 2 + 1]);
    			            m++;
    			        }

    			        // Mean absolute amplitude: samples of 1000 and -1000 average to 1000.
    			        samples_SUM=0;
    				    for(m=0;m<samples.length;m++) {
    			            samples_SUM += Math.abs(samples[m]);
    			        }
    				    if(samples_SUM != 0) {
    			            samples_SUM /= samples.length;
    			        }                

    				    //samples_SUM accuracy not very high, integer conversion
    				    DbT = (int) (20.0 * Math.log10(samples_SUM));
    				    if (DbT < 3) DbT = 3;

    				    // Every entry of the shared array gets the latest level.
    				    for(m=0;m< MyViewDB.DBLevel.length;m++) {
    				        MyViewDB.DBLevel[m] = DbT;
    				    }
    				    dB_Str = DbT + "dB";

                        if(ForegroundService.isRecording) {
                            // A block is kept when it reaches the threshold, which sets a hangover
                            // of 30 blocks, or while hangover remains, which counts down by one on
                            // each quieter block. With a threshold of 45 dB, a 50 dB block
                            // followed by silence keeps that block and the next 30. If bufferSize
                            // were 640 bytes, that would be 31 blocks of 40 ms, about 1.24 s.
                            if (DbT >= AudioSettings.dblevel || smoothRec_Cnt > 0) {
                                if (DbT >= AudioSettings.dblevel)
                                    smoothRec_Cnt = 30;  //maintain continuity of noise
                                else if (smoothRec_Cnt > 0)
                                    smoothRec_Cnt--;

                                //write data segment
                                if (raFile != null) {
                                    raFile.write(sub_buffer, 0, bufferReadResult);
                                    // Only bytes actually written are counted, so the header sizes
                                    // match the data.
                                    payloadSize = payloadSize + bufferReadResult;
                                }
                            }
                        }
                        else{
                            // While only monitoring, the same counter is kept up to date but
                            // nothing is written.
                            if (DbT >= AudioSettings.dblevel || smoothRec_Cnt > 0) {
                                if (DbT >= AudioSettings.dblevel)
                                    smoothRec_Cnt = 30;  //maintain continuity of noise
                                else if (smoothRec_Cnt > 0)
                                    smoothRec_Cnt--;
                            }
                        }

				}

                // Patched once the loop ends: offset 4 holds the file size less 8, and offset 40
                // the data size. With 16000 data bytes, one second at 8000 Hz, those are 36 +
                // 16000 = 16036 and 16000, for a file of 16044 bytes.
                if (raFile != null) {
                    try {
                        //writing file head data
                        //The original file should be finished
                        raFile.seek(4);
                        //+4 =file size-8
                        raFile.writeInt(Integer.reverseBytes(36 + payloadSize)); //written data size
                        raFile.seek(40);
                        raFile.writeInt(Integer.reverseBytes(payloadSize)); //written data size
                    } catch (Exception e) {
                        file_information = "Record error!";
                    }
                }

			    /* finish */
                try {
                    audioRecord1.stop();
                    audioRecord1.release();

                    if (raFile != null)
                        raFile.close();
                }catch(Exception e){
                    file_information = "Record error!";
                }

                try {
                    //a file holding only the 44-byte header has no recorded data
			        if(recordingFile != null && recordingFile.length()<=44) {
                        recordingFile.delete();
                        file_information = getResources().getString(R.string.finishnorecord);
                    }
                } catch (Exception e1) {
                    file_information = "Record error!";
                }

            }catch (Throwable t) {
                // Any failure in the header, the loop or the finish sets the error message.
                file_information = "Record error!";
                // The microphone and the file are let go here too, as at the normal finish.
                try {
                    audioRecord1.release();
                    if (raFile != null)
                        raFile.close();
                }catch(Exception e){
                }
            }

        }

		/**
		 * The little-endian counterpart of byte2short: the first byte is low, so 0x02 then 0x01
		 * gives 0x0102, which is 258, and 0x00 then 0x80 gives -32768. The short is sign-extended
		 * to int.
		 */
		private int byte2int(byte firstByte, byte secondByte) {
			 ByteBuffer bb = ByteBuffer.allocate(2);
			 bb.order(ByteOrder.LITTLE_ENDIAN);
			 bb.put(firstByte);
			 bb.put(secondByte);
			 return bb.getShort(0);
		}
	}

}
