// Stand-in for the iFlytek speech SDK: no speech engine on this device.
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
