/*
 * Collects a new account's details, checks them and registers the account, then uploads the head
 * photo and a raw picture. Picker dialogs write their choices into the m-prefixed fields, and the
 * phone-number lookup can also fill the province and city. getVeriNum fetches a verification code
 * and starts a 60-second countdown. closeFinish runs validField and then submitValue, which
 * encrypts the mobile number and password and calls register3. After a successful reply,
 * RegisterResponse chains sendHeadPhoto, uploadLivingPicture and registerSuccess, and each upload
 * step moves on whatever its outcome. mStopFlag is shared between submitValue and the countdown
 * task.
 */
package com.brilarix.jahl.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.Constants;
import com.brilarix.jahl.JApi;
import com.brilarix.jahl.JApplication;
import com.brilarix.jahl.R;
import com.brilarix.jahl.Tag;
import com.brilarix.jahl.db.FileDbManager;
import com.brilarix.jahl.dialog.AreaDialog;
import com.brilarix.jahl.dialog.DateDialog;
import com.brilarix.jahl.dialog.DegreePickerDialog;
import com.brilarix.jahl.dialog.NumericPickerDialog;
import com.brilarix.jahl.msg.HttpCode;
import com.brilarix.jahl.utils.Crypto;
import com.brilarix.jahl.utils.DirtyFilter;
import com.brilarix.jahl.utils.ImageUtils;
import com.brilarix.jahl.utils.MobileInfoService;
import com.brilarix.jahl.utils.SettingUtils;
import com.brilarix.jahl.utils.Utils;
import com.brilarix.jahl.view.SMSDBObserver;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RegInfoDetailActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private static final String TAG = RegInfoDetailActivity.class.getSimpleName();

    /**
     * One key serves both directions: submitValue encrypts the mobile number and password with it,
     * and getVeriNum decrypts the server's code with it.
     */
    private static final String CRYPTO_KEY = "YOUR_CRYPTO_KEY";

    private EditText        mobile;
    private EditText        nickName;
    private EditText        psw;
    private TextView        birthdayValue;
    private TextView        incomeValue;
    private TextView        heightValue;
    private TextView        residenceValue;
    private TextView        educationalValue;

    /**
     * Read from the "gender" extra in onCreate, with 0 when the extra is missing. Value 1 hides
     * the height row and sets the default height to 170; any other value shows the row and sets
     * 160.
     */
    private byte            mGender;

    /**
     * For province, city, degree, income, year, month and day, -1 means not chosen yet, and
     * validField refuses the form while year, income, province or degree is still -1. mHeight
     * starts at 0 but onCreate always overwrites it.
     */
    private int             mProvince = -1;
    private int             mCity     = -1;
    private int             mHeight   = 0;
    private int             mDegree   = -1;
    private int             mIncome   = -1;
    private int             mYear     = -1;
    private int             mMonth    = -1;
    private int             mDay      = -1;
    /**
     * Filled and trimmed by validField as a side effect, and read afterwards by submitValue.
     */
    private String          mMobile;
    private String          mNick;
    private String          mPsw;

    /**
     * Taken from the "SinaUID" and "QQUid" extras in onCreate and passed unchanged to register3.
     * Each stays null when its extra is absent.
     */
    private String          mSinaUID;
    private String          mQQUID;
    private String          mQQSinaUsername;

    private DirtyFilter     mFilter;

    /**
     * Set by sendHeadPhoto, and its name is reused to build the raw picture's path in
     * uploadLivingPicture. It is kept across activity recreation through the saved instance state.
     */
    private File            mHeadPhotoFile;
    private ProgressDialog  mProgressDialog;

    private ImageView       mStatementCheck;
    /**
     * Toggled by the statement_check image in onClick, which also swaps that image's background.
     */
    private boolean         mCheck;
    private TextView        statement;

    private ImageView       mGetVerifyCodeIv;
    private TextView        mGetVerTv;
    private EditText        mVerifyCodeEt;
    private ImageView       deletePhoneNum;
    /**
     * Set in submitValue and saved in this encrypted form by registerSuccess.
     */
    private String mEncryptPwd;
    private String mEncryptNumber;
    private View mView;
    /**
     * The countdown loop runs only while this is false. onPreExecute clears it, and submitValue
     * sets it so a running countdown ends at its next check.
     */
    private boolean mStopFlag = false;
    /**
     * Created on the UI thread with the activity, so runnables posted to it from the lookup
     * thread, or with a delay, run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set when a verification reply carries "passOn2ndClick". It is cleared when a later reply is
     * for a different number than mLastTryNumber.
     */
    protected boolean mPassOn2ndClick = false;
    protected String mLastTryNumber = null;
    /**
     * The decrypted code from the last successful getVerifyCode reply. validField compares the
     * typed code against it.
     */
    protected String mVerifyCode;

    /**
     * Handles the register3 reply; every callback first dismisses the progress dialog opened in
     * submitValue.
     */
    class RegisterResponse implements JApi.JApiResponse {

        public void onResponseSuccess(String jsonReply) {
            mProgressDialog.dismiss();
            long userId;
            int gender;
            String token = null;
            // Missing "userId" or "gender" throws, and the error is reported through
            // MobclickAgent. The method then returns, so no upload happens and the screen stays
            // open. "token" is optional.
            try {
                JSONObject obj = new JSONObject(jsonReply);
                userId = obj.getLong("userId");
                gender = obj.getInt("gender");
                if (obj.has("token")) {
                    token = obj.getString("token");
                }
            } catch (Exception e) {
                e.printStackTrace();
                MobclickAgent.reportError(RegInfoDetailActivity.this, "注册响应数据格式出错!");
                return;
            }
            
            // userChanged runs only when an earlier user id above 0 is stored and differs from the
            // new one. It is skipped on a first registration, where the stored id is 0 or less.
            long previousUserId = SettingUtils.getInstance().getLastUserId();
            if (previousUserId > 0 && previousUserId != userId) {
                JApplication.mApp.userChanged();
            }
            
            // Identity and token are stored in the shared JApi before sendHeadPhoto starts the
            // upload chain.
            JApi.sharedAPI().setMyUserId(userId);
            JApi.sharedAPI().setMyGender(gender);
            if (token != null) {
                JApi.sharedAPI().setMyAuthToken(token);
            }

            Log.d(TAG, "upload head photo file.");
            sendHeadPhoto(userId);
        }

        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            mProgressDialog.dismiss();
            // Only a blocked device gets a message; other server failures just close the dialog
            // and leave the form for another try.
            if (ret == HttpCode.BLOCKED_DEVICE) {
                Toast.makeText(RegInfoDetailActivity.this, "禁止该设备使用将爱", Toast.LENGTH_LONG).show();
            }
        }

        public void onRequestFailed(String jsonReply) {
            mProgressDialog.dismiss();
        }

        public void onHit(String jsonReply) {
        }
    }

    /**
     * 选择出生日期
     * @param v
     */
    public void birthday(View v) {
        // Taken before the dialog opens so the picker can be positioned on the earlier choice.
        int prevYear = mYear;
        int prevMonth = mMonth;
        int prevDay = mDay;
        DateDialog datePicker = new DateDialog(RegInfoDetailActivity.this, new DateDialog.PickerCallback() {
            public void select(int chooseYear, int chooseMonth, int chooseDay) {
                mYear = chooseYear;
                mMonth = chooseMonth;
                mDay = chooseDay;
                // Shows the numbers unpadded, in the form the callback gives them, for example
                // 1990-5-3.
                birthdayValue.setText(new StringBuilder().append(mYear).append("-").append(mMonth).append("-")
                        .append(mDay).toString());
            }
        });
        datePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePicker.show();
        // setDefault is called after show() with a year offset from 1950 and a zero-based month
        // and day. For 1990-5-3 it gets 40, 4, 2. It is skipped while no birthday has been chosen.
        if (prevYear != -1) {
            datePicker.setDefault(prevYear - 1950, prevMonth - 1, prevDay - 1);
        }
    }

    /**
     * 选择收入
     * @param v
     */
    public void income(View v) {
        int prevIndex = mIncome;
        
        // The first entry of Constants.incomeRanges is left out of the list. A chosen position i
        // is stored as i + 1 so mIncome still indexes the full array: picking the first row stores
        // 1, and setDefault(prevIndex - 1) maps it back to row 0.
        final String[] ranges = Utils.skipFirstElement(Constants.incomeRanges);
        
        final DegreePickerDialog picker = new DegreePickerDialog(RegInfoDetailActivity.this, "收入",
                ranges, new DegreePickerDialog.DegreePickerCallback() {

                    public void select(int chooseIndex) {
                        mIncome = chooseIndex + 1;
                        incomeValue.setText(ranges[chooseIndex]);
                    }
                });
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker.show();

        if (prevIndex != -1) {
            picker.setDefault(prevIndex - 1);
        }
    }

    /**
     * 选择身高
     * @param v
     */
    public void height(View v) {
        int prev = mHeight;
        // Offers whole centimetres from 140 to 199. setDefault below opens the picker at the
        // current mHeight, which onCreate sets to 170 or 160.
        final NumericPickerDialog picker = new NumericPickerDialog(RegInfoDetailActivity.this, "身高", 140, 199,
                "cm", new NumericPickerDialog.NumericCallback() {
                    public void select(int height) {
                        mHeight = height;
                        heightValue.setText(new StringBuilder().append(mHeight).append("cm").toString());
                    }
                });
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker.show();

        if (prev != -1) {
            picker.setDefault(prev);
        }
    }

    /**
     * 选择地址
     * @param v
     */
    public void residence(View v) {
        int prevProvince = mProvince;
        int prevCity = mCity;
        // The callback stores both indices and refreshes the label at once.
        final AreaDialog picker = new AreaDialog(RegInfoDetailActivity.this, new AreaDialog.AreaSelectedCallback() {
            public void select(int province, int city) {
                mProvince = province;
                mCity = city;
                showLocation();
            }
        });
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker.show();

        if (prevProvince != -1) {
            picker.setDefault(prevProvince, prevCity);
        }

        // Also refreshes the label right away, so a location filled earlier by the phone-number
        // lookup shows even if the dialog is dismissed.
        showLocation();
    }

    /**
     * Shows the province name, with the city name appended directly with no separator when mCity
     * is above 0. City index 0 and a -1 from a failed lookup are never appended. Nothing changes
     * while mProvince is -1.
     */
    private void showLocation() {
        if (mProvince != -1) {
            String value = Constants.provinces[mProvince];
            if (mCity > 0) {
                value = new StringBuilder(value).append(Constants.cities[mProvince][mCity]).toString();
            }
            residenceValue.setText(value);
        }
    }

    /**
     * 选择学历
     * @param v
     */
    public void educational(View v) {

        int prevIndex = mDegree;

        // Uses the same i + 1 offset as income over Constants.degrees without its first entry, and
        // trims the name for display.
        final String[] ranges = Utils.skipFirstElement(Constants.degrees);

        final DegreePickerDialog picker = new DegreePickerDialog(RegInfoDetailActivity.this, "学历",
                ranges, new DegreePickerDialog.DegreePickerCallback() {

                    public void select(int chooseIndex) {
                        mDegree = chooseIndex + 1;
                        educationalValue.setText(ranges[chooseIndex].trim());
                    }
                });
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker.show();

        if (prevIndex != -1) {
            picker.setDefault(prevIndex - 1);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows one toast and returns
     * false.
     */
    private boolean validField() {
        mMobile = mobile.getText().toString();
        if (mMobile == null || mMobile.length() == 0) {
            Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        mMobile = mMobile.trim();
        if (!Utils.isMobilePhoneNumber(mMobile)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The typed code must match mVerifyCode exactly. Before any code has been fetched
        // mVerifyCode is null, equals returns false, and the form cannot pass.
        if (!mVerifyCodeEt.getText().toString().equals(mVerifyCode)) {
            Toast.makeText(this, "验证码有误，请重新输入", Toast.LENGTH_SHORT).show();
            return false;
        }

        mNick = nickName.getText().toString();
        if (mNick == null) {
            Toast.makeText(this, "请填写昵称", Toast.LENGTH_SHORT).show();
            return false;
        }
        mNick = mNick.trim();
        // The format rule for the trimmed nickname lives in Utils.valid.
        if (!Utils.valid(mNick)) {
            Toast.makeText(this, "昵称包含2到8个汉字、数字、字母，不能以下划线开头和结尾", Toast.LENGTH_SHORT).show();
            return false;
        }
        mPsw = psw.getText().toString();
        if (mPsw.length() == 0) {
            Toast.makeText(this, "请填写密码", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Accepts lengths 6 to 14 inclusive: 5 characters are refused and 14 pass. The password is
        // not trimmed.
        if (mPsw.length() < 6 || mPsw.length() > 14) {
            Toast.makeText(this, "密码长度只能6~14位", Toast.LENGTH_SHORT).show();
            return false;
        }
        // isDirty returns the offending word, which the toast names, or null when the nickname is
        // acceptable.
        String dirtyWord = mFilter.isDirty(mNick);
        if (dirtyWord != null) {
            Toast.makeText(this, "昵称不能包含敏感文字" + dirtyWord, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mYear == -1) {
            Toast.makeText(this, "请填写出生日期", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mIncome == -1) {
            Toast.makeText(this, "请填写收入状况", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Height is checked only when mGender is 0.
        if (mGender == 0 && mHeight == -1) {
            Toast.makeText(this, "请填写身高", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mProvince == -1) {
            Toast.makeText(this, "请填写所在地", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mDegree == -1) {
            Toast.makeText(this, "请填写学历", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    
    private void showT(int msg) {
        toast(msg);
        mView.setEnabled(true);
    }

    /** 按名称查省份下标，找不到返回 -1 */
    private int findProvinceIndex(String name) {
        for (int i = 0; i < Constants.provinces.length; i++) {
            if (Constants.provinces[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** 按名称查该省下的城市下标，找不到返回 -1 */
    private int findCityIndex(int province, String name) {
        for (int i = 0; i < Constants.cities[province].length; i++) {
            if (Constants.cities[province][i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private boolean notNull(String str) {
        // True only for a non-null, non-empty string.
        return str != null && !"".equals(str) && str.length() > 0;
    }
    
    private void submitValue() {
        try {
            // If encryption throws, the method returns with no dialog and no request, and the user
            // may press again.
            mEncryptNumber = Crypto.encrypt(CRYPTO_KEY, mMobile);
            mEncryptPwd = Crypto.encrypt(CRYPTO_KEY, mPsw);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        // The tag starts from the gender. A degree index above 5 adds the high-degree tag and an
        // income index above 3 adds the high-income tag: mIncome 4 adds it, 3 does not.
        Tag tag = new Tag(mGender);
        
        if (mDegree > 5) {
            tag.addHighDegreeTag();
        }
        if (mIncome > 3) {
            tag.addHighIncomeTag();
        }
        
        // Ends a running verification countdown at its next tick.
        mStopFlag = true;
        // The dialog is indeterminate and cancelable; RegisterResponse dismisses it in every
        // callback.
        mProgressDialog = ProgressDialog.show(RegInfoDetailActivity.this, null,
                getString(R.string.loading_reg), true, true);
        // Passes the encrypted number and password with the raw profile indices; the reply drives
        // RegisterResponse.
        JApi.sharedAPI().register3(this, mGender, mEncryptNumber, mEncryptPwd,
                mYear, mMonth, mDay, mNick, mProvince, mCity, mDegree, mIncome, mHeight,
                tag.getCurrTagValue(), mSinaUID, mQQUID, new RegisterResponse());
    }
    
    private void registerSuccess() {
        Log.i(TAG, "registerSuccess");
        Intent intent = new Intent(this, HomeActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, a HomeActivity already in the task comes to the front and
        // the activities above it are finished. The "register_success" extra marks the arrival.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("register_success", true);
        startActivity(intent);
        overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        // The encrypted forms from submitValue are the ones stored.
        SettingUtils.getInstance().saveMobile(mEncryptNumber);
        SettingUtils.getInstance().savePassword(mEncryptPwd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brilarix_activity_reginfodetail);

        // Gender and the default height are set before initView, because initView reads mGender to
        // hide or show the height row.
        mGender = (byte) getIntent().getIntExtra("gender", 0);
        if(mGender == 1 ){
            mHeight = 170;
        }else {
            mHeight = 160;
        }
        initView();

        // The filter gets extra keywords from Utils.JianAiKeywords before validField can use it.
        mFilter = new DirtyFilter(this);
        mFilter.addKeywords(Utils.JianAiKeywords());

        // A "username" extra pre-fills the nickname, and the user can still edit it.
        if (getIntent().hasExtra("username")) {
            mQQSinaUsername = getIntent().getStringExtra("username");
            nickName.setText(mQQSinaUsername);
        }

        if (getIntent().hasExtra("QQUid")) {
            mQQUID = getIntent().getStringExtra("QQUid");
        }

        if (getIntent().hasExtra("SinaUID")) {
            mSinaUID = getIntent().getStringExtra("SinaUID");
        }

    }

    private void sendHeadPhoto(long userId) {
        Log.d(TAG, "sendHeadPhoto");
        // The "fileIdInDb" extra defaults to 0. A null or empty photo skips both uploads,
        // including the raw picture, and finishes registration.
        long fileIdInDb = getIntent().getLongExtra("fileIdInDb", 0);
        byte[] headphoto = FileDbManager.getInstance(this).getFile(fileIdInDb);
        if (headphoto == null || headphoto.length == 0) {
            // No head photo to send: the account is made all the same.
            registerSuccess();
            return;
        }

        // The name has the form headphoto_<userId>_<millis>.jpg, so every attempt gets a new file
        // in the cache directory.
        String hpFilename = new StringBuilder("headphoto_")
                .append(userId)
                .append("_")
                .append(Calendar.getInstance().getTimeInMillis())
                .append(".jpg")
                .toString();
        // The bytes are decoded, compressed, written to the cache file, and the bitmap is recycled
        // once written.
        Bitmap bitmap = ImageUtils.Bytes2Bitmap(headphoto);
        bitmap = ImageUtils.compressImage(bitmap);
        mHeadPhotoFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), hpFilename);
        ImageUtils.bitmap2File(bitmap, mHeadPhotoFile.getAbsolutePath());
        bitmap.recycle();
        
        final ProgressDialog dialog = ProgressDialog.show(this, null, "正在上传头像", true, true);
        // Success, failure and request error all go on to uploadLivingPicture; only success
        // records head-photo state 2.
        JApi.sharedAPI().uploadHeadphoto(this, mHeadPhotoFile, new JApi.JApiResponse() {

            public void onResponseSuccess(String jsonReply) {
                dialog.dismiss();
                SettingUtils.getInstance().saveHeadPhotoPass(2);
                uploadLivingPicture();
            }

            public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                dialog.dismiss();
                uploadLivingPicture();
            }

            public void onRequestFailed(String jsonReply) {
                dialog.dismiss();
                uploadLivingPicture();
            }

            public void onHit(String jsonReply) {
            }
        });
    }
    
    private void uploadLivingPicture() {
        // The "raw" extra holds a picture path; when it is absent, registration finishes without a
        // second upload.
        String rawFilename = getIntent().getStringExtra("raw");
        if (rawFilename != null) {
            // The picture's orientation is read first and applied by rotation only when it is not
            // 0.
            int degree = ImageUtils.getPictureOrientation(rawFilename);
            Bitmap bmp = ImageUtils.getCompressImage(rawFilename);
            if (bmp != null){
                if (degree != 0) {
                    bmp = ImageUtils.rotate(bmp, degree);
                } 
                // The path is built from mHeadPhotoFile's name, so sendHeadPhoto must have set
                // that file first. It always does before calling this.
                String picturePath = "/image/"
                        + Constants.HEADPHOTO_RAW_PREFIX + mHeadPhotoFile.getName();
                File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), picturePath);
                ImageUtils.bitmap2File(bmp, tmpFile.getAbsolutePath());
                
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    System.gc();
                }
                
                // Waits one second, once, when the written file is not there yet; the file is not
                // checked again.
                if (!tmpFile.exists()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                final ProgressDialog dialog = ProgressDialog.show(this, null, "正在上传头像", true, true);
                // Every outcome of this upload leads to registerSuccess, so the user always moves
                // on after the account is made.
                JApi.sharedAPI().uploadHeadPhotoRawPicture(this, tmpFile.getAbsolutePath(), new JApi.JApiResponse() {
                    public void onResponseSuccess(String json) {
                        dialog.dismiss();
                        registerSuccess();
                    }
                    public void onResponseFail(String json, int errorCode, String errorMessage) {
                        dialog.dismiss();
                        registerSuccess();
                    }
                    public void onRequestFailed(String info) {
                        dialog.dismiss();
                        registerSuccess();
                    }
                    public void onHit(String json) {}
                });
                
                tmpFile.delete();
            } else {
                // The raw picture does not load: the account is made all the same.
                registerSuccess();
            }
        } else {
            registerSuccess();
        }
    }

    private void initView() {
        mStatementCheck = (ImageView) findViewById(R.id.statement_check);
        mStatementCheck.setOnClickListener(this);
        statement = (TextView) findViewById(R.id.statement);
        statement.setText(Html.fromHtml("<u>《免责声明》</u>"));
        statement.setOnClickListener(this);
        mobile = (EditText) findViewById(R.id.mobile);
        nickName = (EditText) findViewById(R.id.nickName);
        psw = (EditText) findViewById(R.id.psw);
        birthdayValue = (TextView) findViewById(R.id.birthdayValue);
        incomeValue = (TextView) findViewById(R.id.incomeValue);
        heightValue = (TextView) findViewById(R.id.heightValue);
        residenceValue = (TextView) findViewById(R.id.residenceValue);
        educationalValue = (TextView) findViewById(R.id.educationalValue);
        
        View heightLayout = findViewById(R.id.height);
        // Matches onCreate: gender 1 has no height row, and its height stays at the default 170.
        if (mGender == 1) {
            heightLayout.setVisibility(View.GONE);
        } else {
            heightLayout.setVisibility(View.VISIBLE);
        }
        
        // When the mobile field loses focus, a background thread looks up the number's area with
        // MobileInfoService, using the bundled mobilesoap.xml resource.
        mobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String mobileNumer = mobile.getText().toString().trim();
                            InputStream inStream = getClass().getClassLoader().getResourceAsStream("mobilesoap.xml");  //加载资源文件
                            if (notNull(mobileNumer)) {
                                try {
                                    String mobileAddress = MobileInfoService.getMobileAddress(inStream, mobileNumer);
                                    if(mobileAddress != null){
                                        // If the reply contains "<number>：", the text after it is
                                        // used, otherwise the whole reply. For "<number>：A B" the
                                        // area is "A B". Its first space-separated word is matched
                                        // as a province and its second as a city.
                                        int i = mobileAddress.indexOf(mobileNumer+"：");
                                        String area = 
                                                i == -1 ? 
                                                        mobileAddress 
                                                        : mobileAddress.substring((i +(new StringBuilder().append( mobileNumer ).append( "：" ).toString()).length() ));
                                                if(area.length() > 1){
                                                    String[] temp = area.split(" ");
                                                    // Written from the background thread. It becomes -1
                                                    // when the first word is not a known province, and
                                                    // the city is looked up only when a province matched
                                                    // and a second word exists.
                                                    mProvince = findProvinceIndex(temp[0]);
                                                    if (mProvince >= 0 && temp.length > 1) {
                                                        mCity = findCityIndex(mProvince, temp[1]);
                                                    }
                                                    // The label is refreshed on the UI thread through
                                                    // mHandler.
                                                    mHandler.post(new Runnable() {
                                                        public void run() {
                                                            showLocation();
                                                        }
                                                    });
                                                }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } 
                            // The stream is closed whether or not a lookup ran.
                            try {
                                inStream.close();
                            } catch (IOException e) {
                            e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        // The text watcher below shows or hides the delete icon as the field empties or fills.
        mobile.addTextChangedListener(this);
        
        mGetVerifyCodeIv = (ImageView) findViewById(R.id.getVeri);
        mVerifyCodeEt = (EditText) findViewById(R.id.verify_code);
        mGetVerTv = (TextView) findViewById(R.id.auth_get_Ver_tv);
        mGetVerifyCodeIv.setOnClickListener(this);
        // The screen opens showing the get-code button, with the countdown text hidden.
        mGetVerifyCodeIv.setVisibility(View.VISIBLE);
        mGetVerTv.setVisibility(View.GONE);
        deletePhoneNum = (ImageView) findViewById(R.id.delete_phoneNum);
        deletePhoneNum.setOnClickListener(this);
    
    }
    private void getVeriNum() {

        // The SMS observer is registered before the number is checked and fills the code field
        // when it reads a code. onClick unregisters any earlier observer before calling this, so
        // only one is registered at a time.
        JApplication.mApp.registerSMSDbObserver(this, new SMSDBObserver.VerifyCodeCallback() {

            @Override
            public void onSuccess(String verifycode) {
                if (mVerifyCodeEt != null) {
                    mVerifyCodeEt.setText(verifycode);
                    Toast.makeText(RegInfoDetailActivity.this, "成功获取验证码!", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        final String number = mobile.getText().toString().trim();
        if (number == null || "".equals(number) || !Utils.isMobilePhoneNumber(number)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The button stays disabled until one of the callbacks re-enables it, so repeated taps
        // cannot send parallel requests.
        mGetVerifyCodeIv.setEnabled(false);
        
        final ProgressDialog dialog = ProgressDialog.show(RegInfoDetailActivity.this, null,
                "正在获取验证码...", true, true);

        JApi.sharedAPI().getVerifyCode(RegInfoDetailActivity.this, number, 0, new JApi.JApiResponse() {

            public void onResponseSuccess(String jsonReply) {
                dialog.dismiss();
                // A new number clears the earlier pass flag, so auto-fill never carries over from
                // another number.
                if (!number.equals(mLastTryNumber)) {
                    mPassOn2ndClick = false;
                }
                mLastTryNumber = number;
                mGetVerifyCodeIv.setEnabled(true);
                try {
                    JSONObject obj = new JSONObject(jsonReply);
                    // The reply's "code" field is decrypted with the same key used for
                    // registration.
                    mVerifyCode = Crypto.decrypt(CRYPTO_KEY, obj.getString("code"));
                    // This checks the flag left by the previous reply for the same number, since
                    // this reply's flag is read further down. For example, a first reply with
                    // "passOn2ndClick" fills nothing but sets the flag, and a second request for
                    // that number fills the field after 3000 ms.
                    if (mPassOn2ndClick) {
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (mVerifyCodeEt != null) {
                                    mVerifyCodeEt.setText(mVerifyCode);
                                    Toast.makeText(RegInfoDetailActivity.this, "成功获取验证码!", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }, 3000);
                    }
                    mGetVerTv.setVisibility(View.VISIBLE);
                    if (obj.has("passOn2ndClick")) {
                        mPassOn2ndClick = true;
                    }
                    // The countdown starts only after a reply that parsed and decrypted; on an
                    // exception it returns before this point and no countdown runs.
                    VerificationProgressAsyncTask progressAsyncTask = new VerificationProgressAsyncTask();
                    progressAsyncTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                dialog.dismiss();
                mGetVerifyCodeIv.setEnabled(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(RegInfoDetailActivity.this);
                builder.setTitle("提示");
                // An occupied number gets its own message. Any other server failure shows a
                // generic message and is reported through MobclickAgent.
                if(ret == HttpCode.MOBILE_OCCUPIED){
                    builder.setMessage("该手机号已经被占用");
                }else {
                    builder.setMessage("系统处理错误!");
                    MobclickAgent.reportError(JApplication.mContext, "注册过程中，获取验证码时后台出现问题。");
                }
                builder.setPositiveButton("知道了", null);
                builder.create().show();
            }

            public void onRequestFailed(String jsonReply) {
                dialog.dismiss();
                mGetVerifyCodeIv.setEnabled(true);
            }

            public void onHit(String jsonReply) {
            }
        });
    
    }
    
    /**
     * Nothing is sent when any validField check fails; the toast tells which field.
     */
    public void closeFinish(View v) {
        if (validField()) {
            submitValue();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG, "onSaveInstanceState");
        // The head photo path is saved so a recreated activity can rebuild mHeadPhotoFile in
        // onRestoreInstanceState.
        if (mHeadPhotoFile != null) {
            savedInstanceState.putString("mHeadPhotoFile", mHeadPhotoFile.getAbsolutePath());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        String mHeadPhotoName = savedInstanceState.getString("mHeadPhotoFile");
        if (mHeadPhotoName != null) {
            mHeadPhotoFile = new File(mHeadPhotoName);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and asks for confirmation. Only the positive button closes the screen,
        // with a reverse slide, and the negative one just dismisses the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(RegInfoDetailActivity.this);
            dlg.setIcon(R.drawable.icon_small);
            dlg.setTitle("提示");
            dlg.setMessage("你没填写完，要放弃吗");
            dlg.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                            R.anim.umeng_fb_slide_out_from_right);
                }
            });
            dlg.setNegativeButton("点错了", null);
            dlg.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Counts down the time before another code may be requested, swapping the get-code button for
     * a number.
     */
    class VerificationProgressAsyncTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Publishes 60 down to 1, one value per second, and leaves the loop after publishing
            // 1, when i reaches 0, or earlier once mStopFlag turns true.
            int i = 60;
            while (!mStopFlag) {
                publishProgress(i);
                i--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (i == 0) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the loop ends and brings back the get-code button.
            mGetVerTv.setText(null);
            mGetVerTv.setVisibility(View.GONE);
            mGetVerifyCodeIv.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the loop, and clears mStopFlag so an earlier submit
            // does not stop this countdown at once.
            mGetVerTv.setVisibility(View.VISIBLE);
            mGetVerifyCodeIv.setVisibility(View.GONE);
            mStopFlag = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int i = values[0];
            mGetVerTv.setText(String.valueOf(i));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // The delete icon is visible only while the mobile field has text.
        if (s.length() > 0 ) {
            deletePhoneNum.setVisibility(View.VISIBLE);
        }else {
            deletePhoneNum.setVisibility(View.GONE);
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getVeri:
                // The earlier observer is removed first, because getVeriNum registers a fresh one.
                JApplication.mApp.unregisterSMSDbObserver();
                getVeriNum();
                break;
            case R.id.statement_check:
                if (mCheck) {
                    mStatementCheck.setBackgroundResource(R.drawable.brilarix_statement_check_false);
                    mCheck = false;
                }else {
                    mStatementCheck.setBackgroundResource(R.drawable.brilarix_statement_check_true);
                    mCheck = true;
                }
                break;
            case R.id.statement:
                Intent intent = new Intent(this, StatementActivity.class);
                startActivity(intent);
                break;
            case R.id.delete_phoneNum:
                // Clearing the text fires afterTextChanged, which hides the delete icon.
                mobile.setText("");
                break;

            default:
                break;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the SMS observer so it does not outlive the activity.
        JApplication.mApp.unregisterSMSDbObserver();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Paired with MobclickAgent.onPause so the visible span of this screen is recorded.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        MobclickAgent.onPause(this);
    }
    
}
