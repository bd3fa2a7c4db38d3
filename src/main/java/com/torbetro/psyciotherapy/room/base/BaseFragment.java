package com.torbetro.psyciotherapy.room.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torbetro.psyciotherapy.room.utils.SPUtils;

/**
 * Base of the app's fragments: keeps the host Context, reads the stored login values, shows the
 * host BaseActivity's loading dialog, and loads lazily: requestData() runs once, as soon as the
 * view exists and the fragment is visible to the user (user-visible hint, set by the host or by
 * the ViewPager adapter, before or after the view is created).
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;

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
     * 展示加载进度条 (the host screen's loading dialog)
     */
    public void showProgressDialog(String title, String tip) {
        ((BaseActivity) mContext).showProgressDialog(title, tip, true);
    }

    /**
     * 取消加载进度条
     */
    public void dismissProgressDialog() {
        ((BaseActivity) mContext).dismissProgressDialog();
    }
}
