/*
 * Builds the personal screen, in which each row opens either the about page or DocActivity with a
 * document key and a title resource. A revoke row asks for confirmation and then clears the stored
 * privacy consent. The consent label is read from the app's consent store once, when the view is
 * created. Confirming revocation calls revoke on the store, starts the consent activity in a
 * cleared task and finishes the host activity.
 */
package com.dorvitra.app.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorvitra.app.App;
import com.dorvitra.app.R;
import com.dorvitra.app.ui.about.AboutActivity;
import com.dorvitra.app.ui.consent.PrivacyConsentActivity;
import com.dorvitra.app.ui.doc.DocActivity;

/**
 * 我的：关于、用户协议、隐私政策、个人信息清单、第三方 SDK 清单、撤回隐私协议。
 */
public class MineFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 关于
        view.findViewById(R.id.row_about).setOnClickListener(v ->
                startActivity(new Intent(getContext(), AboutActivity.class)));

        // 用户协议
        view.findViewById(R.id.row_agreement).setOnClickListener(v ->
                openDoc(DocActivity.DOC_AGREEMENT, R.string.mine_agreement));

        // 隐私政策
        view.findViewById(R.id.row_privacy).setOnClickListener(v ->
                openDoc(DocActivity.DOC_PRIVACY, R.string.mine_privacy));

        // 个人信息收集清单
        view.findViewById(R.id.row_personal_list).setOnClickListener(v ->
                openDoc(DocActivity.DOC_PERSONAL_LIST, R.string.mine_personal_list));

        // 第三方 SDK 清单
        view.findViewById(R.id.row_third_party).setOnClickListener(v ->
                openDoc(DocActivity.DOC_THIRD_PARTY, R.string.mine_third_party_list));

        // 已同意隐私协议 + 撤回
        TextView tvRevokeState = view.findViewById(R.id.tv_revoke_state);
        // Read only at view creation, so the label is not refreshed if consent changes while this
        // view exists.
        boolean agreed = App.get().getConsentStore().hasAgreed();
        // When consent is given, the label shows the revoke description; otherwise it shows the
        // disagree text.
        tvRevokeState.setText(agreed ? R.string.mine_revoke_desc : R.string.consent_disagree);

        view.findViewById(R.id.row_revoke).setOnClickListener(v -> showRevokeDialog());
    }

    /** 打开个人中心内的文档页 */
    private void openDoc(String doc, int titleRes) {
        // These extras are what DocActivity receives: EXTRA_DOC picks the document, and
        // EXTRA_TITLE carries a string resource id (an int), not text.
        Intent in = new Intent(getContext(), DocActivity.class);
        in.putExtra(DocActivity.EXTRA_DOC, doc);
        in.putExtra(DocActivity.EXTRA_TITLE, titleRes);
        startActivity(in);
    }

    /**
     * 撤回隐私协议确认弹窗。
     * 撤回后清空任务栈并跳转到隐私同意页，同时结束当前页面。
     */
    private void showRevokeDialog() {
        // The cancel button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.mine_revoke_confirm_title)
                .setMessage(R.string.mine_revoke_confirm_msg)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_ok, (d, w) -> {
                    // 清除同意状态
                    App.get().getConsentStore().revoke();
                    // Consent is revoked before the toast and the navigation, so the consent page
                    // that opens already sees it cleared.
                    Toast.makeText(getContext(), R.string.mine_revoke_done, Toast.LENGTH_SHORT).show();
                    // 跳转到隐私同意页
                    Intent in = new Intent(getContext(), PrivacyConsentActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the existing activities of the
                    // task, so back cannot return to screens opened under the old consent.
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(in);
                    // getActivity returns null once the fragment is detached, so the finish call
                    // is guarded.
                    if (getActivity() != null) getActivity().finish();
                })
                .show();
    }
}
