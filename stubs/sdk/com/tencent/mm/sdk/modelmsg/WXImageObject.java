// Stand-in for the WeChat SDK (login and share): WeChat is not installed on this device.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;
	private String imagePath;

	public void setImagePath(String path) {
		this.imagePath = path;
	}
}
