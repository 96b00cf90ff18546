// Stand-in for the WeChat SDK (login and share): WeChat is not installed on this device.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
}
