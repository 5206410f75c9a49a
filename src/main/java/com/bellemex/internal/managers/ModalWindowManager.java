package com.bellemex.internal.managers;

/**
 * Counts the SDK's modal windows (browsers, full-screen videos, calendar dialogs) open in the
 * process. Each presenting is matched by one dismissal.
 */
public final class ModalWindowManager {

	/**
	 * Created eagerly, so getInstance needs no locking.
	 */
	private static final ModalWindowManager INSTANCE = new ModalWindowManager();

	/**
	 * Never below zero. Above zero means at least one modal window is open.
	 */
	private int openModalCount = 0;

	private ModalWindowManager() {
	}

	public static ModalWindowManager getInstance() {
		return INSTANCE;
	}

	public synchronized void onModalPresenting() {
		openModalCount++;
	}

	/**
	 * A dismissal without a matching presenting is ignored.
	 */
	public synchronized void onModalDismissed() {
		if (openModalCount > 0) {
			openModalCount--;
		}
	}
}
