/*
 * Draws a live level graph that scrolls one pixel to the left per frame, built in an offscreen
 * bitmap and shown with grid labels, a threshold line and either the recording time or the current
 * dB text. While a countdown is pending it shows only the countdown text on grey. It reads its
 * mode and texts from the static fields of ForegroundService, SleepMain and AudioSettings, and
 * redraws its background once whenever Voice_Redrawer is set. onSizeChanged() must run before
 * drawing, as it creates the bitmaps and the grid paint.
 */
package com.my.leo.somniloquy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyViewDB extends View {
    /**
     * Horizontal step in pixels between samples; with two samples the new segment spans the last
     * pixel column.
     */
    static final float single_time=0.5f;
    static final int overlaytime = 1;
    static final int ARRAY_SIZE = 2;
    /**
     * Levels in dB, mapped so that 0 is the bottom and 96 the top of the view.
     */
    static float[] DBLevel=new float[ARRAY_SIZE];
    /**
     * One-shot request for onDraw() to repaint the background and grid; set by RTC_Task and
     * onSizeChanged().
     */
    static boolean Voice_Redrawer=false;
    /**
     * Draws into mBitmap, the offscreen graph.
     */
    private Canvas mCanvas;
    private Paint mPaint,textPaint,textPaint1,linePaint,linePaint2;
    private Paint mTempPaint,clearPaint;
    private float mLastX,mLastY,mHeight,dbY;
    private int mWidth;
    private float mYOffset,mXOffset;
    /**
     * BuffBitmap holds the last composed frame, and moveBitmap is a frame without its first
     * column, which appears shifted one pixel left when drawn at x 0.
     */
    private Bitmap mBitmap,moveBitmap,BuffBitmap;
    /**
     * dB labels drawn beside the three grid lines.
     */
    private String t1address,t2address,t3address;
    final private int backcolor = 0xff000000;

    public MyViewDB(Context context) {
        super(context);
        mCanvas = new Canvas();
        init( context);
    }

    public MyViewDB(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCanvas = new Canvas();
        // The layout editor skips init(), so the paints stay unset there.
        if (isInEditMode()) {
            return;
        }
        init( context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        BuffBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);

        DBLevel=new float[ARRAY_SIZE];
        // Grid lines sit at a quarter, half and three-quarters of the height.
        mYOffset=h*.5f;
        mXOffset=w*.5f;
        mWidth = w;
        mHeight = h;
        mLastX = w;
        mLastY = mYOffset;

        if (w < 320) {
            textPaint.setTextSize(23);} else {
            textPaint.setTextSize(30);
        }

        // Level axis spans 0..96 dB over the view height
        dbY=mHeight-AudioSettings.dblevel*mHeight/96.0f;

        float indx=0,temp=0;
        // Finds the smallest dB whose height reaches the grid line. For h=480, each dB is 5 px, so
        // the middle line gives 48, the upper 72 and the lower 24.
        for(int i=1;i<=96;i++) {
            temp=mHeight-i*mHeight/96.0f;
            if(temp<=mYOffset) {
                indx=i;
                break;
            }
        }
        t1address=" "+(int)indx;

        for(int i=1;i<=96;i++) {
            temp=mHeight-i*mHeight/96.0f;

            if(temp<=mYOffset/(2*1.0f)) {
                indx=i;
                break;
            }
        }
        t2address=" "+(int)indx;
        for(int i=1;i<=96;i++) {
            temp=mHeight-i*mHeight/96.0f;

            if(temp<=mYOffset+mYOffset/(2*1.0f)) {
                indx=i;
                break;
            }
        }
        t3address=" "+(int)indx;
        mTempPaint= new Paint();
        mTempPaint.setColor(0xffffffff);
        mTempPaint.setStrokeWidth(2.0f);
        float dmY=mYOffset;
        mCanvas.drawLine(0, dmY, mWidth, dmY, mTempPaint);
        mCanvas.drawLine(0, dmY/2, mWidth, dmY/2, mTempPaint);
        mCanvas.drawLine(0, dmY/2+dmY, mWidth, dmY/2+dmY, mTempPaint);
        // Composes the first frame, so the scroll in onDraw() has a BuffBitmap to shift.
        moveBitmap=Bitmap.createBitmap(mBitmap,1,0, mBitmap.getWidth()-1, mBitmap.getHeight());
        BuffBitmap=mergeBitmap(mBitmap, moveBitmap);
        Voice_Redrawer=true;
        super.onSizeChanged(w, h, oldw, oldh);
    }
    public void Redrawer_Meter(){
        invalidate();
    }
    private void init(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xff00FFFF);
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint1.setColor(0xffffffff);
        textPaint1.setTextSize(20);
        textPaint1.setTextAlign(Paint.Align.LEFT);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xffffff00);
        linePaint.setStrokeWidth(5);

        linePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint2.setColor(0xffff00ff);
        linePaint2.setStrokeWidth(5);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xff00ff00);
        mPaint.setStrokeWidth(3);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(backcolor);
        clearPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try{
            if(Voice_Redrawer){
                Voice_Redrawer=false;
                if(ForegroundService.isRecording){
                    // Recording uses an orange background and idle uses black; clearPaint follows
                    // it so the cleared new column matches. The pending case paints the screen
                    // canvas, not mBitmap.
                    textPaint.setColor(0xffff0000); mCanvas.drawColor(0xffffa500);
                    clearPaint.setColor(0xffffa500);
                }else if(ForegroundService.isRecordPend){
                    textPaint.setColor(0xff00FFFF); canvas.drawColor(0xff444444);
                }else {
                    clearPaint.setColor(backcolor);
                    textPaint.setColor(0xff00FFFF); mCanvas.drawColor(backcolor);
                }
                float dmY=mYOffset;
                mCanvas.drawLine(0, dmY, mWidth, dmY, mTempPaint);
                mCanvas.drawLine(0, dmY/2, mWidth, dmY/2, mTempPaint);
                mCanvas.drawLine(0, dmY/2+dmY, mWidth, dmY/2+dmY, mTempPaint);
                moveBitmap=Bitmap.createBitmap(mBitmap,1,0, mBitmap.getWidth()-1, mBitmap.getHeight());
                BuffBitmap=mergeBitmap(mBitmap, moveBitmap);
            }
            // While pending, only the countdown text is shown, centred.
            if(ForegroundService.isRecordPend){
                canvas.drawColor(0xff444444);
                canvas.drawText(ForegroundService.down_CountStr, mXOffset, mYOffset,textPaint);
            }else if(mBitmap!=null) {
                if(ForegroundService.isShowDB||ForegroundService.isRecording){
                    dbY=mHeight-AudioSettings.dblevel*mHeight/96.0f;
                    // Shifts the last frame left, clears the right column of mBitmap, redraws the
                    // grid and adds the new segment there; since moveBitmap is one pixel narrower,
                    // that column shows through when both are drawn.
                    moveBitmap=Bitmap.createBitmap(BuffBitmap,1,0, BuffBitmap.getWidth()-1, BuffBitmap.getHeight());
                    mCanvas.drawRect(mBitmap.getWidth()-1, 0, mBitmap.getWidth(),mBitmap.getHeight(), clearPaint);

                    float dmY=mYOffset;
                    mCanvas.drawLine(0, dmY, mWidth, dmY, mTempPaint);
                    mCanvas.drawLine(0, dmY/2, mWidth, dmY/2, mTempPaint);
                    mCanvas.drawLine(0, dmY/2+dmY, mWidth, dmY/2+dmY, mTempPaint);

                    Draw_Wave();
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    canvas.drawBitmap(moveBitmap, 0, 0, null);
                    // Drawn on the screen canvas only, so the threshold line does not scroll.
                    canvas.drawLine(0, dbY, mWidth, dbY, linePaint);
                    if(ForegroundService.isRecording)canvas.drawText(ForegroundService.time_str, mXOffset, dmY/3,textPaint);
                    else   canvas.drawText(SleepMain.dB_Str, mXOffset, dmY/3,textPaint);
                    canvas.drawText(t1address, 10, dmY-5,textPaint1);
                    canvas.drawText(t2address, 10, dmY/2-5,textPaint1);
                    canvas.drawText(t3address, 10, dmY/2+dmY-5,textPaint1);
                    // Saved as the base for the next frame's shift.
                    BuffBitmap=mergeBitmap(mBitmap, moveBitmap);
                }else {
                    // With nothing to show, the last image stays frozen.
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                    canvas.drawBitmap(moveBitmap, 0, 0, null);
                }
            }
        } catch (Exception ignored) {

        }
        // Schedules the next frame right away, so the graph scrolls once per frame, not once per
        // sample.
        invalidate();

    }
    private void Draw_Wave(){
        // With mWidth=320, x starts at 319, then the samples land at 319.5 and 320, joining onto
        // the last point kept in mLastY.
        float dmX=mWidth-ARRAY_SIZE*single_time;
        mLastX =mWidth -1;
        try{
            for (int i =0;i<DBLevel.length;++i) {
                float dmY=mHeight-DBLevel[i]*mHeight/96.0f;

                dmX+=single_time;
                // Magenta while smoothRec_Cnt is positive, green otherwise.
                if(SleepMain.smoothRec_Cnt>0){
                    mCanvas.drawLine(mLastX, mLastY, dmX, dmY, linePaint2);
                } else {
                    mCanvas.drawLine(mLastX, mLastY, dmX, dmY, mPaint);
                }
                mLastX = dmX;
                mLastY = dmY;
            }
        } catch (Exception ignored) {}
    }
    /**
     * Draws the second bitmap over the first in a new bitmap of the first's size and config; any
     * part the second does not cover keeps the first's pixels.
     */
    private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) {
        Bitmap bitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), firstBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(firstBitmap, 0, 0, null);
        canvas.drawBitmap(secondBitmap, 0, 0, null);
        return bitmap;
    }
}
