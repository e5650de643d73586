/*
 * Senders pass a tag with each event and every live listener receives it whatever the tag, so
 * telling one task's events from another's falls to the listener.
 */
package com.dalrozo.vj.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Passes download events to the registered listeners, held weakly so closed pages drop out.
 */
public class DownloadEventHub {

	public interface DownloadEventListener {
		void onDownloadStarted(String tag);

		void onDownloadProgress(float progress, float max, String tag);

		void onDownloadFinished(String tag);
	}

	private static final Map<DownloadEventListener, Boolean> listeners = new WeakHashMap<DownloadEventListener, Boolean>();

	/** A listener already registered is ignored. */
	public static synchronized void register(DownloadEventListener listener) {
		if (listener != null && !listeners.containsKey(listener)) {
			listeners.put(listener, Boolean.TRUE);
		}
	}

	public static void started(String tag) {
		for (DownloadEventListener l : live()) {
			l.onDownloadStarted(tag);
		}
	}

	public static void progress(float progress, float max, String tag) {
		for (DownloadEventListener l : live()) {
			l.onDownloadProgress(progress, max, tag);
		}
	}

	public static void finished(String tag) {
		for (DownloadEventListener l : live()) {
			l.onDownloadFinished(tag);
		}
	}

	private static synchronized List<DownloadEventListener> live() {
		// Dispatch loops over a copy taken under the lock, so a callback may register a listener
		// without a ConcurrentModificationException, and callbacks run outside the lock on the
		// sender's thread, e.g. DownloadTask's worker.
		return new ArrayList<DownloadEventListener>(listeners.keySet());
	}
}
