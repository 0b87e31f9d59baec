package com.fh.crococryptmirror.datafile;

/**
 * Receives the progress of a mirror run.
 */
public interface StatusUpdate {
	public boolean wantsSummary();

	public void receiveLatestMessageSummary(String msg);

	public boolean wantsProgress();

	public void receiveLatestProgress(int percent);
}
