package cn.com.smartbi.plugin;

import cn.com.alvevan.core.LogUtility;
import cn.com.alvevan.plugin.AbstractSmartbiPlugin;

/**
 * The plug-in that Config creates: the default hooks, with logging to file switched on.
 */
public class SmartbiPlugin extends AbstractSmartbiPlugin {

	/**
	 * Turns logging to file on; every other hook keeps its default.
	 */
	@Override
	public void startLogToFile() {
		LogUtility.startLogToFile();
	}
}
