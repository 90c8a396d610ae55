/*
 * Shows a finish screen whose text comes from SleepMain.file_information. Either the Back key or
 * the on-screen button returns to SleepMain without a transition animation, and this activity
 * finishes itself so it does not stay on the back stack.
 */
package com.my.leo.somniloquy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AudioFinish extends Activity {

	private TextView FinishText;
	private Button BackBut;
	static int set_stop_time = 0;
	static int dn_counter = 0;
	static int dblevel = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.audiofinish);
		findViews();
		setListen();

		initialAll();
	}
	
	@Override  
	protected void onResume()  
	{
		// Set on each resume rather than once in onCreate, so the text shows the value SleepMain
		// holds every time this screen comes back into view.
		FinishText.setText(SleepMain.file_information); 
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop()  
	{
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
			
			// Same return path as the button listener; the flag suppresses the window transition
			// when SleepMain is shown.
			Intent intent = new Intent(this, SleepMain.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent); 							
		    this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setListen() {
		BackBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {  
				Intent intent = new Intent(AudioFinish.this, SleepMain.class); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent); 							
			    AudioFinish.this.finish();
			}
		});	
	}


	private void findViews() {
		BackBut=findViewById(R.id.finishBut);
		FinishText=findViewById(R.id.finishText);	

	}

	private void initialAll() {
		
	}  

 
}
