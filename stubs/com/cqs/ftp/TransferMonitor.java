/*
 * Stand-in for the commercial com.cqs.ftp library, which is not served: the monitor handed
 * to FTP.upload/download. The transfer runs on transferThread; performMonitoring() runs on
 * the thread that called upload/download and must return once getTransferState() is 3.
 */
package com.cqs.ftp;

import java.io.IOException;

public abstract class TransferMonitor {

	/** The transfer being watched; set by FTP before performMonitoring() is called. */
	protected volatile TransferThread transferThread;

	/**
	 * Called by FTP while the transfer runs; returns when the transfer has ended.
	 */
	public abstract void performMonitoring();

	/** The work a TransferThread does. */
	interface Transfer {
		void run(TransferThread t) throws IOException;
	}

	/**
	 * Thread moving the data of one transfer.
	 */
	public static class TransferThread extends Thread {
		/** State once the transfer has ended, successfully or not. */
		public static final int DONE = 3;

		private final Transfer transfer;
		private volatile int state = 0;
		private volatile long transferred = 0;
		private Exception error = null;

		TransferThread(Transfer transfer) {
			super("FTP transfer");
			this.transfer = transfer;
		}

		public void run() {
			state = 1;
			try {
				transfer.run(this);
			} catch (Exception exc) {
				error = exc;
			} finally {
				state = DONE;
			}
		}

		/** 0 not started, 1 running, 3 ended. */
		public int getTransferState() {
			return state;
		}

		/** Bytes moved so far by this transfer. */
		public long getTransferredSize() {
			return transferred;
		}

		void addTransferred(long count) {
			transferred += count;
		}

		Exception getError() {
			return error;
		}
	}
}
