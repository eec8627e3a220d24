// Stand-in for the Baidu Frontia SDK's FrontiaApplication: the application base class the app
// extends; there is no Frontia service to set up, so initFrontiaApplication does nothing.
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;

public class FrontiaApplication extends Application {

	public static void initFrontiaApplication(Context context) {
	}
}
