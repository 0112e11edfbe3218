// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not on Maven Central): WXWebpageObject, a shared web page.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
