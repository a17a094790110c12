package com.lanroto.qave.activity;

import com.lanroto.qave.R;

/**
 * Hosts fragment/AppSettings. Survey starts it for request 100 and re-reads the preferences when
 * it returns.
 */
public class Settings extends App {

	@Override
	protected int getLayout() {
		return R.layout.settings_activity;
	}
}
