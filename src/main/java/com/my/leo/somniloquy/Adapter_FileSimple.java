/*
 * Lists the file paths in SimpleFileM.paths as rows showing a name and an icon, plus a size and
 * modified time for files. It highlights the row whose index equals
 * SimpleFileM.file_view_position. The adapter keeps no list of its own: the count, the items and
 * every row read those shared static fields at call time, so whoever changes them must call
 * notifyDataSetChanged. getView recycles rows through a ViewHolder stored as the view's tag, and
 * fileSize turns a byte count into a number and a unit label.
 */
package com.my.leo.somniloquy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

public class Adapter_FileSimple extends BaseAdapter {
	/**
	 * Decoded once in the constructor and reused by every row, instead of being decoded on each
	 * getView call.
	 */
	private Bitmap mIconFolder;
	private Bitmap mIconWav;

	private LayoutInflater mInflater;

	public Adapter_FileSimple(Context context) {
		mInflater = LayoutInflater.from(context);

		mIconFolder = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.file_folder);   

		mIconWav = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.wav);
		
	}

	@Override  
	public int getCount() {
		return SimpleFileM.paths.size();
	}

	@Override
	public Object getItem(int position) { 
		return SimpleFileM.paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row is inflated and its child views are looked up only once; recycled rows get
		// them back from the tag set below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ada_file_row, null);

			holder = new ViewHolder();
			holder.text = convertView.findViewById(R.id.text); 
			holder.wavetime = convertView.findViewById(R.id.text2);
			holder.wavesize = convertView.findViewById(R.id.text1);
			holder.icon = convertView.findViewById(R.id.icon);
			holder.RowViewLayout = convertView.findViewById(R.id.sqviewlayout);
				
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// highlight the currently selected row
		if (position == SimpleFileM.file_view_position) {
			holder.RowViewLayout.setBackgroundColor(Color.YELLOW);
			holder.text.setTextColor(Color.BLACK);
			holder.wavesize.setTextColor(Color.BLACK);
			holder.wavetime.setTextColor(Color.BLACK);
			
		} else {
			// Both branches set every color because a recycled row may still carry the highlight
			// of the row it showed before; the alpha byte of this color is zero, so unselected
			// rows are transparent.
			holder.RowViewLayout.setBackgroundColor(0x00EEDD82);
			holder.text.setTextColor(Color.WHITE);
			holder.wavesize.setTextColor(Color.WHITE);
			holder.wavetime.setTextColor(Color.WHITE);
		}
		if (position < SimpleFileM.paths.size()) {
			File checkFile = new File(SimpleFileM.paths.get(position));
			holder.text.setText(checkFile.getName());  

			if (checkFile.isDirectory()) {
				holder.icon.setImageBitmap(mIconFolder);
				holder.wavesize.setText("");
				holder.wavetime.setText("");
				
			} else {
				String[] sSizeUnit = fileSize(checkFile.length());
				holder.icon.setImageBitmap(mIconWav);
				holder.wavesize.setText(sSizeUnit[0]+sSizeUnit[1]);

				CharSequence sFileTime = DateFormat.format("MM/dd/yyyy hh:mm:ss aaa", new Date(checkFile.lastModified()));
				holder.wavetime.setText(sFileTime.toString());
			}
		}

		return convertView;
	}

	private class ViewHolder {
		LinearLayout RowViewLayout;
		TextView text;
		TextView wavetime;
		TextView wavesize;
		ImageView icon;
	}

	/**
	 * Scales by whole steps of 1024 with integer division and stops at MB, so fractions are
	 * dropped: 1536 bytes gives "1KB", and 1,572,864 bytes gives 1536 KB and then "1MB". Element 0
	 * holds the formatted number and element 1 holds the unit.
	 */
	private String[] fileSize(long size) {
		String[] sSizeUnit = new String[2];
		String unittype ="B";

		if(size >= 1024) {
			unittype="KB";
			size = size/1024;
			if (size >= 1024) {
				unittype="MB";
				size = size/1024;
			}
		}
    	
		DecimalFormat decimalFormat =  new DecimalFormat();
		decimalFormat.setGroupingSize(3);
		sSizeUnit[0]=decimalFormat.format(size);
		sSizeUnit[1]=unittype;
		return sSizeUnit;
	}
}
