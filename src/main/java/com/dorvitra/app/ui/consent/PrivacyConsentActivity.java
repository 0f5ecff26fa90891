/*
 * Consent gate shown at launch. If consent is already recorded it forwards straight to
 * MainActivity; otherwise it shows the notice. Agreeing stores the flag in the app's consent store
 * and then enters the main screen, while declining shows a toast and closes the page.
 */
package com.dorvitra.app.ui.consent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.dorvitra.app.App;
import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.ui.main.MainActivity;

/**
 * 首次启动隐私告知页。
 *
 * 本 Activity 作为引导页（splash）：未同意则停留本页不进入主页；点「同意」后记录同意、跳转主页；
 * 点「不同意」提示后关闭本页。
 */
public class PrivacyConsentActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 已同意则直接进主页，省一次界面
        if (App.get().getConsentStore().hasAgreed()) {
            enterMain();
            // The return skips setContentView and button wiring on an activity that is already
            // finishing.
            return;
        }
        setContentView(R.layout.activity_privacy_consent);

        Button agree = findViewById(R.id.btn_agree);
        Button disagree = findViewById(R.id.btn_disagree);

        agree.setOnClickListener(v -> {
            App.get().getConsentStore().setAgreed(true);
            enterMain();
        });
        // 不同意：直接退出
        disagree.setOnClickListener(v -> {
            Toast.makeText(this, R.string.consent_disagree_toast, Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    private void enterMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this page from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
