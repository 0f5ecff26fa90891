/*
 * Shows the about page under the shared top bar, titled with the mine_about string.
 */
package com.dorvitra.app.ui.about;

import android.os.Bundle;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;

/**
 * 关于页：应用名称、版本与简介。
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupTopBar(R.string.mine_about);
    }
}
