/*
 * Lists comments for the store whose id arrives as the "Id" extra, one page at a time.
 * CommentAdapter holds the page index, total page and no-more-data flag, which
 * getProductCommentList reads and updates. onCreate makes the first request under a progress
 * dialog. Pull-to-refresh resets the adapter's page state and requests again, and reaching the end
 * of the list advances the page index before requesting. Each response ends the refresh animation
 * and closes the dialog before its body is read.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.CommentAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.bean.Comment;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyPullRecyclerView;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.MaterialHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**全部服务评价
 * Comment list for one store: pull to refresh reloads from the first page, and scrolling to
 * the end loads the next one.
 */
public class AllCommentActivity extends BaseActivity {
    private String Id;
    private Toolbar toolbar;
    private SmartRefreshLayout refreshLayout;
    private MaterialHeader materialHeader;
    private MyPullRecyclerView recyclerView;
    private LinearLayout loading_ly,empty_ly;
    private ImageView empty_iv;
    private TextView empty_tv;
    private CommentAdapter adapter;
    /**
     * The list is handed to CommentAdapter in onCreate, and this class does not add to it. New
     * pages reach the adapter through setPullData.
     */
    private List<Comment.DataBean.ListBean> comments;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_comment);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        comments=new ArrayList<>();
        Id = getIntent().getStringExtra("Id");

        refreshLayout = findViewById(R.id.refreshLayout);
        materialHeader = findViewById(R.id.materialHeader);
        materialHeader.setColorSchemeColors(getResources().getColor(R.color.base_color_normal));
        recyclerView = findViewById(R.id.recyclerView);
        loading_ly = findViewById(R.id.loading_ly);
        empty_ly = findViewById(R.id.empty_ly);
        empty_iv = findViewById(R.id.empty_iv);
        empty_tv = findViewById(R.id.empty_tv);

        adapter = new CommentAdapter(this,comments,2);
        adapter.setSmartRefreshLayout(refreshLayout);
        recyclerView.setAdapter(adapter);
        // The dialog covers only the first load. Refreshes and page loads rely on the pull header
        // and the list instead, and both callbacks dismiss it.
        showProgressDialog("","",false);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // The flags and page index are reset before the request, because
                // getProductCommentList reads the index when it builds its parameters.
                adapter.setRefresh(true);
                adapter.setLoadMoreNoData(false);
                adapter.resetPageIndex();

                getProductCommentList();

            }
        });

        recyclerView.setOnAddMoreListener(new MyPullRecyclerView.OnAddMoreListener() {
            @Override
            public void addMoreListener() {
                // The index is advanced first so that the request asks for the next page, not the
                // one already shown.
                adapter.addPageIndex();
                getProductCommentList();
            }
        });

        getProductCommentList();

    }

    /**
     * 商品评价列表
     * */
    private void getProductCommentList() {
        Map<String,Object> params=new HashMap<>();
        params.put("storeId",Id);
        // The page sent is whatever the adapter holds at call time. After resetPageIndex, the
        // check below treats index 0 as the first page.
        params.put("page",adapter.getPageIndex());
        String sendData = SendData.getSendData(params, this);
        Api.getDefault().getProductCommentList(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Both callbacks stop the refresh animation and close the dialog, so neither stays
                // up after a reply or a failure.
                refreshLayout.finishRefresh();
                dismissProgressDialog();
                HttpResultCode code = new HttpResultCode(AllCommentActivity.this, response);
                boolean isSuccess = code.isSuccess();
                if (isSuccess) {
                    try {
                        String json = response.body().string();
                        if (AppUtils.isJsonObject(json)){
                            Comment comment=new Gson().fromJson(json, Comment.class);
                            if (comment.getCode()==200){
                                if (adapter.getPageIndex()==0){
                                    // An empty first page returns before setPullData, leaving the
                                    // adapter and its page state unchanged.
                                    if (comment.getData().getList().size()==0){
                                        return;
                                    }
                                }
                                // A full page sets totalPage to 10000, leaving more pages open. A
                                // page with fewer than 20 items caps totalPage at the current
                                // index and marks no more data. For example, index 3 returning 12
                                // items sets totalPage 3, while 20 items keep it at 10000.
                                adapter.setTotalPage(10000);
                                if (comment.getData().getList().size()<20){
                                    adapter.setTotalPage(adapter.getPageIndex());
                                    adapter.setLoadMoreNoData(true);
                                }
                                adapter.setPullData(comment.getData().getList());
                            }else {
                                // A non-200 code shows the server's message, and the adapter is
                                // left unchanged.
                                ToastUtil.showLong(AllCommentActivity.this,comment.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                refreshLayout.finishRefresh();
                KLog.v(t.getLocalizedMessage());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's home button closes this screen. Other items go to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
