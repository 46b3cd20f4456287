/*
 * An empty view group owned by AppService. It records the time of the latest touch and forwards
 * touches and key presses to AppService. When it loses window focus it broadcasts
 * ACTION_CLOSE_SYSTEM_DIALOGS. wasButtonPressed compares the stored touch time with now to tell
 * whether the user touched it recently.
 */
package com.calvilor.pledgepersonal.service;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

class HUDView extends ViewGroup 
{

  /**
   * Time of the latest touch in epoch milliseconds; 0 until the first touch.
   */
  long lastPressDown = 0;
  
  AppService appService = null;
  
  public long getLastButtonPressTime()
  {
	  return (lastPressDown);
  }
  
  public boolean wasButtonPressed(long withinTimeInMilli)
  {
	  long now = System.currentTimeMillis();
	  // Example: a touch 800 ms ago with a 1000 ms window returns true; before any touch the gap
	  // from 0 is huge, so it returns false.
	  if((now - lastPressDown) <= withinTimeInMilli)
	  {
		  return true;
	  }
	  return false;
  }
  
  private Paint mLoadPaint;

  public HUDView(AppService newAppService) 
  {
    super(newAppService);
    appService = newAppService;
    
    mLoadPaint = new Paint();
    mLoadPaint.setAntiAlias(true);
    mLoadPaint.setTextSize(10);
    mLoadPaint.setARGB(255, 255, 0, 0);
  }

  /**
   * Places no children.
   */
  @Override 
  protected void onLayout(boolean changed, int l, int t, int r, int b) 
  {
  }

  @Override 
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
  }


  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {

	  // Every touch action, not only a press, updates the time.
	  lastPressDown = System.currentTimeMillis();
	  
	  log("hudView. User Touched Screen "+ev.getAction());
	  
	  appService.userTouchedScreen();
	  	  
	  return super.onTouchEvent(ev);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
	  appService.userTouchedKey();
      return super.onKeyDown(keyCode, event);
  }
  
  
  
  // Closes system dialogs such as the notification bar
  // whenever this view loses focus.
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) 
  {
      super.onWindowFocusChanged(hasFocus);

      if(!hasFocus) 
      {
          Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
          appService.sendBroadcast(closeDialog);
      }
  }  
  
  private void log(String here)
  {
    Log.i("Associate Pledge", here);
  }
  
  
  
};
