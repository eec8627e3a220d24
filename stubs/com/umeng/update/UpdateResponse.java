// Stand-in for the Umeng self-update SDK's UpdateResponse: the details of a newer version, which
// the stand-in never reports.
package com.umeng.update;

public class UpdateResponse {
}
