package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;

import java.util.TimerTask;

/**
 * Aussom Timer Task class extends TimerTask.
 * 
 * Auto wired for AussomJavaObject.
 */
public class AussomTimerTask extends TimerTask {

	private AussomTimer tmr = null;
	private AussomCallback onTimeOut = null;

	public AussomTimerTask(AussomCallback OnTimeOut, AussomTimer Tmr) {
		tmr = Tmr;
		onTimeOut = OnTimeOut;
	}

	/**
	 * On run it will get the timeout callback object and call it.
	 */
	@Override
	public void run() {
		if (onTimeOut != null) {
			onTimeOut.getObj();
			// A cloned environment bound to the callback's current object is used on every run so
			// the timer thread does not share call state with the script thread.
			Environment env = onTimeOut.getEnv().clone(onTimeOut.getEnv().getCurObj());
			onTimeOut.call(env, new AussomList());

			// One-shot runs mark the timer as stopped after the callback returns; interval runs
			// stay marked as running.
			if (tmr.isInterval == false)
				tmr.running = false;
		}
	}

}
