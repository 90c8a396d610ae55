/*
 * Settings screen for values kept in static fields. Six buttons choose a stop-time index from 0 to
 * 5, and the chosen one is drawn green. Up and down arrows step a minute counter from 0 to 59,
 * wrapping at both ends, and holding an arrow repeats the step on a Handler until it is released.
 * Save_Set_XML and Read_Set_XML copy the three static values to and from the private
 * SharedPreferences file "set_buff". Saving happens on every stop-time choice and on the Back key;
 * arrow steps alone are not written. Each resume also initializes the ads SDK and loads a banner.
 */
package com.my.leo.somniloquy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AudioSettings extends Activity {

	private TextView DnCntText;
	private Button LimitBut0;
	private Button LimitBut1;
	private Button LimitBut2;


	private Button LimitBut3;
	private Button LimitBut4;
	private Button LimitBut5;

	private ImageButton UpBut;
	private ImageButton DnBut;
	private TextView SetText;

	/**
	 * Static, so every instance in the package reads the same values; these three are what
	 * Save_Set_XML and Read_Set_XML move to and from storage. dblevel is not changed on this
	 * screen but is still saved and restored with the others.
	 */
	static int set_stop_time = 0;
	static int dn_counter = 0;
	static int dblevel = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);
		findViews();
		setListen();

		initialAll();
	}

	@Override
	protected void onResume()
	{
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});
		// The banner is requested only when the layout contains the ad view; initialization runs
		// on every resume with an empty completion callback.
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		if ((mAdView != null) && (adRequest !=null)) {
			mAdView.loadAd(adRequest);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// Cancels pending repeat steps so RepeatTask does not run after the screen stops.
		repeatH.removeCallbacks(RepeatTask);
		super.onStop();
	}

	@Override  
	protected void onDestroy()  
	{
		super.onDestroy();		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Saved before leaving so that counter changes made with the arrows, which do not save
			// on their own, are kept.
			Save_Set_XML(this);
			Intent intent = new Intent(this, SleepMain.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent); 							
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set by a long press and read by RepeatTask. A plain click clears repeat_flg.
	 */
	private boolean repeat_flg=false;
	private boolean isup=false;
	private Handler repeatH =new Handler();
	// repeats the counter step while an arrow button is held down
	private Runnable RepeatTask = new Runnable(){ 
		// Does one step per run and reposts itself after 100 ms only while the same arrow is still
		// pressed, so releasing the button ends the chain; a cleared repeat_flg makes a pending
		// run do nothing.
		public void run() {

			if (repeat_flg) {
				if (isup) {	//UP
					Up_Cnt_Proc();

					if (UpBut.isPressed()) {
						repeatH.postDelayed(RepeatTask,100);
					}

				} else {	//Dn
					Dn_Cnt_Proc();

					if (DnBut.isPressed()) {
						repeatH.postDelayed(RepeatTask,100);
					} 

				}
			} 
		}  
	};

	private void setListen() {
		LimitBut0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {  
				Change_Limit_Sel(0x00);
			}
		});	
		LimitBut1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {  
				Change_Limit_Sel(0x01);
			}
		});	
		LimitBut2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {  
				Change_Limit_Sel(0x02);
			}
		});	

		LimitBut3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {  
				Change_Limit_Sel(0x03);
			}
		});	
		LimitBut4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {  
				Change_Limit_Sel(0x04);
			}
		});	
		LimitBut5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {  
				Change_Limit_Sel(0x05);
			}
		});
		
		UpBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				repeat_flg=false;
				Up_Cnt_Proc();

			}

		});
		// A long press steps once right away; the first repeat follows 500 ms later and then one
		// every 100 ms. Returning true consumes the press, so the click listener does not add
		// another step.
		UpBut.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Up_Cnt_Proc();
				repeat_flg=true; 
				isup=true;
				repeatH.postDelayed(RepeatTask,500);
				return true;
			}
		}); 

		DnBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				repeat_flg=false;
				Dn_Cnt_Proc();
			}

		});
		DnBut.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Dn_Cnt_Proc(); 
				repeat_flg=true;
				isup=false;
				repeatH.postDelayed(RepeatTask,500);
				return true;
			}
		});
	} 

	/**
	 * Wraps downward: 0 or any negative value becomes 59, otherwise one is subtracted, e.g. 0 ->
	 * 59 -> 58.
	 */
	private void Dn_Cnt_Proc() {
		if (dn_counter <= 0) {
			dn_counter=59;
		}else {
			dn_counter--;
		}			
		DnCntText.setText(dn_counter+" Minu");
	}

	/**
	 * Wraps upward: 59 or more becomes 0, otherwise one is added, so the counter stays within 0 to
	 * 59 after passing through here.
	 */
	private void Up_Cnt_Proc() {
		if (dn_counter >= 59) {
			dn_counter=0;
		}else {
			dn_counter++;
		}			
		DnCntText.setText(dn_counter+" Minu");

	}
	private void findViews() {
		DnCntText=findViewById(R.id.dncnttext);
		SetText=findViewById(R.id.setwidth);	

		LimitBut0=findViewById(R.id.output_but1);
		LimitBut1=findViewById(R.id.output_but11);
		LimitBut2=findViewById(R.id.output_but12);

		LimitBut3=findViewById(R.id.output_but2);
		LimitBut4=findViewById(R.id.output_but21);
		LimitBut5=findViewById(R.id.output_but22);

		UpBut=findViewById(R.id.mUpBut);
		DnBut=findViewById(R.id.mDnBut);

		// Shows the current static values in the widgets; Change_Limit_Sel also saves, so opening
		// the screen writes the settings once.
		Change_Limit_Sel(set_stop_time);		
		DnCntText.setText(dn_counter+" Minu");

		// Each arrow is made one fifth of SleepMain.TFT_Width wide, e.g. 1080 gives 216; the int
		// cast drops any fraction.
		ViewGroup.LayoutParams params =UpBut.getLayoutParams(); 
		params.width = (int) (SleepMain.TFT_Width/5.0f);
		UpBut.setLayoutParams(params); 

		params =DnBut.getLayoutParams(); 
		params.width = (int) (SleepMain.TFT_Width/5.0f);
		DnBut.setLayoutParams(params); 

	}  

	private void initialAll() {
		repeat_flg=false;
		isup=false;
	}  

	/**
	 * Resets all six buttons to white and then turns only the chosen one green; an index outside 0
	 * to 5 is still stored and saved but leaves every button white.
	 */
	private void Change_Limit_Sel(int iIndex) {
		LimitBut0.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut1.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut2.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut3.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut4.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));
		LimitBut5.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_white_but));

		set_stop_time = iIndex;
		switch (set_stop_time) {
		case 0:
			LimitBut0.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 1:
			LimitBut1.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 2:
			LimitBut2.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 3:
			LimitBut3.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 4:
			LimitBut4.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		case 5:
			LimitBut5.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_green_but));
			break;
		}
		Save_Set_XML(this);
	}

	static void Save_Set_XML(Context context){

		// commit writes synchronously on the calling thread, so the values are stored before the
		// Back handler starts SleepMain.
		SharedPreferences.Editor editor = context.getSharedPreferences("set_buff",
				MODE_PRIVATE).edit();

		editor.putInt("set_stop_time", set_stop_time);	
		editor.putInt("dn_counter", dn_counter);	
		editor.putInt("dblevel", dblevel);												
		editor.commit();
	}

	static void Read_Set_XML(Context context){

		SharedPreferences set_buff = context.getSharedPreferences("set_buff",
				MODE_PRIVATE);
		// Missing keys fall back to 0, 0 and 52, so a first run starts with stop-time choice 0 and
		// a counter of 0.
		set_stop_time=set_buff.getInt("set_stop_time",0);
		dn_counter=set_buff.getInt("dn_counter",0);
		dblevel=set_buff.getInt("dblevel",52);
	}	

}
