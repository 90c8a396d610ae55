/*
 * Plays WAV files listed in SimpleFileM.paths, starting at SimpleFileM.file_view_position, as
 * 16-bit mono PCM through an AudioTrack. On open and on each step through the list, the rate and
 * length are read from fixed header offsets. Play starts a PCMAudioTrack thread that streams the
 * file in buffer-size chunks, fills MyViewPlayA.VoiceLevel and posts progress to mProgressHandler.
 * The buttons and seek bar on the UI thread share the static volatile flags m_keep_running,
 * isPlayPause and SeekStartChange, plus SeekStopChange, with that thread, which polls them on each
 * pass. Stop, list steps and onDestroy clear m_keep_running through free(), and the loop then
 * releases the track and posts message 101.
 */
package com.my.leo.somniloquy;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PlayAudio extends Activity {
	private final String TAG="AudioPlay";

	/**
	 * Read from the header in Hz; -1 marks an unreadable file and blocks playback in the play
	 * button and in init().
	 */
	private int PlaySampleRate;
	/**
	 * Holds half the RIFF chunk size until Get_FileInformation divides it by the rate; after that
	 * it is whole seconds, or -1 on error.
	 */
	private int PlayTotalTime;
	private int PlayCurrentTime;
	private int PlayPercentage;
	/**
	 * Null when nothing is playing; Stop_Play_Audio and onDestroy free it and reset it to null.
	 */
	protected PCMAudioTrack m_player;
	private volatile boolean SeekStopChange=false;

	private TextView NameText;
	private ImageButton BForwardBut;
	private ImageButton ForwardBut;
	private ImageButton PlayBut;
	private ImageButton PauseBut;
	private ImageButton StopBut;
	static  String File_Path="";
	private SeekBar PlaySeek;
	/**
	 * Static, so it is shared by every PlayAudio and its track thread; only one loop is meant to
	 * run at a time.
	 */
	static volatile boolean m_keep_running=false;
	static volatile boolean isPlayPause=false;
	static volatile boolean SeekStartChange=false;
	static String CurrentStrtime="";
	static String TotalStrtime="";
	/**
	 * Created on the UI thread, so messages sent from the track thread run here where views can be
	 * touched. 101 restores the play icon after the loop ends, and 102 pushes PlayPercentage into
	 * the seek bar.
	 */
	private Handler mProgressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 101:
					PlayBut.setImageDrawable(getResources().getDrawable(R.drawable.rplay));
					break;
				case 102:
					PlaySeek.setProgress(PlayPercentage);

					break;

				default:
					// do nothing.
					break;
			}
			super.handleMessage(msg);
		};
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paudio);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The view fields must be set before setListen and initialAll use them.
		findViews();
		setListen();
		initialAll();
	}

	@Override
	protected void onDestroy() {
		// Ends the loop before the activity goes, so the thread stops writing to the track and
		// touching views.
		if(m_player!=null)
		{
			m_player.free();
			m_player=null;
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}
	private void findViews() {
		NameText = findViewById(R.id.mytv);
		BForwardBut=findViewById(R.id.mBackForward);
		ForwardBut=findViewById(R.id.mForward);
		PlayBut=findViewById(R.id.mPlay);
		PauseBut=findViewById(R.id.mPause);
		StopBut=findViewById(R.id.mStop);
		PlaySeek = findViewById(R.id.playseek);
	}
	private void initialAll()
	{
		// Resets the shared static flags, which can keep values left by an earlier instance of
		// this activity.
		isPlayPause=false;
		SeekStartChange=false;
		SeekStopChange=false;
		PlayCurrentTime=0;
		CurrentStrtime=Convert_Audio_Time(PlayCurrentTime);
		PlayPercentage=0;
		PlaySeek.setProgress(PlayPercentage);
		Get_FileInformation();

	}

	private void Get_FileInformation()
	{
		try {
			try{
				// Failures while reallocating the level array or setting the name are ignored, so
				// header reading still runs.
				MyViewPlayA.VoiceLevel=new float[MyViewPlayA.ARRAY_SIZE];
				NameText.setText(SimpleFileM.paths.get(SimpleFileM.file_view_position));
			}catch(Exception e)
			{

			}
			File f;
			try {
				// An out-of-range position marks the file unplayable with -1 instead of throwing.
				if(SimpleFileM.file_view_position>=SimpleFileM.paths.size())
				{
					Log.e(TAG, "some thing wrong when read file location");
					PlaySampleRate=-1;
					PlayTotalTime=-1;
					return;
				}
				f = new File(SimpleFileM.paths.get(SimpleFileM.file_view_position));
			}catch(Exception e1)
			{
				Log.e(TAG, "read file error");
				PlaySampleRate=-1;
				PlayTotalTime=-1;
				return;
			}
			PlaySampleRate=Get_Audio_SampleRate(f);
			Log.i(TAG, "baudrate="+PlaySampleRate);
			if(PlaySampleRate<0)
			{
				Log.e(TAG, "audio baudrate error");
			}
			PlayTotalTime=Get_Audio_Time(f);
			if(PlayTotalTime<0)
			{
				Log.e(TAG, "audio time error.");
			}
			// Chunk size halved, divided by the rate, gives whole seconds for mono 16-bit. For
			// example, 320036 / 2 = 160018, and / 8000 = 20. A zero rate marks the file unplayable.
			if(PlayTotalTime!=0) {
				PlayTotalTime = PlaySampleRate!=0 ? PlayTotalTime / PlaySampleRate : -1;
			}

			Log.i(TAG, "total time="+PlayTotalTime);
			TotalStrtime=Convert_Audio_Time(PlayTotalTime);
		}catch(IndexOutOfBoundsException e){
			// Any IndexOutOfBoundsException that escapes the steps above closes the activity.
			finish();
		}
	}
	private String Convert_Audio_Time(int intime)
	{
		// Formats seconds as hh:mm:ss with the hour always 00; for example 125 becomes 00:02:05.
		// Values of 3600 or more return the empty string.
		String strout="";
		if(intime<60)
		{
			if(intime<10)
			{
				strout="00:00:0"+intime;
			}else
			{
				strout="00:00:"+intime;
			}
		}else if(intime<3600)	{
			if (intime / 60 < 10)
				strout = "00:0" + intime / 60;
			else
				strout = "00:" + intime / 60;
			if (intime % 60 < 10)
				strout = strout + ":0" + intime % 60;
			else
				strout = strout + ":" + intime % 60;
		}
	return strout;

	}

	/**
	 * Reads the RIFF chunk size of the .wav header.
	 *
	 * @param file the file of the wav.
	 * @return half the chunk size, or -1 on error
	 */
	private int Get_Audio_Time(File file)
	{
		FileInputStream in=null;
		byte[]   buff = new byte[4];
		try {
			in = new FileInputStream(file);
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(in==null)
		{
			return -1;
		}
		try {
			// Skips the four-byte RIFF tag so buff receives the chunk size field.
			in.skip(4);
			in.read(buff);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return Byte_To_Time(buff);
	}
	/**
	 * Converts four little-endian bytes to an int and halves it.
	 *
	 * @param b the four header bytes
	 * @return half the decoded value
	 */
	private int Byte_To_Time(byte[] b)
	{
		// Little-endian assembly; bytes 0x24 0xE2 0x04 0x00 give 320036, and the method returns
		// 160018.
		int long_time=(b[0] & 0xFF) | (b[1] & 0xFF) << 8 |
				(b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
		return long_time/2;
	}
	private int Get_Audio_SampleRate(File file)
	{
		FileInputStream in=null;
		byte[]   buff = new byte[2];
		try {
			in = new FileInputStream(file);
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(in==null)
		{
			return -1;
		}
		try {
			// Offset 24 is where the standard WAV header stores the sample rate; only its low two
			// bytes are read.
			in.skip(24);
			in.read(buff);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return ByteToint(buff);
	}
	private int ByteToint(byte[] b)
	{
		// Little-endian and unsigned; bytes 0x40 0x1F give 8000.
		return ((b[0] & 0xFF) | (b[1] & 0xFF) << 8);
	}


	private void setListen() {
		ForwardBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Go_Forward_List();
			}
		});
		BForwardBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Go_Backward_List();
			}
		});
		PlayBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// While paused, Play only clears the pause, and the running loop resumes reading.
				if(isPlayPause)
				{
					isPlayPause=false;
					PauseBut.setImageDrawable(getResources().getDrawable(R.drawable.rpause));
					PlayBut.setImageDrawable(getResources().getDrawable(R.drawable.rplay_enable));
					return;
				}
				// A second thread is not started while one is still looping.
				if(!m_keep_running) {
					if (PlaySampleRate >= 0 && PlayTotalTime >= 0) {
						m_player = new PCMAudioTrack();
						m_player.init();
						m_player.start();
						PlayBut.setImageDrawable(getResources().getDrawable(R.drawable.rplay_enable));
					} else {
						Toast.makeText(PlayAudio.this, getResources().getString(R.string.badaudio), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		PauseBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pause only toggles the shared flag; the loop spins without reading while it is
				// set.
				if(m_player!=null) {
					if (!isPlayPause) {
						PauseBut.setImageDrawable(getResources().getDrawable(R.drawable.rpause_enable));
						PlayBut.setImageDrawable(getResources().getDrawable(R.drawable.rplay));
						isPlayPause = true;
					} else {
						isPlayPause = false;
						PauseBut.setImageDrawable(getResources().getDrawable(R.drawable.rpause));
						PlayBut.setImageDrawable(getResources().getDrawable(R.drawable.rplay_enable));
					}
				}
			}
		});
		StopBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stop_Play_Audio();
			}
		});
		PlaySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Touch release asks the loop to seek to the bar's new position.
				SeekStopChange=true;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Holds playback while the user drags, because the loop skips reading while this
				// flag is set.
				SeekStartChange=true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {

			}
		});
	}
	private void Go_Forward_List()
	{
		// Advancing stops playback and reloads the header, but does not restart playing.
		if(SimpleFileM.file_view_position+1<SimpleFileM.paths.size())
		{
			SimpleFileM.file_view_position+=1;
			Stop_Play_Audio();
			Get_FileInformation();
		}else{
			Toast.makeText(PlayAudio.this, PlayAudio.this.getResources().getString(R.string.reach_last), Toast.LENGTH_SHORT).show();
		}
	}
	private void Go_Backward_List()
	{
		if(SimpleFileM.file_view_position-1>=0)
		{
			SimpleFileM.file_view_position-=1;
			Stop_Play_Audio();
			Get_FileInformation();
		}else{
			Toast.makeText(PlayAudio.this, PlayAudio.this.getResources().getString(R.string.reach_first), Toast.LENGTH_SHORT).show();
		}
	}
	private void Stop_Play_Audio()
	{
		if(m_player!=null) {
			m_player.free();
			m_player=null;
			PlayBut.setImageDrawable(getResources().getDrawable(R.drawable.rplay));
		}
		if(isPlayPause)
		{
			isPlayPause=false;
			PauseBut.setImageDrawable(getResources().getDrawable(R.drawable.rpause));
		}
		// Clears any pending seek, so a new thread does not jump to the old position.
		SeekStartChange=false;
		SeekStopChange=false;
		PlayCurrentTime=0;
		CurrentStrtime=Convert_Audio_Time(PlayCurrentTime);
		PlayPercentage=0;
		PlaySeek.setProgress(PlayPercentage);
		MyViewPlayA.Voice_Redrawer=true;
	}



	/**
	 * Streams the current file in chunks of the AudioTrack minimum buffer size; init() must run
	 * before start() so that in, file and m_out_trk exist for run().
	 */
	class PCMAudioTrack extends Thread{
		protected int   m_out_buf_size;
		protected byte[] m_out_bytes;
		protected AudioTrack m_out_trk;
		final  String FILE_PATH= ForegroundService.File_Path;
		private String FILE_NAME = "";
		File file;
		FileInputStream in;
		File f;
		int musicLength;
		public void init()
		{
			try {
				if(SimpleFileM.file_view_position>=SimpleFileM.paths.size())
				{
					Log.e(TAG, "some thing wrong when read file location");
					return;
				}
				f = new File(SimpleFileM.paths.get(SimpleFileM.file_view_position));
				FILE_NAME=f.getName();
			}catch(Exception e1)
			{
				Log.e(TAG, "read file error");
				return;
			}
			try {
				// Opens the file by name inside ForegroundService.File_Path, not by the full list
				// path. createNewFile makes an empty file there if none exists.
				file = new File(FILE_PATH,FILE_NAME);
				file.createNewFile();
				in=new FileInputStream(file);
				// Total length in bytes, header included, used by run() to detect the end.
				musicLength = (int)file.length();
				if(PlaySampleRate<0)
				{
					Toast.makeText(PlayAudio.this, getResources().getString(R.string.badaudio), Toast.LENGTH_SHORT).show();
					return;
				}
				if(PlayTotalTime<0)
				{
					Toast.makeText(PlayAudio.this, getResources().getString(R.string.badaudio), Toast.LENGTH_SHORT).show();
					return;
				}
				// Set before the track is built, so the loop can start even though later steps may
				// still fail.
				m_keep_running = true;
				m_out_buf_size = AudioTrack.getMinBufferSize(PlaySampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, PlaySampleRate,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
						m_out_buf_size, AudioTrack.MODE_STREAM);
				m_out_bytes = new byte[m_out_buf_size];

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Only clears the flag and sleeps 500 ms on the calling thread, giving the loop time to
		 * leave and release the track. It does not wait for the thread to end.
		 */
		public void free() {
			m_keep_running = false;
			try {
				sleep(500);
			} catch (Exception e) {
				Log.d("sleep exceptions...\n", "");
			}
		}





		@Override
		public void run() {
			try {
				this.m_out_trk.play();
			} catch (Exception e1) {
				m_keep_running = false;
			}
			try {
				// Skips the 44-byte header so only sample data reaches the track.
				in.skip(44);
			} catch (IOException e1) {
				e1.printStackTrace();
				m_keep_running=false;
			}
			int byte_read=0;
			while (m_keep_running) {
				try {
					if(isPlayPause||SeekStartChange||SeekStopChange)
					{
						if(SeekStopChange)
						{
							SeekStartChange=false;
							SeekStopChange=false;
							// For example, progress 50 on a 20-second file at 8000 Hz gives 50 *
							// 20 * 2 * 8000 / 100 = 160000 bytes. With a 1024-byte buffer, the
							// loop below adds 768 to reach 160768.
							double skipByte=(double)PlaySeek.getProgress()*PlayTotalTime*2.0*PlaySampleRate/100.0;
							int ik=0;
							// round the seek offset up to a multiple of the buffer size
							while(skipByte%m_out_buf_size!=0&&ik < m_out_buf_size)
							{
								skipByte++;
								ik++;
							}
							try{
								// The old stream is closed; a fresh one starts at the file start, so the skip below
								// covers the 44-byte header plus the offset. byte_read is set to
								// the offset so elapsed time and the end check stay consistent.
								in.close();
								in=new FileInputStream(file);
								byte_read= (int) skipByte;
								in.skip(byte_read+44);
								continue;
							}catch(Exception e)
							{
								Log.e(TAG, "skip error");
								byte_read=0;
								continue;
							}
						}else{
							continue;
						}
					}
					// Only the bytes read are written; the end of the file ends the loop.
					int byte_count=in.read(m_out_bytes);
					if(byte_count<=0)
					{
						m_keep_running=false;
						continue;
					}
					// Copies only the bytes read, so a short last read does not replay stale
					// buffer data.
					byte[] OutPut = Arrays.copyOf(m_out_bytes, byte_count);
					m_out_trk.write(OutPut, 0, OutPut.length);//往缓冲区写入数据
					int i=0;

					int j=0;
					// Takes every 16th sample, at most as many as VoiceLevel holds (50 after
					// Get_FileInformation), and scales each to about -80..80.
					while(j*2+1 < OutPut.length&&i<MyViewPlayA.VoiceLevel.length){
						// Reads a signed 16-bit sample and scales it by 80/32767, so 32767 becomes
						// 80 and -32768 becomes -80.
						MyViewPlayA.VoiceLevel[i]=byte2int(OutPut[j*2],OutPut[j*2+1])*80/32767;
						j=j+16;
						i++;
					}
					byte_read=byte_read+OutPut.length;
					// Two bytes per mono sample; for example 160000 bytes at 8000 Hz gives 10
					// seconds.
					PlayCurrentTime=byte_read/2/PlaySampleRate;
					CurrentStrtime=Convert_Audio_Time(PlayCurrentTime);
					if(byte_read>=musicLength)
					{
						m_keep_running=false;
					}
					// Integer percent of the whole seconds; at 10 of 20 seconds it is 50.
					PlayPercentage=PlayCurrentTime*100/PlayTotalTime;
					mProgressHandler.sendEmptyMessage(102);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// The track is stopped and released here on the playback thread once the loop ends,
			// whatever ended it.
			try {
				if (m_out_trk != null) {
					m_out_trk.stop();
					m_out_trk.release();
					m_out_trk = null;
				}
			}
			catch(Exception e){}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mProgressHandler.sendEmptyMessage(101);
		}
		private int byte2int(byte bytedata,byte bytedata1) {
			// Decodes two bytes as a little-endian signed short; for example 0xFF 0x7F gives
			// 32767.
			ByteBuffer buffer = ByteBuffer.allocate(2);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(bytedata);
			buffer.put(bytedata1);
			return buffer.getShort(0);
		}
	};
}
