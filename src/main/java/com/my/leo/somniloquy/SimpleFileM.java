/*
 * Lists the .wav recordings found directly in the folder held in ForegroundService.File_Path, and
 * lets the user play, share, rename or delete them. The static paths list holds the listing and
 * file_view_position holds the selected entry. get_dir rebuilds paths after every change, pulls
 * the index back into range and tells the adapter to redraw. Actions that need a dialog call
 * Show_PopUp_Window, which posts a code to PopHandler; the handler then shows one of four popup
 * windows, whose buttons call File_Delete, File_Delete_All or the rename logic. onCreate must
 * build the views and popups before Initial_All and setAllListen, because both use them.
 */
package com.my.leo.somniloquy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimpleFileM extends Activity {
	private static final String TAG = "SleepRecord File";
	private ListView FileListView;
	private ImageButton RenameBut,DelBut,ShareBut,PlayBut,DelAllBut;
	private Button PopBDelOK,PopBDelCancel,PopBDelOOK,PopBDelOCancel,PopBROK,PopBRCancel;
	private Button PopBLDelOne,PopBLDelAll,PopBLRename,PopBLCancel;
	private PopupWindow mPopupDelA,mPopupDelO,mPopupRename,mPopListAll;
	private View mDelAView,mDelOView,mRenameView,mListAllView;
	private EditText PopEReName;
	/**
	 * Static, so its contents outlive this activity instance; get_dir clears and refills it, and
	 * every action reads the selected entry as paths.get(file_view_position).
	 */
	static List<String> paths = new ArrayList<String>();
	/**
	 * Index of the selected recording in paths. It can be at or past paths.size() when the list is
	 * empty, which is why handlers compare it with paths.size() before calling paths.get.
	 */
	static int file_view_position;
	private Adapter_FileSimple FileAdapter;
	/**
	 * Built with the no-argument constructor while the activity is constructed, so messages are
	 * handled on the main thread's looper; msg.what is one of the DIALOG_SHOW_ codes below.
	 */
	Handler PopHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			// Each failure waits for nothing and tries again at once; the break after the switch
			// leaves the loop on the first pass that does not throw, so there are at most five
			// attempts.
			int i=0;
			// retry up to five times if showing the popup fails
			while(i<5)
			{
				try
				{
					switch(msg.what)
					{
					case 0:
						if(mPopupDelA!=null&&!mPopupDelA.isShowing())
							if(SimpleFileM.this!=null&&!SimpleFileM.this.isFinishing())
								mPopupDelA.showAtLocation(mDelAView, Gravity.CENTER_VERTICAL, 0, 0);// 显示窗口
						break;
					case 1://LIST ALL
						if(mPopListAll==null&&SimpleFileM.this!=null&&!SimpleFileM.this.isFinishing())
							break;
						if(!mPopListAll.isShowing())
							if(SimpleFileM.this!=null&&!SimpleFileM.this.isFinishing())
								mPopListAll.showAtLocation(mListAllView, Gravity.CENTER_VERTICAL, 0, 0);// 显示窗口
						break;
					case 2:
						if(mPopupRename!=null&&!mPopupRename.isShowing()&&SimpleFileM.this!=null&&!SimpleFileM.this.isFinishing())
						{
							// The edit box is filled with the selected base name and the cursor is
							// put at its end, so the user can type on directly.
							PopEReName.setText(Cur_FileName);
							PopEReName.setSelection(PopEReName.getText().length());
							mPopupRename.showAtLocation(mRenameView, Gravity.CENTER_VERTICAL, 0, 0);// 显示窗口
						}
						break;
					case 3:
						if(mPopupDelO!=null&&!mPopupDelO.isShowing())
							if(SimpleFileM.this!=null&&!SimpleFileM.this.isFinishing())
								mPopupDelO.showAtLocation(mDelOView, Gravity.CENTER_VERTICAL, 0, 0);// 显示窗口
						break;
					default:
						break;
					};
					break;
				}catch(Exception e)
				{
					Log.e("Popup","fail");
					i++;
				}						
			}
		}
	};
	/**
	 * Base name of the selected recording, the text before its last dot, so "night1.wav" gives
	 * "night1". It is set on selection and after a delete, and is overwritten by the rename
	 * dialog's text.
	 */
	private String Cur_FileName="";
	/**
	 * Message codes for PopHandler; each value matches one case of its switch.
	 */
	private final int DIALOG_SHOW_DELALL = 0;
	private final int DIALOG_SHOW_ACTLIST = 1;
	private final int DIALOG_SHOW_RENAME = 2;
	private final int DIALOG_SHOW_DELONE = 3;
	/**
	 * Orientation is locked from SleepMain's setting before the layout is inflated. File_Path must
	 * be set before Initial_All scans it.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(SleepMain.use_land_screen==false)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
		setContentView(R.layout.file_body_simple);		
		Log.i(TAG,"onCreate");
		ForegroundService.File_Path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() +SleepMain.FOLDER_NAME;
		findAllViews();	
		Initial_All();
		setAllListen();
	}
	@Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
    /**
     * Rescans the folder on every resume so the list matches the disk, then starts the Mobile Ads
     * SDK and loads a banner if the layout has an adView. On first start the folder is therefore
     * scanned twice, once in Initial_All and once here.
     */
    protected void onResume()
    {
        Log.i(TAG, "onResume");
        get_dir(ForegroundService.File_Path);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView adview = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if(adview!=null&&adRequest!=null)
            adview.loadAd(adRequest);
        super.onResume();
    }
    protected void onPause()
    {
        Log.i(TAG, "onPause");
        super.onPause();
    }

	/**
	 * The adapter must be attached before get_dir runs, because get_dir notifies it. The first
	 * entry becomes the selection. The empty catch covers an empty list, where paths.get throws,
	 * and a name with no dot, where lastIndexOf gives -1 and substring throws; in both cases
	 * Cur_FileName is left unchanged.
	 */
	private void Initial_All()
	{
		FileAdapter = new Adapter_FileSimple(SimpleFileM.this);
        FileListView.setAdapter(FileAdapter);
        get_dir(ForegroundService.File_Path);
        file_view_position = 0;
        try 
        {
            File file = new File(paths.get(file_view_position));
            Cur_FileName = file.getName().substring(0,file.getName().lastIndexOf("."));
        }
        catch (Exception e)
        {
        }
	}
	private void setAllListen()
	{
		setFileListClickListen();
		PlayBut.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Click_The_File runs before PlayAudio starts, and for a plain file it only
                // redraws the list. No extras are put on the intent.
                if(file_view_position>=paths.size())
                    return;
                Click_The_File(file_view_position);
                Intent intent = new Intent();
                intent.setClass(SimpleFileM.this, PlayAudio.class);
                startActivity(intent);
            }

        });
		DelBut.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v) {
            	// Unlike the play, share and rename buttons, this guard tells the user there is
            	// nothing to delete.
            	if(file_view_position>=paths.size())
				{
		    		Toast.makeText(SimpleFileM.this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
		    		return;
				}
				Show_PopUp_Window(DIALOG_SHOW_DELONE);	
            }
				
        });
		DelAllBut.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Show_PopUp_Window(DIALOG_SHOW_DELALL);
			}

        });
		// Only the file name is taken from paths; the file that is shared is the one with that
		// name in the SleepRecord folder under the external files directory.
		ShareBut.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(file_view_position>=paths.size())
                    return;
				{
					try // send the file use share chooser
		            {
		                String path = paths.get(file_view_position);
		                File file = new File(path); 
		                String fileName = file.getName();
		                File externalFilesDir = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath() , "SleepRecord");
		                file = new File(externalFilesDir,fileName);
		                // The authority string must match the provider declared in the app
		                // manifest. If the file is outside the provider's configured paths,
		                // FileProvider throws, and the catch below logs it and shows no chooser.
		                Uri bmpUri = FileProvider.getUriForFile(SimpleFileM.this,"com.my.leo.somniloquy.provider",file);
		                Intent share_it = new Intent();   
		                share_it.setAction(Intent.ACTION_SEND);          
		                share_it.putExtra(Intent.EXTRA_STREAM, bmpUri);          
		                share_it.setType("audio/*");                  
		                share_it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);	      
		                startActivity(Intent.createChooser(share_it, "Share"));
		            }
					catch (Exception e)
		            {
		                Log.e("error"," Share Exception:"+e.getMessage().toString());
		            }
				}
			}
		});
		RenameBut.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(file_view_position>=paths.size())
	                 return;
				Show_PopUp_Window(DIALOG_SHOW_RENAME);
			}
		});
		
	}
	private void setFileListClickListen()
    {
        // A tap only selects: it stores the index, takes the base name as in Initial_All and asks
        // the adapter to redraw.
        FileListView.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id)
            {
                file_view_position = position;
                try 
                {
                    File file = new File(paths.get(file_view_position));
                    Cur_FileName = file.getName().substring(0,file.getName().lastIndexOf("."));
                }
                catch (Exception e)
                {
                }
                FileAdapter.notifyDataSetChanged();
            }
        });
        FileListView.setOnItemLongClickListener(new OnItemLongClickListener() 
        {
          public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) 
          {
          	// A long press selects the item the same way as a tap, then opens the action list
          	// popup.
          	file_view_position = position;
          	try 
          	{
          		File file = new File(paths.get(file_view_position));
                  Cur_FileName = file.getName().substring(0,file.getName().lastIndexOf("."));
  			}
  			catch (Exception e)
  			{
  			}
          	FileAdapter.notifyDataSetChanged();
          	Show_PopUp_Window(DIALOG_SHOW_ACTLIST);
          	//return false so the event is not consumed here
          	return false;	
          } 
        });
    }
	/**
	 * Back goes to SleepMain: the activity is started without animation and this one is finished.
	 * The key event is still handed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
	        Intent intent = new Intent(SimpleFileM.this, SleepMain.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        startActivity(intent);
	        finish();
		}
        return super.onKeyDown(keyCode, event); 
    }
	/**
	 * For a readable directory, the selection is reset and that directory is listed, which
	 * replaces the contents of paths. For a readable file, the list is only redrawn. Unreadable
	 * entries do nothing.
	 */
	private void Click_The_File(int the_view_posi)
	{
		File file = new File(paths.get(the_view_posi));
		if(file.canRead())
		{
			if(file.isDirectory()) //显示文件夹下所有文件
			{
				file_view_position = 0;
				get_dir(paths.get(the_view_posi));
			}			
			else				//按下的是文件
			{
				FileAdapter.notifyDataSetChanged();
            }
		}
	}

	
	/**
	 * Rebuilds paths from the direct children of dir_path, in the order listFiles returns them. If
	 * listFiles returns null (missing or unreadable folder), the method returns early with paths
	 * already cleared, so there is no toast and no adapter refresh.
	 */
	private void get_dir(String dir_path)
	{
		paths.clear();
		File[] files = new File(dir_path).listFiles();
		if(files==null)
			return;
		for(int i=0; i<files.length; i++)
		{
			File file = files[i];
			String file_name = file.getName();
			// Takes the text after the last dot and lowercases it: "Night.WAV" gives "wav" and is
			// kept. "notes" has no dot, so lastIndexOf gives -1, substring starts at 0, "notes" is
			// tested and rejected.
			String extension = file_name.substring(file_name.lastIndexOf(".")+1,file_name.length()).toLowerCase(Locale.getDefault());
        	if(extension.equals("wav"))
        		paths.add(file.getPath());		
		}
        if(paths.size()>0)
        {
        	// The index is pulled back into range: with 4 recordings and position 4, it becomes 3.
        	// On an empty list it is left as it is.
        	if(file_view_position>=paths.size())
        		file_view_position = paths.size()-1;
        }
        else
        {
        	Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
        }
        FileAdapter.notifyDataSetChanged();
	}
	/**
	 * The results of delete are ignored; a file that could not be removed simply reappears after
	 * the rescan.
	 */
	private void File_Delete_All()
	{
		try //To delete every listed recording
        {
			for(int i=0;i<paths.size();i++)
        	{
	        	File file = new File(paths.get(i));
	        	file.delete();	
        	}
        }		
        catch (Exception e)
        {
		}
		get_dir(ForegroundService.File_Path);
	}
	/**
	 * Deletes the selected file, rescans, then takes the base name of whatever entry is now at the
	 * index that get_dir pulled back into range. Example: deleting index 2 of 3 leaves 2 entries,
	 * and the index becomes 1. If the list ends up empty, paths.get throws and Cur_FileName keeps
	 * the deleted file's name.
	 */
	private void File_Delete()
	{
		try
    	{
    		if(file_view_position>=paths.size())
    		{
    			Log.e(TAG,"some thing wrong when del file location");
    			return;
    		}
    		File file = new File(paths.get(file_view_position));
    		if (file.exists())
                file.delete();
            get_dir(ForegroundService.File_Path);
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG,"del file error");
    		return;
    	}
    	try 
		{
			File file = new File(paths.get(file_view_position));
			Cur_FileName = file.getName().substring(0,file.getName().lastIndexOf("."));
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Item ids 0, 1 and 2 are the ids that onOptionsItemSelected switches on.
	 */
	public boolean onCreatePanelMenu(int featureId, Menu menu)
	{
		 menu.add(0, 0, 0, getResources().getString(R.string.delete));//主要用于设置小标题和setItemID;  
		 menu.add(0, 1, 1, getResources().getString(R.string.deleteall));// 第一个参数指组别。idea是跟字符串ID一样是int类型  
		 menu.add(0, 2, 2, getResources().getString(R.string.rename));		
		 return super.onCreatePanelMenu(featureId, menu);
	}
	/**
	 * With no recordings, every item only shows a toast. An index out of range is reset to the
	 * first entry. Delete (id 0) removes the file at once, without the confirmation popup that
	 * DelBut shows.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {  
		if(paths.size()<=0)
		{
    		Toast.makeText(this, getResources().getString(R.string.norecord), Toast.LENGTH_SHORT).show();
    		return super.onOptionsItemSelected(item);
		}		
		if(file_view_position>=paths.size())
			file_view_position =0;
		switch (item.getItemId()) 
		{
			case 0: 
				File_Delete();
				break;
			case 1:
				Show_PopUp_Window(DIALOG_SHOW_DELALL);
				break;
			case 2:
				Show_PopUp_Window(DIALOG_SHOW_RENAME);
				break;
            case 3:
                Show_PopUp_Window(DIALOG_SHOW_DELONE);
                break;
			default:
				break;
		}
			
		return super.onOptionsItemSelected(item);  
	}  
	/**
	 * The message is posted rather than the popup being shown here, so the window opens on a later
	 * pass of the main looper, after the current click or menu callback has returned.
	 */
	private void Show_PopUp_Window(int which)
	{
		PopHandler.sendEmptyMessage(which);
	}
	/**
	 * Inflates four popup layouts. Each is wrapped in a focusable PopupWindow that is 70% of
	 * SleepMain.TFT_Width wide in portrait and half of it in landscape, with its height wrapping
	 * the content. Example: a TFT_Width of 1080 gives 756 px in portrait and 540 px in landscape.
	 */
	private void Popup_findViews()
	{
		try
		{
			LayoutInflater inflater = LayoutInflater.from(this);
	        mDelAView = inflater.inflate(R.layout.delfile, null);  
	        if(SleepMain.screen_landscape==false)
	        	mPopupDelA = new PopupWindow(mDelAView,(int)(SleepMain.TFT_Width*0.7F), LayoutParams.WRAP_CONTENT, true);
	        else
	        	mPopupDelA = new PopupWindow(mDelAView,(int)SleepMain.TFT_Width/2, LayoutParams.WRAP_CONTENT, true);
	        mPopupDelA.setOutsideTouchable(false);  
	        mPopupDelA.setFocusable(true);
	        PopBDelOK = mDelAView.findViewById(R.id.Pbut3);
	        PopBDelCancel = mDelAView.findViewById(R.id.Pbut4);
	        mDelOView = inflater.inflate(R.layout.delonefile, null);  
	        if(SleepMain.screen_landscape==false)
	        	mPopupDelO = new PopupWindow(mDelOView,(int)(SleepMain.TFT_Width*0.7F), LayoutParams.WRAP_CONTENT, true);
	        else
	        	mPopupDelO = new PopupWindow(mDelOView,(int)SleepMain.TFT_Width/2, LayoutParams.WRAP_CONTENT, true);
	        mPopupDelO.setOutsideTouchable(false);  
	        mPopupDelO.setFocusable(true);
	        PopBDelOOK = mDelOView.findViewById(R.id.delone3);
	        PopBDelOCancel = mDelOView.findViewById(R.id.delone4);
	        mRenameView = LayoutInflater.from(this).inflate(R.layout.renamefile, null);  
	        if(SleepMain.screen_landscape==false)
	        	mPopupRename = new PopupWindow(mRenameView,(int)(SleepMain.TFT_Width*0.7F), LayoutParams.WRAP_CONTENT, true);
	        else
	        	mPopupRename = new PopupWindow(mRenameView,(int)SleepMain.TFT_Width/2, LayoutParams.WRAP_CONTENT, true);
	        mPopupRename.setOutsideTouchable(false);  
	        mPopupRename.setFocusable(true);
	        PopEReName	= mRenameView.findViewById(R.id.popeditname);
	        PopBROK = mRenameView.findViewById(R.id.Pbut5);
	        PopBRCancel = mRenameView.findViewById(R.id.Pbut6);
	        mListAllView = LayoutInflater.from(this).inflate(R.layout.actionlist, null);
	        if(SleepMain.screen_landscape==false)
	        	mPopListAll = new PopupWindow(mListAllView,(int)(SleepMain.TFT_Width*0.7F), LayoutParams.WRAP_CONTENT, true);
	        else
	        	mPopListAll = new PopupWindow(mListAllView,(int)SleepMain.TFT_Width/2, LayoutParams.WRAP_CONTENT, true);
	        mPopListAll.setOutsideTouchable(false);  
	        mPopListAll.setFocusable(true);
	        PopBLDelOne = mListAllView.findViewById(R.id.delonebut);
	        PopBLDelAll = mListAllView.findViewById(R.id.delallbut);
	        PopBLRename = mListAllView.findViewById(R.id.renamebut);
	        PopBLCancel = mListAllView.findViewById(R.id.lcancelbut);
		}
		catch(Exception ex)
		{
		}
	}
	/**
	 * Popup_findViews must run first, because every popup button is used here. Each handler
	 * dismisses its own popup before it acts, so a popup opened next through Show_PopUp_Window is
	 * not stacked on an open one.
	 */
	private void Popup_Listener()
	{
		PopBDelOK.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	mPopupDelA.dismiss();
            	File_Delete_All();
            }
        });
		PopBDelCancel.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	mPopupDelA.dismiss();
            }
        });
		PopBDelOOK.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	mPopupDelO.dismiss();
            	File_Delete();
            	Toast.makeText(SimpleFileM.this, "OK!", Toast.LENGTH_SHORT).show();
            }
        });
		PopBDelOCancel.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	mPopupDelO.dismiss();
            }
        });
		PopBROK.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	// An empty name closes the dialog without renaming, but Cur_FileName has already
            	// been set to the empty text.
            	Cur_FileName = PopEReName.getText().toString();
                if(Cur_FileName.length()<=0)
                {
                	mPopupRename.dismiss();
                    return;
                }
                File oldfile = new File(paths.get(file_view_position));
                // Always saved back into File_Path with a ".wav" extension, so the renamed file
                // stays in the listed set. The result of renameTo is not checked; the rescan shows
                // the actual outcome. The name of another file is refused, so it is not replaced.
                File newfile = new File(ForegroundService.File_Path +Cur_FileName+SleepMain.FILE_SUB_NAME);
                // File.equals compares the two paths, so keeping the same name is allowed through.
                // When another file already has the name, the dialog stays open so the user can
                // change it.
                if(newfile.exists()&&!newfile.equals(oldfile))
                {
                	Toast.makeText(SimpleFileM.this, "File exists!", Toast.LENGTH_SHORT).show();
                	return;
                }
                oldfile.renameTo(newfile);
                get_dir(ForegroundService.File_Path);
                mPopupRename.dismiss();
            }  
        });
		PopBRCancel.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	mPopupRename.dismiss();
            }
        });
		
		PopBLDelOne.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	// Deletes the selected file at once, without the single-delete confirmation popup.
            	mPopListAll.dismiss();
				File_Delete();
            }
        });
		PopBLDelAll.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	// Does not delete anything itself; it opens the delete-all confirmation instead.
            	mPopListAll.dismiss();
				Show_PopUp_Window(DIALOG_SHOW_DELALL);
            }
        });
		PopBLRename.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	mPopListAll.dismiss();
                Show_PopUp_Window(DIALOG_SHOW_RENAME);
            }
        });
		PopBLCancel.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	mPopListAll.dismiss();
            }
        });
		
	}
	/**
	 * The order matters: the main views first, then the popups, then the popup listeners, which
	 * use the popup buttons.
	 */
	private void findAllViews()
	{
		findFileListBut();
		Popup_findViews();
		Popup_Listener();
	}
	private void findFileListBut()
	{
		FileListView = findViewById(R.id.filelist);	
		PlayBut = findViewById(R.id.mList1);
	    DelBut = findViewById(R.id.mdelobut);
	    ShareBut = findViewById(R.id.mList5);
	    RenameBut = findViewById(R.id.mList4);
	    DelAllBut = findViewById(R.id.mdelabut);
	}
}
