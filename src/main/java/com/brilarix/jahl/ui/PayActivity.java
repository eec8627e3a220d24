/*
 * Shows the price for the requested level, then a tap on either payment button calls PaySdk.pay
 * with the channel name and level, and the screen closes whatever the outcome.
 */
package com.brilarix.jahl.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.jahl.R;

import pay.PaySdk;

/**
 * Pays for the VIP package in extra "mVipLevel" (10, 11, 12 = the 60, 90 and 150 packages of
 * MySpecialActivity) through Alipay or UnionPay; RESULT_OK only after a successful payment.
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {

	private int mVipLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_pay);
		mVipLevel = getIntent().getIntExtra("mVipLevel", 10);
		// Level 12 maps to 150, 11 to 90, and every other value, including the default 10, to 60.
		int price = mVipLevel == 12 ? 150 : mVipLevel == 11 ? 90 : 60;
		((TextView) findViewById(R.id.product_name)).setText(price + "元会员套餐");
		((TextView) findViewById(R.id.pay_price)).setText("应付：" + price + "元");
		findViewById(R.id.alipay).setOnClickListener(this);
		findViewById(R.id.upmp).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		boolean paid = PaySdk.pay(v.getId() == R.id.alipay ? "alipay" : "upmp", mVipLevel);
		if (paid) {
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			// Without this call the caller receives RESULT_CANCELED, which is how an unfinished
			// payment is reported.
			setResult(RESULT_OK);
		} else {
			Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
