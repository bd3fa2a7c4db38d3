package com.torbetro.psyciotherapy.room.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.utils.SPUtils;
import com.torbetro.psyciotherapy.room.utils.toast.DialogFactory;

/**
 * Base of the app's fragments: keeps the host Context, reads the stored login values, manages the
 * same loading dialog as BaseActivity, and loads lazily: requestData() runs once, as soon as the
 * view exists and the fragment is visible to the user (user-visible hint, set by the host or by
 * the ViewPager adapter, before or after the view is created).
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;

    private AlertDialog progressDialog; // 加载progressDialog
    private boolean viewCreated;
    private boolean dataRequested;

    public BaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        lazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lazyLoad();
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    private void lazyLoad() {
        if (viewCreated && getUserVisibleHint() && !dataRequested) {
            dataRequested = true;
            requestData();
        }
    }

    /**
     * 首次对用户可见时加载数据（只调用一次）
     */
    protected abstract void requestData();

    /**
     * Returns "" when no token is stored, and an empty token means logged out.
     */
    public String getToken() {
        return (String) SPUtils.get(mContext, "token", "");
    }

    public String getNikenName() {
        return (String) SPUtils.get(mContext, "nickName", "");
    }

    public String getAvatar() {
        return (String) SPUtils.get(mContext, "imgUrl", "");
    }

    /**
     * 展示加载进度条
     */
    public void showProgressDialog(String title, String tip) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new DialogFactory.LoginDialogBuilder(mContext).message("正在加载")
                .imageViewId(R.drawable.jiazai).hasAnimation(true).build().create();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消加载进度条
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
