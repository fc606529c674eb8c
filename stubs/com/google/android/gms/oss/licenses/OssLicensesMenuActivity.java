package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the open-source licences screen of Play services (play-services-oss-licenses), which
 * is not served here. It only shows the "title" extra as its title.
 */
public class OssLicensesMenuActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
	}
}
