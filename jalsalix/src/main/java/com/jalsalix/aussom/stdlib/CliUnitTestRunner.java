package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.SecurityManagerInt;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.UnitTest;
import com.aussom.stdlib.UnitTestClass;
import com.aussom.stdlib.UnitTestResult;
import com.aussom.stdlib.UnitTestRunner;
import com.aussom.stdlib.console;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.aussom.types.Members;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one test class at a time with console reporting. Each test can optionally be capped by a
 * per-test timeout.
 */
public class CliUnitTestRunner extends UnitTestRunner {

	public CliUnitTestRunner(SecurityManagerInt securityManager, String name, String description) throws Exception {
		super(securityManager, name, description);
	}
	
	@Override
	public UnitTestResult runClass(UnitTestClass testClass) throws aussomException {
		UnitTestResult result = new UnitTestResult();
		// Each class gets a new main call stack, which is installed in the test environment below.
		newMainCallstack();

		Environment tenv = new Environment(this);
		Members locals = new Members();
		tenv.setEnvironment(null, locals, getMainCallStack());

		astClass cls = getClassByName(testClass.getClassName());
		AussomType tci = cls.instantiate(tenv, false, new AussomList());
		// If the constructor produced an exception, it is printed and an empty result is returned.
		// No tests are counted as run.
		if (tci.isEx()) {
			AussomException ex = (AussomException)tci;
			console.get().err(ex.toString());
			return result;
		}

		AussomObject classInstance = (AussomObject)tci;
		tenv.setClassInstance(classInstance);
		tenv.setCurObj(classInstance);

		// The before function runs once per class, not once per test. An empty name means there is
		// none.
		if (!testClass.getBeforeFunctionName().equals(""))
			runFunction(testClass, tenv, cls, testClass.getBeforeFunctionName());

		for (UnitTest test : testClass.getTests()) {
			// Skipped tests also count toward total, so total = passed + failed + skipped.
			result.total++;
			String testLogStr = test.getTestDisplayString();

			if (test.getSkip()) {
				result.skipped++;
				console.get().info(testLogStr + "SKIPPED");
				continue;
			}

			if (!shouldRun(test)) {
				result.skipped++;
				console.get().info(testLogStr + "SKIPPED (filtered by tag)");
				continue;
			}

			long timeoutMs = test.getTimeoutMs();
			// A positive timeout runs the test on a worker thread. Zero or a negative value runs
			// it inline.
			TestOutcome outcome = (timeoutMs > 0)
					? runWithTimeout(testClass, tenv, cls, test, timeoutMs)
					: runDirect(testClass, tenv, cls, test);

			switch (outcome.status) {
				case PASSED:
					result.passed++;
					console.get().info(testLogStr + "PASSED");
					break;
				case FAILED:
					result.failed++;
					if (outcome.message != null && !outcome.message.equals("")) {
						console.get().info(testLogStr + "FAILED\n" + outcome.message);
					} else {
						console.get().info(testLogStr + "FAILED");
					}
					break;
				// A timeout counts as a failure in the totals.
				case TIMEOUT:
					result.failed++;
					console.get().info(testLogStr + "FAILED\nTIMEOUT exceeded " + timeoutMs + " ms");
					break;
			}
		}

		if (!testClass.getAfterFunctionName().equals(""))
			runFunction(testClass, tenv, cls, testClass.getAfterFunctionName());

		return result;
	}

	/**
	 * Run a test inline on the calling thread. Exceptions raised by the
	 * function body are caught and converted into a FAILED outcome whose
	 * message carries the exception text.
	 */
	private TestOutcome runDirect(UnitTestClass testClass, Environment tenv,
								  astClass cls, UnitTest test) {
		try {
			int tret = runFunction(testClass, tenv, cls, test.getFunctionName());
			return (tret == 0) ? TestOutcome.passed() : TestOutcome.failed("");
		} catch (aussomException e) {
			return TestOutcome.failed(e.getMessage());
		}
	}

	/**
	 * Run a test in a daemon worker thread and cap it with a watchdog. If the
	 * worker has not finished within timeoutMs milliseconds we interrupt it
	 * and mark this test a failure. The JVM will exit cleanly at end of main
	 * even if a worker is stuck because the thread is daemon.
	 */
	private TestOutcome runWithTimeout(UnitTestClass testClass, Environment tenv,
									   astClass cls, UnitTest test, long timeoutMs) {
		// A one-slot array lets the lambda hand back its result. holder is read only after join
		// returns with the worker finished, which makes the write visible.
		final TestOutcome[] holder = new TestOutcome[] { null };
		Thread worker = new Thread(() -> {
			holder[0] = runDirect(testClass, tenv, cls, test);
		}, "aussom-test-" + test.getFunctionName());
		worker.setDaemon(true);

		// The timer thread is a daemon so an idle watchdog never keeps the JVM running.
		Timer watchdog = new Timer("aussom-test-watchdog-" + test.getFunctionName(), true);
		TimerTask interruptTask = new TimerTask() {
			@Override
			public void run() {
				if (worker.isAlive()) {
					worker.interrupt();
				}
			}
		};

		worker.start();
		// The watchdog and join share the same timeout. The isAlive check below decides the
		// outcome either way.
		watchdog.schedule(interruptTask, timeoutMs);
		try {
			worker.join(timeoutMs);
		} catch (InterruptedException ie) {
			// Restores the interrupt flag so the caller can still see that it was interrupted.
			Thread.currentThread().interrupt();
			watchdog.cancel();
			return TestOutcome.failed("Interrupted while waiting for test thread.");
		}

		if (worker.isAlive()) {
			// Timed out - signal the worker and move on. The worker thread
			// may still be holding locks or looping; we cannot forcibly
			// kill it, but it will not block JVM exit because it is daemon.
			worker.interrupt();
			watchdog.cancel();
			console.get().warn("Test '" + test.getFunctionName() + "' exceeded timeout of " + timeoutMs + " ms; worker thread leaked.");
			return TestOutcome.timeout();
		}

		watchdog.cancel();
		// holder stays null if the worker died from an exception other than aussomException, which
		// runDirect does not catch.
		return (holder[0] != null) ? holder[0]
				: TestOutcome.failed("Test thread terminated without producing a result.");
	}

	/**
	 * Result of one test run. Only FAILED may carry a message; PASSED and TIMEOUT always have
	 * null.
	 */
	private static class TestOutcome {
		enum Status { PASSED, FAILED, TIMEOUT };
		final Status status;
		final String message;

		private TestOutcome(Status status, String message) {
			this.status = status;
			this.message = message;
		}

		static TestOutcome passed() { return new TestOutcome(Status.PASSED, null); }
		static TestOutcome failed(String message) { return new TestOutcome(Status.FAILED, message); }
		static TestOutcome timeout() { return new TestOutcome(Status.TIMEOUT, null); }
	}
}
