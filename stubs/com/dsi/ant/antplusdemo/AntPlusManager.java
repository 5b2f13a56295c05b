// Stand-in for the ANT+ demo library (com.dsi.ant.antplusdemo): AntPlusManager, which drives the
// ANT radio channels (channel 0 is the heart rate monitor). Inert: there is no ANT radio here, so
// the channels stay closed, the radio reports itself unusable and no beats arrive.
package com.dsi.ant.antplusdemo;

import android.content.Context;

public class AntPlusManager {

	/** State of a channel. */
	public enum ChannelStates {
		CLOSED, TRACKING_STATUS, TRACKING_DATA, OFFLINE
	}

	/** What the manager tells its user. */
	public interface Callbacks {
		void errorCallback();

		void notifyAntStateChanged();

		void notifyChannelStateChanged(byte channel);

		void notifyChannelDataChanged(byte channel);
	}

	private static AntPlusManager instance;
	private Callbacks callbacks;
	private ChannelStates hrmState = ChannelStates.CLOSED;

	private AntPlusManager() {
	}

	/** The one manager, given the context, a saved state (may be null) and the callbacks. */
	public static synchronized AntPlusManager getSingelton(Context context, Object savedState, Callbacks callbacks) {
		if (instance == null) instance = new AntPlusManager();
		instance.callbacks = callbacks;
		return instance;
	}

	/** Starts delivering radio messages: without a radio, the user is told the state changed. */
	public void resumeMessageProcessing() {
		if (callbacks != null) callbacks.notifyAntStateChanged();
	}

	/** Closes every channel and lets the radio go. */
	public void shutDown() {
		hrmState = ChannelStates.CLOSED;
		callbacks = null;
	}

	/** True when the radio is enabled and usable: never without a radio. */
	public boolean checkAntState() {
		return false;
	}

	/** Last heart rate from the monitor's channel: none without a radio. */
	public int getBPM() {
		return 0;
	}

	public ChannelStates getHrmState() {
		return hrmState;
	}
}
