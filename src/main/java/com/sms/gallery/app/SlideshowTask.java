/*
 * Runs on the Timer thread every period and passes the step to the UI thread as a SlideshowTick,
 * carrying mode and the shared tick counter.
 */
package com.sms.gallery.app;

import java.util.TimerTask;

class SlideshowTask extends TimerTask {
   final PhotoDetailsActivity activity;
   
   final int mode;
   
   final int[] tickCounter;
   SlideshowTask(final PhotoDetailsActivity activity, final int mode, final int[] tickCounter){
      this.activity = activity;
      
      this.mode = mode;
      
      this.tickCounter = tickCounter;
   }
   
  
	@Override
   public void run() {
      activity.runOnUiThread(new SlideshowTick(this));
   }
}
