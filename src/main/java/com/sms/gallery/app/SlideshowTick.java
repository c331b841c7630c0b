/*
 * Performs one slideshow step on the UI thread. It waits until the interval since the activity's
 * lastSlideTime has passed, then advances the pager one page, counts the slide and records the
 * time. When the advance lands on item 0, the list has wrapped, so it cancels the timer, clears
 * the running flags and slides the bar back in.
 */
package com.sms.gallery.app;

import com.sms.gallery.app.utils.AppLog;

import java.util.Calendar;

class SlideshowTick implements Runnable {
	
	final SlideshowTask task;
	
	
	SlideshowTick(final SlideshowTask task){
		this.task = task;
				
	}
	
	
	@Override
	public void run()
	{

	long intervalTimeMs;
	// Mode 1, or any tick after the first slide, uses the full interval; otherwise the first slide gets half of it
	if(task.mode == 1 || task.tickCounter[0] > 0)
	intervalTimeMs = task.activity.slideshowInterval;
	else
	intervalTimeMs = task.activity.slideshowInterval / 2;

	AppLog.logDebug("PhotoDetailsActivity", "current_img_interval_time..."+intervalTimeMs);

	Calendar c = (Calendar) Calendar.getInstance().clone();
	c.add(Calendar.SECOND, (int) (intervalTimeMs/1000));
	AppLog.logDebug("PhotoDetailsActivity", "slide_time_after..."+c.getTimeInMillis());
	// Ticks arrive about once a second, so a slide changes on the first tick at or past the
	// deadline. With a 4000 ms interval and the last slide at time t, the first tick at or after t
	// + 4000 advances.
	if(Calendar.getInstance().getTimeInMillis()>=task.activity.lastSlideTime+intervalTimeMs){
		AppLog.logDebug("PhotoDetailsActivity", "set_next_position...");

		task.activity.viewPager.setCurrentItem(task.activity.viewPager.getCurrentItem()+1, true);

		AppLog.logDebug("PhotoDetailsActivity", "next_slide__current__time.."+Calendar.getInstance().getTimeInMillis());
		task.tickCounter[0]++;
		task.activity.lastSlideTime = Calendar.getInstance().getTimeInMillis();
		int pos;
		if((task.activity.viewPager.getCurrentItem() % task.activity.imageList.size())!=0){
			pos = ((task.activity.viewPager.getCurrentItem() % task.activity.imageList.size()) - 1);
		}else{
			pos = ((task.activity.viewPager.getCurrentItem() % task.activity.imageList.size()) + (task.activity.imageList.size() - 1));
		}
		// Stop the slide-show once it has wrapped around to the first image.
		if (pos == 0) {
			AppLog.logDebug("stop_slideshow..", "position 0");
			task.activity.slideshowTimer.cancel();
			task.activity.slideshowTimer = null;
			task.activity.slideshowStopped = true;
			task.activity.slideButtonClicked = false;
			task.activity.toggleBottomBar(R.anim.slide_from_up, R.anim.slide_from_down, true);
		}
	}

}
}
