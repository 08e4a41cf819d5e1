package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Aussom Timer class extends Timer and is implemented to act as a simple timer.
 * 
 * Auto wired for AussomJavaObject.
 */
public class AussomTimer extends Timer {

	private AussomCallback onTimeOut = null;
	private long timeoutMills = 0;
	public volatile boolean running = false;
	public boolean isInterval = false;
	private AussomTimerTask ttask = null;

	public AussomTimer() {
		// The timer thread is a daemon, so a pending timer does not keep the JVM alive.
		super(true);
	}

	public AussomType newTimer(Environment e, ArrayList<AussomType> a) {
		timeoutMills = ((AussomInt) a.get(0)).getValue();
		onTimeOut = (AussomCallback) a.get(1);
		// A timer task can be scheduled only once, so start and startInterval on the same task
		// both fail after the first schedule, and so does a second start.
		ttask = new AussomTimerTask(onTimeOut, this);

		return new AussomNull();
	}
	
	/**
	 * Non tier1. Starts the timer.
	 */
	public void start() {
		// Throws IllegalStateException if newTimer was not called, since the task is then null.
		schedule(ttask, timeoutMills);
		isInterval = false;
		running = true;
	}

	/**
	 * Implements a tier1 start method for use in aussom.
	 * 
	 * @param e - Current environment object.
	 * @param a - Parameter expected. AussomNull.
	 * @return If an error occurs, AussomException object. Otherwise, class object instance.
	 */
	public AussomType start(Environment e, ArrayList<AussomType> a) {
		try {
			start();
		} catch (IllegalStateException ex) {
			return new AussomException("timer.start(): " + ex.getMessage());
		}

		return e.getClassInstance();
	}

	/**
	 * Non tier1. Starts an interval call to timeout.
	 * @throws java.lang.IllegalStateException
	 */
	public void startInterval() throws IllegalStateException {
		// Delay 0 runs the callback immediately, then every timeoutMills; a period of 0 or less is
		// rejected with IllegalArgumentException, which the wrapper below does not catch.
		scheduleAtFixedRate(ttask, 0, timeoutMills);
		
		isInterval = true;
		running = true;
	}

	/**
	 * Starts the timer as a repeating interval.
	 * @param e Environment object.
	 * @param a ArrayList of parameters.
	 * @return If an error occurs, AussomException object. Otherwise, class object instance.
	 */
	public AussomType startInterval(Environment e, ArrayList<AussomType> a) {
		try {
			startInterval();
		} catch (IllegalStateException ex) {
			return new AussomException("timer.startInterval(): " + ex.getMessage());
		}
		return e.getClassInstance();
	}

	/**
	 * Non tier1. Stops the timer by cancelling its task; a fresh task lets it start again.
	 */
	public void stop() {
		if (ttask != null) {
			ttask.cancel();
			ttask = new AussomTimerTask(onTimeOut, this);
		}
		
		running = false;
	}

	/**
	 * Implements a tier1 stop method for use in aussom.
	 * 
	 * @param e - Current environment object.
	 * @param a - Parameter expected. AussomNull.
	 * @return The class instance.
	 */
	public AussomType stop(Environment e, ArrayList<AussomType> a) {
		stop();

		return e.getClassInstance();
	}

	/**
	 * Restarts the timer.
	 */
	public void restart() throws Exception {
		if (ttask != null) {
			// A cancelled task cannot be rescheduled, so a new task is built with the same
			// callback and the current duration.
			ttask.cancel();
			running = false;
			ttask = new AussomTimerTask(onTimeOut, this);
			// An interval timer stays an interval, first run after the delay; else the task runs once.
			if (isInterval) {
				scheduleAtFixedRate(ttask, timeoutMills, timeoutMills);
			} else {
				schedule(ttask, timeoutMills);
			}
			// Drops the cancelled task from the queue so it does not accumulate across restarts.
			purge();
			running = true;
		}
	}

	/**
	 * Implements a tier1 restart method for use in aussom.
	 * 
	 * @param e - Current environment object.
	 * @param a - Parameter expected. AussomNull.
	 * @return If an error occurs, AussomException object. Otherwise, class object instance.
	 */
	public AussomType restart(Environment e, ArrayList<AussomType> a) {
		try {
			restart();
		} catch (Exception ex) {
			return new AussomException("timer.restart(): Unhandled exception. " + ex.getMessage());
		}
		return e.getClassInstance();
	}

	public long getDurMills() {
		return timeoutMills;
	}

	public boolean isRunning() {
		return running;
	}
	
	public AussomType getDuration(Environment e, ArrayList<AussomType> a) {
		return new AussomInt(timeoutMills);
	}

	public void setDurMills(long Mills) {
		timeoutMills = Mills;
	}
	
	public AussomType setDuration(Environment e, ArrayList<AussomType> a) {
		// Only affects later start, startInterval or restart calls; a task already scheduled keeps
		// its original delay.
		timeoutMills = ((AussomInt) a.get(0)).getValue();
		return e.getClassInstance();
	}

}
