/*
 * Shows a teacher's profile and pages through the comments left for that teacher. onCreate reads
 * the profile fields from Intent extras and binds the views. It then configures the WebView, and
 * setTeacherInfo fills the header and the description. Next it shows a progress dialog and
 * requests the first page of comments. The page index and the no-more-data state live in the
 * adapter, which getProductCommentList reads to build each request. A scroll listener on the
 * NestedScrollView advances that index and requests again whenever the view is scrolled to its
 * exact bottom.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.CommentAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.bean.Comment;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyPullRecyclerView;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//良医导师详情界面
public class DoctorTeacherDetailsActivity extends BaseActivity {

    private ImageView teacher_header;
    private TextView score;//分数
    private RatingBar ratingBar1;
    private TextView teacher_name;
    private TextView teacher_job;
    private Toolbar toolbar;
    private WebView webView;
    private WebSettings settings;
    private NestedScrollView scroller;
    /**
     * Sent to the server as "employeeId" when requesting comments.
     */
    private String Id;
    private String Name;
    private String FaceImage;
    private String Position;
    private String Experience;
    /**
     * Either an http URL or an HTML fragment; setTeacherInfo chooses how to load it from its
     * prefix.
     */
    private String Remark;
    private CommentAdapter adapter;
    /**
     * Starts empty and is handed to the adapter; comments reach the screen through
     * adapter.setPullData, not by adding to this list here.
     */
    private List<Comment.DataBean.ListBean> comments;
    private TextView comment_peo_num;
    private MyPullRecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_teacher_details);
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        comments = new ArrayList<>();
        Id = getIntent().getStringExtra("Id");
        Name=getIntent().getStringExtra("Name");
        Position=getIntent().getStringExtra("Position");
        Experience=getIntent().getStringExtra("Experience");
        Remark=getIntent().getStringExtra("Remark");
        FaceImage=getIntent().getStringExtra("FaceImage");
        scroller=findViewById(R.id.scroller);
        teacher_header=findViewById(R.id.teacher_header);
        teacher_name=findViewById(R.id.teacher_name);
        teacher_job=findViewById(R.id.teacher_job);
        ratingBar1=findViewById(R.id.ratingBar1);
        score=findViewById(R.id.score);
        webView=findViewById(R.id.webView);
        settings = webView.getSettings();
        initWebViewSettings();
        // Applied after initWebViewSettings, so this text size is the one in effect when content
        // loads.
        settings.setTextSize(WebSettings.TextSize.LARGEST);

        recyclerView=findViewById(R.id.recyclerView);
        comment_peo_num=findViewById(R.id.comment_peo_num);
        adapter =new CommentAdapter(this,comments,2);
        recyclerView.setAdapter(adapter);
        setTeacherInfo();
        // Only the first request shows the dialog, and both callbacks dismiss it, so later page
        // loads call dismiss with no dialog showing.
        showProgressDialog("","",false);
        getProductCommentList();
        scroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is reached when scrollY equals the child's height minus the
                // viewport's height. For example, with content 2000 px tall and a viewport of 800
                // px, this fires only at scrollY 1200; it needs exact equality, so it fires again
                // each time that value is hit.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    Log.v("tangcy", "到底了");
                    // The index is advanced before the request because getProductCommentList reads
                    // the page number from the adapter.
                    adapter.addPageIndex();
                    getProductCommentList();
                }
            }
        });
    }

    private void getProductCommentList() {
        Map<String ,Object> map = new HashMap<>();
        map.put("employeeId",Id);
        map.put("page",adapter.getPageIndex());
        String json = SendData.getSendData(map,this);
        Api.getDefault().getProductCommentList(json).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                // HttpResultCode decides from the HTTP response whether the body is worth reading;
                // on failure, nothing further happens here.
                HttpResultCode code = new HttpResultCode(DoctorTeacherDetailsActivity.this,response);
                if (code.isSuccess()){
                    try {
                        String body = response.body().string();
                        // A body that is not a JSON object is ignored without any message.
                        if (AppUtils.isJsonObject(body)){
                            Gson gson = new Gson();
                            Comment object = gson.fromJson(body,Comment.class);
                            if (object.getCode()==200){
                                // An empty first page leaves the list, rating and count untouched.
                                if (adapter.getPageIndex()==0&&object.getData().getList().size()==0){

                                }else {
                                    // Setting a large total first keeps loading open after a full
                                    // page; the check below lowers it when the page is short.
                                    adapter.setTotalPage(10000);
                                    // A page of fewer than 20 items is taken as the last page. For
                                    // example, 12 items on page 0 set the total page to 0 and mark
                                    // no more data.
                                    if (object.getData().getList().size() < 20) {
                                        adapter.setTotalPage(adapter.getPageIndex());
                                        adapter.setLoadMoreNoData(true);
                                    }
                                    // The overall score arrives with every page but is shown only
                                    // from the first one.
                                    if (adapter.getPageIndex()==0){
                                        int score1 = object.getData().getScore();
                                        // A score of 0 is displayed as a full 5 stars and "5分"; a
                                        // score of 4 shows 4 stars and "4分".
                                        if (score1==0){
                                            ratingBar1.setRating(5);
                                            score.setText("5分");
                                        }else {
                                            ratingBar1.setRating(score1);
                                            score.setText(score1+"分");
                                        }
                                    }
                                    adapter.setPullData(object.getData().getList());
                                    // The count comes from the adapter's data after this page is
                                    // added, so it reflects the comments loaded so far rather than
                                    // a server total.
                                    comment_peo_num.setText("  ( "+adapter.getData().size()+"人 )");
                                }
                            }else {
                                ToastUtil.showLong(DoctorTeacherDetailsActivity.this,object.getMessage());
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                KLog.v(t.getLocalizedMessage());
            }
        });
    }

    /**
     * Must run after initWebViewSettings so that the content loads with those settings.
     */
    private void setTeacherInfo() {
        GlideUtils.loadCircleHeader(this,FaceImage,teacher_header);
        teacher_name.setText(Name);
        teacher_job.setText(Position+"  从业"+Experience+"年");
        // Text that does not start with "http" is treated as an HTML fragment. It is prefixed with
        // a viewport meta tag and a style that forces 8px text and scales images to the view
        // width, then loaded with a null base URL.
        if (!Remark.startsWith("http")){
            webView.loadDataWithBaseURL(null, "<header><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'><style>*{font-size:8px!important;}img{ max-width:100%;height:auto}</style></header>" + Remark, "text/html", "utf-8", null);
        }else {
            webView.loadUrl(Remark);
        }
    }
    private void initWebViewSettings() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocus();
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // setMixedContentMode exists only from Lollipop onward, so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.requestFocus();
        webView.requestFocusFromTouch();
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen; other items go to the superclass.
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
