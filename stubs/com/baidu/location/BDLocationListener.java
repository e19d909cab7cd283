// Stand-in for the location SDK (com.baidu.location): the listener of fixes. See LocationClient.
package com.baidu.location;

public interface BDLocationListener {

	/** Called on the main thread with each fix. */
	void onReceiveLocation(BDLocation location);
}
