/*
 * Updater lifecycle callbacks: start, a request to ask the user, step, file and progress counters
 * as current/total pairs, and finish.
 */
package com.dorbevia.sollavo.interfaces;

public interface IUpdaterCommunicator {
	void onUpdaterFinish();
	void onUpdaterAskUser();
	void onUpdaterStart();
	void onUpdaterStep(int currentStep, int totalStep);
	void onUpdaterOnProgress(int progress, int total);
	void onUpdaterFile(int currentFile, int totalfile);
}
