/*
 * Callback interface with two no-argument hooks, one for each login kind.
 */
package cn.com.alvevan.core;

public interface ISNSManagerCallBack {
	abstract void loginWXCallBack();
	abstract void loginQQCallBack();

}
