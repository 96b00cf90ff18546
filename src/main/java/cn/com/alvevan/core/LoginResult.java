/*
 * Possible outcomes of a login attempt, listed as enum constants.
 */
package cn.com.alvevan.core;

public enum LoginResult {

	SUCCEED, FAIL, FAIL_USER_PASSWORD_ERROR, ALREADY, OFFLINE,NEEDLOGINWINDOW;

}
