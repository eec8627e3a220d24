/*
 * Gathers static helpers for the app: file copying, Chinese-locale string ordering, dp and pixel
 * conversion, regex checks on user input, location distance and report throttling, list and grid
 * sizing, sign-out, and prompt dialogs and toasts. The methods are mostly independent and keep no
 * state of their own beyond the shared Collator and the log tag. Display helpers read the static
 * JApplication.mContext, and sign-out and report checks go through SettingUtils.getInstance().
 * checkReportStatus feeds fromLocation into calDistanceBetweenInMeters, so it inherits that
 * method's -1 result for non-positive coordinates. promptVip is the public way into the two
 * private VIP dialogs, choosing one by gender.
 */
package com.brilarix.jahl.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.ui.MyInfoActivity;
import com.brilarix.jahl.ui.MySpecialActivity;
import com.brilarix.jahl.ui.VerificationActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具类
 */
public class Utils {

    /**
     * Copies in 1444-byte chunks and prints the running byte total after each read; if the source
     * does not exist nothing is created, and any exception is printed and swallowed, so callers
     * get no signal of failure.
     */
    public static void copyFile(String oldPath, String newPath) {
        int byteSum = 0;
        int byteRead = 0;
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                inStream = new FileInputStream(oldPath); //读入原文件
                fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteRead = inStream.read(buffer)) != -1) {
                    byteSum += byteRead; //字节数 文件大小
                    System.out.println(byteSum);
                    fs.write(buffer, 0, byteRead);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failing close on the output still lets
            // the input be closed.
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One Collator for the Chinese locale, built once and reused by every hanZiCompare call.
     */
    private static Collator cmp = Collator.getInstance(Locale.CHINA);

    /**
     * Returns a negative, zero or positive value like Comparator.compare, ordering by the
     * Chinese-locale collation rules rather than by raw char values.
     */
    public static int hanZiCompare(String string1, String string2) {
        return cmp.compare(string1, string2);
    }

    /**
     * applyDimension returns a float that the cast truncates, so 3dp at density 1.5 gives 4.5 and
     * then 4, while dipToPixels rounds the same input to 5.
     */
    public static int dpToPx(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.getDisplayMetrics());
    }

    /**
     * Accepts text that, after trimming and dropping one leading "+86", is exactly 11 digits
     * starting with 1; null or empty gives false.
     */
    public static boolean isMobilePhoneNumber(String cellphone) {
        if (!TextUtils.isEmpty(cellphone)) {
            cellphone = cellphone.trim();
            if (cellphone.startsWith("+86")) {
                cellphone = cellphone.substring(3);
            }
            Pattern p = Pattern.compile("1\\d{10}");
            Matcher m = p.matcher(cellphone);
            return m.matches();
        }
        return false;
    }

    /**
     * The star quantifier lets the empty string match, so "" returns true; "12a" returns false.
     */
    public boolean isNumeric(String s) {
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(s);
        return m.matches();
    }

    public static boolean isEmail(String string) {
        String regEx1 = "^([a-zA-Z0-9]*[-_]?[a-zA-Z0-9]+)*@([a-zA-Z0-9]*[-_]?[a-zA-Z0-9]+)+[\\.][A-Za-z]{2,3}([\\.][A-Za-z]{2})?$";
        Pattern p;
        Matcher m;
        p = Pattern.compile(regEx1);
        m = p.matcher(string);
        return m.matches();
    }

    public static float round(double v, int scale) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 is really slightly below
        // 2.675 and rounds half-up at scale 2 to 2.67, before being narrowed to float.
        BigDecimal b = new BigDecimal(v);
        return b.setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();

    }

    /**
     * 获取META数据
     */
    public static String getMetaValue(Context context, String key) {
        // Stays null when context or key is null, the package is not found, there is no meta-data
        // bundle, or the key is missing; Bundle.getString also gives null if the value is not a
        // String.
        String resultData = null;
        if (context != null && key != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo applicationInfo = packageManager
                            .getApplicationInfo(context.getPackageName(),
                                    PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        if (applicationInfo.metaData != null) {
                            resultData = applicationInfo.metaData.getString(key);
                        }
                    }
                }
            } catch (NameNotFoundException e) {

            }
        }
        return resultData;
    }

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Only a process whose name equals the package name counts, so a separate process named with a
     * ":suffix" is never seen as foreground here.
     */
    public static boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the
        // device
        boolean isActive = false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is treated as not in the foreground.
        if (appProcesses == null) {
            return isActive;
        }

        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isActive = true;
                break;
            }
        }
        return isActive;
    }

    public static GeoPoint fromLocation(BDLocation location) {
        // Degrees are scaled by a million and truncated toward zero to fit the integer E6 fields,
        // dropping anything below a millionth of a degree.
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }

    public static int dipToPixels(Context context, int dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to the nearest pixel, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        int pixelsValue = (int) (dipValue * scale + 0.5f);

        return pixelsValue;

    }

    public static  int pixelsToDip(Context context, int pixelsValue){
        float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dipToPixels with the same rounding: 5px at density 1.5 gives 3.33 + 0.5,
        // truncated to 3.
        int dipValue = (int) (pixelsValue / scale + 0.5f);
        return dipValue;
    }

    public static GridView createGridView(Context context) {
        GridView mGridView;
        mGridView = new GridView(context);
        // These LinearLayout params take effect only when the grid is added to a LinearLayout
        // parent.
        LinearLayout.LayoutParams mGridViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mGridView.setLayoutParams(mGridViewParams);
        mGridView.setGravity(Gravity.CENTER);
        mGridView.setSelector(R.drawable.list_grid_selector_xml);
        // STRETCH_SPACING spreads leftover width into the gaps between columns instead of widening
        // the columns.
        mGridView.setStretchMode(GridView.STRETCH_SPACING);
        return mGridView;
    }

    public static int getDisplayWidth() {
        // Depends on JApplication.mContext being set before the call; the values follow the
        // current orientation.
        DisplayMetrics dm = JApplication.mContext.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getDisplayHeight() {
        DisplayMetrics dm = JApplication.mContext.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * @param fromPoint 起始点
     * @param destPoint 目标点
     * @return int 单位m
     */
    public static int calDistanceBetweenInMeters(GeoPoint fromPoint, GeoPoint destPoint) {
        double startLatitude = fromPoint.getLatitudeE6() / 1E6;
        double startLongitude = fromPoint.getLongitudeE6() / 1E6;
        double endLatitude = destPoint.getLatitudeE6() / 1E6;
        double endLongitude = destPoint.getLongitudeE6() / 1E6;
        Log.d(TAG, "startLatitude:" + startLatitude + ",startLongitude:" + startLongitude
                + ",endLatitude:" + endLatitude + ",endLongitude:" + endLongitude);
        int length = -1;
        // Any coordinate at or below zero skips the calculation and leaves -1, so points in the
        // southern or western hemisphere, or unset points, yield -1 rather than a distance.
        if (startLatitude > 0 && startLongitude > 0 && endLatitude > 0 && endLongitude > 0) {
            float[] results = new float[1];
            Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
            // Location.distanceBetween writes the distance in meters into results[0]; the cast
            // truncates the fraction.
            length = (int) results[0];
        }
        return length;
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows; the list must already have layout params,
        // since params is written without a null check.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    public static List<String> JianAiKeywords() {
        // A fresh mutable list is built on every call, so callers may change it without affecting
        // others.
        List<String> keywd = new ArrayList<String>();
        keywd.add("将爱");
        keywd.add("红娘");
        keywd.add("管理员");
        return keywd;
    }

    public static String getDistanceRange(int distance) {
        String range;
        // Exactly 1000 falls to the else branch: 1000/100 is 10, giving "1km"; 1500 gives 1 + 1 =
        // "2km"; 850 gives 8, so "900米"; 900 gives 9, so "1km".
        if (distance > 1000) {
            int range_value = distance / 1000;
            range = (range_value + 1) + "km";
        } else {
            int range_value = distance / 100;
            if (range_value < 9) {
                range = (range_value + 1) + "00米";
            } else {
                range = "1km";
            }
        }
        return range;
    }

    public static void signOff(final Context context) {
        // 关闭当前的channel_id
        SettingUtils.getInstance().savePushChannelId(0);
        SettingUtils.getInstance().savePushUserId("");
        SettingUtils.getInstance().savePushAppId("");
        // Push identifiers are cleared before the push service is stopped, so no stale channel is
        // reused by a later sign-in.
        PushManager.stopWork(context.getApplicationContext());

        JApi.sharedAPI().signOff(context);
        // The current id must be saved as the last user before it is zeroed, otherwise the last
        // user would be recorded as 0.
        SettingUtils.getInstance().saveLastUserId(SettingUtils.getInstance().getMyUserId());
        SettingUtils.getInstance().saveMyUserId(0);
        Intent exit = new Intent();
        exit.setAction("com.brilarix.exit");
        // Receivers listening for the "com.brilarix.exit" action react to the sign-out.
        context.sendBroadcast(exit);
    }

    /**
     * Same steps as signOff except it makes no JApi signOff call.
     */
    public static void autoSignOff(Context context) {
        // 关闭当前的channel_id
        SettingUtils.getInstance().savePushChannelId(0);
        SettingUtils.getInstance().savePushUserId("");
        SettingUtils.getInstance().savePushAppId("");
        PushManager.stopWork(context.getApplicationContext());
        SettingUtils.getInstance().saveLastUserId(SettingUtils.getInstance().getMyUserId());
        SettingUtils.getInstance().saveMyUserId(0);
        Intent exit = new Intent();
        exit.setAction("com.brilarix.exit");
        context.sendBroadcast(exit);
    }

    public static boolean checkReportStatus(Context context, BDLocation location) {
        Log.d(TAG, "checkReportStatus");
        boolean should_report = true;
        BDLocation myLocation = SettingUtils.getInstance().getLastReportLocation();
        long last_report_time = SettingUtils.getInstance().getLastLocationReportTime();
        long now = Calendar.getInstance().getTimeInMillis();
        if (myLocation == null) {
            Log.d(TAG, "Report first time.");
        } else if (calDistanceBetweenInMeters(Utils.fromLocation(myLocation), Utils.fromLocation(location)) < 200) {
            Log.d(TAG, "don't report location within 200meter.");
            should_report = false;
        } else if ((now - last_report_time) < 60 * 60 * 1000) {
            Log.d(TAG, "don't report location within 1min.");
            should_report = false;
        }
        return should_report;
    }

    public static boolean valid(String nickname) {
        boolean result;
        if (nickname == null) {
            result = false;
        } else {
            // The two lookaheads forbid a leading or trailing underscore; the body allows 2 to 8
            // letters, digits, underscores or CJK characters U+4E00–U+9FA5, so "a_b" passes while
            // "_ab" and "a" fail.
            Pattern p = Pattern.compile("^(?!_)(?!.*?_$)[a-zA-Z0-9_\u4e00-\u9fa5]{2,8}$");
            Matcher m = p.matcher(nickname);
            result = m.matches();
        }
        return result;
    }

    public static void CustomToast(final Context context, String s) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflated with no parent because the Toast itself hosts the view.
        View v = mInflater.inflate(R.layout.brilarix_toast, null);
        TextView tv = (TextView) v.findViewById(R.id.toast_text);
        tv.setText(s);
        Toast mToast = new Toast(context);
        mToast.setGravity(Gravity.BOTTOM, 0, 0);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setView(v);
        mToast.show();
    }

    /**
     * Needs a context that can host a dialog window, such as an Activity; a null promptText falls
     * back to the built-in message.
     */
    private static void promptMobileVerifyForFemale(final Context context, final String promptText) {
        AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(context);
        dlgbuilder.setTitle("提示");
        dlgbuilder.setIcon(R.drawable.icon_small);
        if (promptText != null) {
            dlgbuilder.setMessage(promptText);
        } else {
            dlgbuilder.setMessage("验证手机开通VIP会员");
        }
        dlgbuilder.setPositiveButton("验证手机", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(context, VerificationActivity.class);
                // The "mobileVerify" extra set to true is read by VerificationActivity.
                intent.putExtra("mobileVerify", true);
                context.startActivity(intent);
            }
        });
        // A null listener means the negative button only dismisses the dialog.
        dlgbuilder.setNegativeButton("知道了", null);
        final Dialog mDialog = dlgbuilder.create();
        mDialog.show();
    }

    public static void promptVip(Context context, int gender, String msg) {
        // Gender 0 gets the phone-verification dialog; every other value, including unexpected
        // ones, gets the payment dialog.
        if (gender == 0) {
            promptMobileVerifyForFemale(context, msg);
        } else {
            promptPayVip(context, msg);
        }
    }

    public static void promptVip(Context context, int gender) {
        if (gender == 0) {
            // Passing null makes each dialog use its own default message.
            promptMobileVerifyForFemale(context, null);
        } else {
            promptPayVip(context, null);
        }
    }

    private static void promptPayVip(final Context context, final String promptText) {
        AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(context);
        dlgbuilder.setTitle("提示");
        dlgbuilder.setIcon(R.drawable.icon_small);
        if (promptText != null) {
            dlgbuilder.setMessage(promptText);
        } else {
            dlgbuilder.setMessage("此项需开通VIP会员");
        }
        dlgbuilder.setPositiveButton("开通会员", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // 开通会员
                Intent intent = new Intent(context, MySpecialActivity.class);
                context.startActivity(intent);
            }
        });
        dlgbuilder.setNegativeButton("知道了", null);
        final Dialog mDialog = dlgbuilder.create();
        mDialog.show();
    }

    /**
     * Counts digits anywhere in the text after stripping every non-digit, so "a1b2c3d4e5" yields
     * "12345" and returns true; fewer than five digits returns false.
     */
    public static boolean isContinuousNumber(String text) {
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(text);
        String code = m.replaceAll("").trim();
        if (code == null || code.length() < 5) {
            return false;
        }
        return  true;
    }

    public static String[] skipFirstElement(String[] src) {
        String[] dest = null;
        if (src == null || src.length == 0) {
            // A null or empty input is returned as the same reference, not a copy.
            dest = src;
        } else {
            // The list copy lets the first entry be removed; {"a","b","c"} becomes a new array
            // {"b","c"}.
            ArrayList<String> tmp = new ArrayList<String>(Arrays.asList(src));
            tmp.remove(0);
            dest = new String[tmp.size()];
            tmp.toArray(dest);
        }

        return dest;
    }

    public static void promptHeadphoto(final Context context){
        AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(context);
        dlgbuilder.setIcon(R.drawable.icon_small);
        dlgbuilder.setTitle("重要提示");
        dlgbuilder.setMessage("请上传头像，否则不会被推荐和搜索哦！");
        // The only button opens the profile screen; there is no negative button, so the dialog
        // closes by the back key or an outside touch.
        dlgbuilder.setPositiveButton("好的", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                MyInfoActivity.startMe(context);
            }
        });
        final Dialog mDialog = dlgbuilder.create();
        mDialog.show();
    }

    /**
     * support-v4 r7 has no child fragment manager, so the pages of a tab sit in the activity's
     * manager: they are removed with the tab, so that a new tab instance builds fresh pages.
     */
    public static void removePages(Fragment tab, Fragment[] pages) {
        // Does nothing unless the tab is actually being removed, so pages survive when the tab is
        // only detached or its view destroyed.
        if (tab.isRemoving()) {
            FragmentTransaction ft = tab.getFragmentManager().beginTransaction();
            for (Fragment f : pages) {
                if (f != null) {
                    ft.remove(f);
                }
            }
            // Allowing state loss lets this run after the activity has saved its state, at the
            // cost that the removal may not be kept if that state is restored.
            ft.commitAllowingStateLoss();
        }
    }
}
