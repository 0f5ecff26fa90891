/*
 * Reads a document file name and a title resource from the launching intent and falls back to the
 * privacy policy when no name is given. It then loads that file from the packaged assets into a
 * WebView under the shared top bar.
 */
package com.dorvitra.app.ui.doc;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;

/**
 * 通用法律文档展示页：从 assets/docs/ 读本地 HTML，WebView 渲染。
 * extra：
 *  - EXTRA_DOC：HTML 文件名（参考下方常量）
 *  - EXTRA_TITLE：标题字符串资源 id
 *
 * 所有文档均本地打包；WebView 禁用 JS。
 */
public class DocActivity extends BaseActivity {
    public static final String EXTRA_DOC = "extra_doc";
    public static final String EXTRA_TITLE = "extra_title";

    public static final String DOC_PRIVACY = "privacy_policy.html";
    public static final String DOC_AGREEMENT = "user_agreement.html";
    public static final String DOC_PERSONAL_LIST = "personal_info_list.html";
    public static final String DOC_THIRD_PARTY = "third_party_list.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc);

        // A missing title extra yields 0, which setupTopBar treats as leaving the title untouched.
        int titleRes = getIntent().getIntExtra(EXTRA_TITLE, 0);
        setupTopBar(titleRes);

        String name = getIntent().getStringExtra(EXTRA_DOC);
        // Null and empty both fall back, so an intent carrying only EXTRA_TITLE still shows
        // privacy_policy.html.
        if (name == null || name.isEmpty()) name = DOC_PRIVACY;

        WebView web = findViewById(R.id.web_doc);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        // 纯本地内容，不需要 JS
        web.getSettings().setJavaScriptEnabled(false);
        web.setBackgroundColor(0xFFF4F6FB);
        // The name is appended directly to the asset path, so it must be a file name under
        // assets/docs/, like the DOC_ constants.
        web.loadUrl("file:///android_asset/docs/" + name);
    }
}
