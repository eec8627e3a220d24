// Stand-in for the WeChat SDK's WXMediaMessage: a message to share on WeChat, holding one media
// object (such as a WXWebpageObject) with its title, description and thumbnail bytes.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
