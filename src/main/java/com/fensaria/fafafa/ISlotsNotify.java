/*
 * Callback through which GCMIntentService hands on the device's registration ID.
 */
package com.fensaria.fafafa;

public interface ISlotsNotify {
	void notifyGCMRegID(String regId);
}
