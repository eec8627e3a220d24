/*
 * A single screen whose only action, the acknowledge button, finishes the activity; this class
 * stores nothing about the disclaimer having been seen.
 */
package com.brilarix.jahl.ui;

import android.os.Bundle;
import android.view.View;

import com.brilarix.jahl.R;

/**
 * Shows the disclaimer (免责声明); "我知道了" closes it.
 */
public class StatementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_statement);
		findViewById(R.id.statement_know).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
