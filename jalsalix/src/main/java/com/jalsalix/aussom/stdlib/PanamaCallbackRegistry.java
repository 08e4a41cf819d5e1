/*
 * Keeps native callbacks alive under string keys and releases each one when it is replaced,
 * removed or cleared. A registry can be created per owner, and a shared global registry is reached
 * through the static helpers. Release failures are swallowed, so cleanup carries on past a
 * callback that throws.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.ast.aussomException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PanamaCallbackRegistry {
	/**
	 * Insertion order is kept, so releaseAll releases callbacks oldest first.
	 */
	private final Map<String, PanamaNativeCallback> entries = new LinkedHashMap<String, PanamaNativeCallback>();

	public void retain(String key, PanamaNativeCallback callback) throws aussomException {
		if (key == null || key.isEmpty()) {
			throw new aussomException("CallbackRegistry: Key must not be empty.");
		}
		if (callback == null) {
			throw new aussomException("CallbackRegistry: Callback must not be null.");
		}

		// Release a callback displaced by a new one under the same key.
		PanamaNativeCallback prior = entries.put(key, callback);
		// Registering the same callback again under its own key keeps it live instead of releasing
		// it.
		if (prior != null && prior != callback) {
			tryRelease(prior);
		}
	}

	public boolean release(String key) {
		PanamaNativeCallback cb = entries.remove(key);
		if (cb == null) {
			return false;
		}
		tryRelease(cb);
		return true;
	}

	public PanamaNativeCallback get(String key) {
		return entries.get(key);
	}

	public boolean contains(String key) {
		return entries.containsKey(key);
	}

	public int size() {
		return entries.size();
	}

	public void releaseAll() {
		if (entries.isEmpty()) {
			return;
		}
		// Iterating over a snapshot keeps the loop unaffected by any change to entries made during
		// release. The map is cleared only after every callback has been attempted.
		for (PanamaNativeCallback cb : new LinkedHashMap<String, PanamaNativeCallback>(entries).values()) {
			tryRelease(cb);
		}
		entries.clear();
	}

	private static void tryRelease(PanamaNativeCallback cb) {
		try {
			// The release call gets no environment and an empty argument list. Any Throwable is
			// ignored, so one failing callback cannot stop the others from being released.
			cb.release(null, new ArrayList<>());
		} catch (Throwable ignored) {
		}
	}

	// --- Global registry singleton ---
	private static final PanamaCallbackRegistry GLOBAL_INSTANCE = new PanamaCallbackRegistry();

	public static PanamaCallbackRegistry global() {
		return GLOBAL_INSTANCE;
	}

	/**
	 * Returns true on success; invalid input surfaces as the exception thrown by retain.
	 */
	public static boolean retainGlobal(String key, PanamaNativeCallback callback) throws aussomException {
		GLOBAL_INSTANCE.retain(key, callback);
		return true;
	}

	public static boolean releaseGlobal(String key) {
		return GLOBAL_INSTANCE.release(key);
	}

	public static boolean containsGlobal(String key) {
		return GLOBAL_INSTANCE.contains(key);
	}

	public static int globalSize() {
		return GLOBAL_INSTANCE.size();
	}
}
