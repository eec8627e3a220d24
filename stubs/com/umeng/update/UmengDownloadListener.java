// Stand-in for the Umeng self-update SDK's UmengDownloadListener: progress of an update download
// (the stand-in never downloads).
package com.umeng.update;

public interface UmengDownloadListener {

	void OnDownloadStart();

	void OnDownloadUpdate(int progress);

	void OnDownloadEnd(int status, String downloadPath);
}
