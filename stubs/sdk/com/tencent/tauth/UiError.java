// Stand-in for the QQ login SDK: every QQ login is cancelled on this device.
package com.tencent.tauth;

public class UiError {
}
