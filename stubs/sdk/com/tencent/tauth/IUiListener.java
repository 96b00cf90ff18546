// Stand-in for the QQ login SDK: every QQ login is cancelled on this device.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
