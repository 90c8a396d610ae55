/*
 * Draws a scrolling playback waveform. An off-screen RGB_565 bitmap holds the grid lines and the
 * newest one-pixel column, and a copy of the previous frame, shifted one pixel left, is laid over
 * it, so the trace moves left one pixel per frame. onSizeChanged must run first to build the
 * bitmaps, the canvas and the grid paint, and it sets the static Voice_Redrawer flag so the next
 * onDraw clears and rebuilds the frame. onDraw scrolls only while PlayAudio reports running, not
 * paused and not seeking; otherwise it repaints the held frame, and it ends with invalidate so
 * drawing repeats. Heights come from the static VoiceLevel array.
 */
package com.my.leo.somniloquy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MyViewPlayA extends View {
    //声明Canvas
    private Canvas mCanvas = new Canvas();
    //声明Bitmap, Bitmap 用来保存我们绘制过后的内容
    private Bitmap mBitmap,moveBitmap,BuffBitmap;
    /**
     * Vertical centre of the view; VoiceLevel values are added to it, and the grid lines sit at
     * it, at half of it and at one and a half times it.
     */
    private float mYOffset;
    private float mXOffset;
    private float mMaxX;
    private float mHeight;
    /**
     * mLastY carries the end of the previous column's trace into the next Draw_Wave call so
     * successive columns join up; mLastX is reset there on each call.
     */
    private float mLastY, mLastX;
    /**
     * Static, so setting it from anywhere makes the next onDraw of every instance clear the
     * off-screen bitmap and rebuild the frame.
     */
    static boolean Voice_Redrawer=false;
    static final int ARRAY_SIZE = 50;
    private int mWidth;
    /**
     * Static and shared by all instances; each entry is a vertical pixel offset from the centre
     * line, drawn as one sub-pixel segment.
     */
    static float [] VoiceLevel = new float [ARRAY_SIZE];
    static final int overlaytime=1;
    /**
     * Horizontal step per level: 50 levels times 0.02 spans exactly one pixel, the width scrolled
     * per frame.
     */
    static final float single_time=0.02f;

    private Paint mPaint;
    private Paint mTempPaint;
    private final String TAG = "DrawVoice";
    private final int backcolor = 0xFF000000;
    private Paint textPaint,clearPaint;

	public MyViewPlayA (Context context) {
		super(context);
		init(context);
	}

    public MyViewPlayA (Context context, AttributeSet attrs){
    	super(context, attrs);
        // Prevent error when using special tools like eclipse's layout editor.
        if (isInEditMode())
        {
            return;
        }
		init(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int screen_width,screen_height;

        // A zero width or height falls back to the SleepMain screen size, since
        // Bitmap.createBitmap rejects non-positive dimensions.
        if(w>0 && h>0){
            screen_width=w;
            screen_height=h;
        }
        else{
            screen_width= (int) SleepMain.TFT_Width;
            screen_height= (int) SleepMain.TFT_Height;
        }

        mBitmap = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.RGB_565);//using supposed screen resolution in order not to misplace layout members
        BuffBitmap = Bitmap.createBitmap(screen_width, screen_height, Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        // The static array is replaced with zeros, so the trace sits on the centre line until
        // levels are written through VoiceLevel again.
        VoiceLevel = new float [ARRAY_SIZE];

        // Example: a 480x300 view gives mYOffset 150, grid lines at y 75, 150 and 225, and the
        // time text centred at x 240, y 50.
        mYOffset = screen_height*0.5f;
        mXOffset = screen_width*0.5f;
        mWidth = screen_width;
        mHeight = screen_height;
        mMaxX = screen_width -50;
        mLastX = screen_width;
        mLastY = mYOffset;
        Log.d(TAG, "TFT Width="+ screen_width);
        Log.d(TAG, "TFT High="+ screen_height);
        Log.d(TAG, "Offset="+ mYOffset);
        Log.d(TAG, "mWidth="+ mWidth);
        Log.d(TAG, "mHeight="+ mHeight);
        Log.d(TAG, "mMaxX="+ mMaxX);

        mTempPaint = new Paint();
        mTempPaint.setColor(Color.WHITE);
        mTempPaint.setStrokeWidth(2);
        mCanvas.drawLine(0, mYOffset, mWidth, mYOffset, mTempPaint);
        mCanvas.drawLine(0, mYOffset/2, mWidth, mYOffset/2, mTempPaint);
        mCanvas.drawLine(0, (mYOffset/2)+mYOffset, mWidth, (mYOffset/2)+mYOffset, mTempPaint);

        // This copy starts at column 1 and is one pixel narrower, so drawing it at the origin over
        // mBitmap shifts everything left one pixel, and mergeBitmap keeps mBitmap's last column at
        // the right edge.
        moveBitmap=Bitmap.createBitmap(mBitmap, 1, 0, mBitmap.getWidth() - 1, mBitmap.getHeight());
        BuffBitmap=mergeBitmap(mBitmap,moveBitmap);

        Voice_Redrawer=true;
        super.onSizeChanged(screen_width, screen_height, oldw, oldh);
    }

    public void Redrawer_Meter() {
        invalidate();
    }


	private void init(Context context) {
		VoiceLevel = new float [ARRAY_SIZE];
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xff00ff00);
        textPaint.setTextSize(20.0f);
        textPaint.setTextAlign(Paint.Align.CENTER);
		mPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xffffff00);
        mPaint.setStrokeWidth(1);
        clearPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(backcolor);
        clearPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // After a resize or an outside request the frame is rebuilt on a blank background, and the
        // time text is drawn into the bitmap itself, so it later scrolls left with the trace.
        if(Voice_Redrawer){
            Voice_Redrawer=false;
            mCanvas.drawColor(backcolor);
            mCanvas.drawLine(0, mYOffset, mWidth, mYOffset, mTempPaint);
            mCanvas.drawLine(0, mYOffset/2, mWidth, mYOffset/2, mTempPaint);
            mCanvas.drawLine(0, (mYOffset/2)+mYOffset, mWidth, (mYOffset/2)+mYOffset, mTempPaint);
            moveBitmap=Bitmap.createBitmap(mBitmap,1,0,mBitmap.getWidth()-1,mBitmap.getHeight());
            mCanvas.drawText(PlayAudio.CurrentStrtime+" / "+PlayAudio.TotalStrtime, mXOffset, mYOffset/3, textPaint);
            BuffBitmap=mergeBitmap(mBitmap,moveBitmap);
         }
        if (mBitmap != null) {
            // Scrolling advances only during active playback; while paused or seeking, the else
            // branch shows the same frame, so the trace stays frozen.
            if(PlayAudio.m_keep_running && !PlayAudio.isPlayPause && !PlayAudio.SeekStartChange){
                // Shift the previous merged frame left one pixel, then blank mBitmap's rightmost
                // column so that only the new wave column is drawn there.
                moveBitmap=Bitmap.createBitmap(BuffBitmap,1,0,BuffBitmap.getWidth()-1,BuffBitmap.getHeight());
                mCanvas.drawRect(mBitmap.getWidth()-1, 0, mBitmap.getWidth(), mBitmap.getHeight(), clearPaint);
                mCanvas.drawLine(0, mYOffset, mWidth, mYOffset, mTempPaint);
                mCanvas.drawLine(0, mYOffset/2, mWidth, mYOffset/2, mTempPaint);
                mCanvas.drawLine(0, (mYOffset/2)+mYOffset, mWidth, (mYOffset/2)+mYOffset, mTempPaint);
                Draw_Wave();
                // Order matters: mBitmap first supplies the fresh rightmost column, then the
                // shifted history covers every other column.
                canvas.drawBitmap(mBitmap, 0, 0, null);
                canvas.drawBitmap(moveBitmap,0,0,null);
                canvas.drawText(PlayAudio.CurrentStrtime+" / "+PlayAudio.TotalStrtime, mXOffset, mYOffset/3, textPaint);
                // The merged result becomes the history that is shifted on the next frame.
                BuffBitmap=mergeBitmap(mBitmap,moveBitmap);
            }
            else{
                canvas.drawBitmap(mBitmap, 0, 0, null);
                canvas.drawBitmap(moveBitmap,0,0,null);
                canvas.drawText(PlayAudio.CurrentStrtime+" / "+PlayAudio.TotalStrtime, mXOffset, mYOffset/3, textPaint);
            }
        }
        // Requesting another draw from inside onDraw keeps the view redrawing continuously, one
        // pixel of scroll per frame.
        invalidate();
    }

    private void Draw_Wave(){
        float y;
        // Example: with mYOffset 150 and levels 0 then -30, the first segment ends at y 150 and
        // the second rises to y 120, since screen y grows downward; all 50 segments fit between x
        // mWidth-1 and mWidth.
        mLastX=mWidth-1;
        for (int i = 0; i < VoiceLevel.length; i++) {
            y = mYOffset + VoiceLevel[i];
            mCanvas.drawLine(mLastX, mLastY, mLastX + single_time, y, mPaint);
            mLastX += single_time;
            mLastY = y;
        }
    }

    /**
     * Returns a new bitmap with the first bitmap's size and config and the second drawn over it at
     * the origin; where the second is narrower, the first shows through on the right.
     */
    private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) {
        Bitmap bitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), firstBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(firstBitmap, 0, 0, null);
        canvas.drawBitmap(secondBitmap, 0, 0, null);
        return bitmap;
    }
}
