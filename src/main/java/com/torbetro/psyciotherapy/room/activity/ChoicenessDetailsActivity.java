/*
 * Shows one featured post whose details arrive as Intent extras: avatar, nickname, like count and
 * comment count fill the header, while a pull-to-refresh, load-more list fetches the post's
 * comments from the server page by page. Liking the post goes through a network call whose success
 * is posted on EventBus and handled in Fabulous, which flips the thumb icon and moves the visible
 * count by one. Liking a single comment instead updates that comment's bean and redraws the
 * adapter. Pressing the keyboard's send action posts a new comment. Like actions first check for a
 * non-empty token and open the login screen when there is none.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.ChoicenessDetailsAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.bean.ChoicenessComment;
import com.torbetro.psyciotherapy.room.callback.BannerOnItemClickListener;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyPullRecyclerView;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.MaterialHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @ClassName: ChoicenessDetailsActivity
 * @Description: 精选详情
 */
public class ChoicenessDetailsActivity extends BaseActivity implements OnItemClickListener, BannerOnItemClickListener {

    private Toolbar toolbar;
    private ImageView teacher_header;
    private TextView teacher_name;
    private EditText comment_ed;
    private TextView likeNum;
    private ImageView pollex_iv;
    private LinearLayout comNum_ly;
    private TextView comNum;
    private SmartRefreshLayout refreshLayout;
    private MaterialHeader materialHeader;
    private MyPullRecyclerView moreRecycclerView;
    /**
     * Image URLs of the post; the empty list created in onCreate is replaced by the "img_url"
     * extra before the adapter is built, and the same list is forwarded to the image page on
     * banner clicks.
     */
    private ArrayList<String> banners;
    /**
     * List handed to the adapter; onItemClick indexes into it by the clicked position, so it has
     * to hold the same items, in the same order, that the adapter shows.
     */
    private ArrayList<ChoicenessComment.DataBean> comments;
    private ChoicenessDetailsAdapter detailsAdapter;
    /**
     * Both listeners are this activity itself, passed to the adapter so comment and banner clicks
     * come back to onItemClick and onBannerItemClick.
     */
    private OnItemClickListener listener;
    private BannerOnItemClickListener bannerOnItemClickListener;

    private String user_id;
    private String id;
    private String describe;
    /**
     * Like count as text, used only to fill likeNum at start; later reads, such as in Fabulous and
     * onBannerItemClick, take likeNum's text instead.
     */
    private String fabulous;
    /**
     * Post like state: "1" means the current user has liked it and any other value means not; read
     * by setData and the thumb click, and rewritten by Fabulous.
     */
    private String is_fabulous;
    private String user_nickname;
    private String userImg;
    private String comment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choiceness_details);

        // Registration lets Fabulous receive the like events that userFabulous posts; it is undone
        // in onDestroy.
        EventBus.getDefault().register(this);
        listener = this;
        bannerOnItemClickListener = this;
        banners = new ArrayList<>();
        comments = new ArrayList<>();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Has to run before setData and the adapter constructor, which read describe, banners and
        // the other extras.
        getIntentData();

        teacher_header = findViewById(R.id.teacher_header);
        teacher_name = findViewById(R.id.teacher_name);
        comment_ed = findViewById(R.id.comment_ed);

        likeNum = findViewById(R.id.likeNum);
        pollex_iv = findViewById(R.id.pollex_iv);

        comNum_ly = findViewById(R.id.comNum_ly);
        comNum = findViewById(R.id.comNum);
        refreshLayout = findViewById(R.id.refreshLayout);
        materialHeader = findViewById(R.id.materialHeader);
        moreRecycclerView = findViewById(R.id.moreRecycclerView);
        //设置头部加载颜色
        materialHeader.setColorSchemeColors(getResources().getColor(R.color.base_color_normal));
        detailsAdapter = new ChoicenessDetailsAdapter(this, comments, banners, describe, listener, bannerOnItemClickListener);
        detailsAdapter.setSmartRefreshLayout(refreshLayout);
        moreRecycclerView.setAdapter(detailsAdapter);
        // setData relies on is_fabulous already being set; the first comment request then asks for
        // whatever page index the adapter starts with.
        setData();
        selectedCommentList();

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh clears the no-more-data flag and resets the page index, so the
                // response is handled as a first page.
                detailsAdapter.setRefresh(true);
                detailsAdapter.setLoadMoreNoData(false);
                detailsAdapter.resetPageIndex();
                selectedCommentList();
            }
        });
        moreRecycclerView.setOnAddMoreListener(new MyPullRecyclerView.OnAddMoreListener() {
            @Override
            public void addMoreListener() {
                // The page index is advanced before the request, so the request asks for the next
                // page.
                detailsAdapter.addPageIndex();
                selectedCommentList();
            }
        });

        pollex_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(getToken())) {
                    startActivity(new Intent(ChoicenessDetailsActivity.this, LoginActivity.class));
                } else {
                    // Toggle: when already liked ("1") status "2" is sent to unlike, otherwise "1"
                    // to like; type "1" targets the post itself, so no comment bean is passed.
                    if (is_fabulous.equals("1")){
                        userFabulous("1","2",id,null);
                    }else {
                        userFabulous("1","1",id,null);
                    }

                }
            }
        });

        //评论
        comment_ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is handled; returning true consumes it even when the text
                // is blank, while false leaves other actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (TextUtils.isEmpty(comment_ed.getText().toString().trim())) {
                        ToastUtil.showLong(ChoicenessDetailsActivity.this, "请输入评论内容");
                    } else {
                        addSelectedComment();
                    }
                    return true;
                }
                return false;
            }
        });

        comNum_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first child's height sets the scroll target, 100 px short of its end: with a
                // height of 1200 and no scroll it scrolls 1100 px; at 400 it scrolls the remaining
                // 700; at 1100 or more it smooth-scrolls back to the top, so repeated taps switch
                // between the comments and the top.
                int TotalHeight=moreRecycclerView.getChildAt(0).getHeight();
                int distance=getDistance();
                if(distance==0){
                    moreRecycclerView.scrollBy(0,TotalHeight-100);
                }else if(distance<TotalHeight-100){
                    moreRecycclerView.scrollBy(0,TotalHeight-100-distance);
                }else if(distance>=TotalHeight-100){
                    moreRecycclerView.smoothScrollToPosition(0);
                }
            }
        });
    }


    /**
     * Estimates the scrolled distance as if every item before the first visible one had that
     * child's height: first position 0, height 1200 and decorated bottom 800 give 1*1200-800 = 400
     * px.
     */
    private int getDistance() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) moreRecycclerView.getLayoutManager();
        View view = moreRecycclerView.getChildAt(0);
        int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
        return (firstItemPosition + 1) * view.getHeight() - layoutManager.getDecoratedBottom(view);
    }
    /**
     * Converts dp to pixels with the screen density, adding 0.5 before truncating to round to
     * nearest: 10 dp at density 2.75 gives (int)(27.5+0.5) = 28.
     */
    public int dip2px (float dpValue){
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void getIntentData() {
        // All values are string extras, and getStringExtra returns null for any extra that was not
        // supplied.
        user_id = getIntent().getStringExtra("user_id");
        id = getIntent().getStringExtra("id");
        describe = getIntent().getStringExtra("describe");
        fabulous = getIntent().getStringExtra("fabulous");
        is_fabulous = getIntent().getStringExtra("is_fabulous");
        user_nickname = getIntent().getStringExtra("user_nickname");
        userImg = getIntent().getStringExtra("userImg");
        comment = getIntent().getStringExtra("comment");
        banners = getIntent().getStringArrayListExtra("img_url");

    }

    private void setData() {
        // The icon pairing here, pollex_down for liked and pollex_up for not liked, is the same
        // one Fabulous uses when the state changes.
        GlideUtils.loadCircleHeader(this,userImg,teacher_header);
        teacher_name.setText(user_nickname);
        likeNum.setText(fabulous);
        comNum.setText(comment);
        if (is_fabulous.equals("1")){
            pollex_iv.setBackgroundResource(R.drawable.pollex_down);
        }else {
            pollex_iv.setBackgroundResource(R.drawable.pollex_up);
        }
    }


    /**
     * 精选评论列表
     */
    private void selectedCommentList() {
        // Both callbacks close the progress dialog and finish the refresh, so the pull header
        // stops spinning whether or not the request succeeds.
        showProgressDialog("", "", true);
        Map<String, Object> params = new HashMap<>();
        // Page numbers start at zero: the response handler treats index 0 as the first page.
        params.put("page", detailsAdapter.getPageIndex());
        params.put("selected_id", id);
        String sendData = SendData.getSendData(params, this);
        Api.getDefault().selectedCommentList(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                HttpResultCode http = new HttpResultCode(ChoicenessDetailsActivity.this, response);
                dismissProgressDialog();
                refreshLayout.finishRefresh();
                if (http.isSuccess()) {
                    try {
                        String json = response.body().string();
                        if (AppUtils.isJsonObject(json)) {
                            ChoicenessComment choicenessComment = new Gson().fromJson(json, ChoicenessComment.class);
                            if (choicenessComment.getCode() == 200) {
                                // An empty first page leaves the adapter untouched.
                                if (detailsAdapter.getPageIndex() == 0 && choicenessComment.getData().size() == 0) {
                                    // 第一页无评论，不做处理
                                } else {
                                    // Pages are taken to hold 20 comments: the total is first set
                                    // high, and a shorter page fixes the total at the current
                                    // index and sets the no-more-data flag, so page 2 returning 7
                                    // items sets total page 2 and stops further load-more.
                                    detailsAdapter.setTotalPage(10000);//先假设最大页数
                                    if (choicenessComment.getData().size() < 20) {
                                        detailsAdapter.setTotalPage(detailsAdapter.getPageIndex());
                                        detailsAdapter.setLoadMoreNoData(true);
                                    }
                                    detailsAdapter.setPullData(choicenessComment.getData());
                                }

                            } else {
                                // Any code other than 200 shows the server's message; read and
                                // parse errors are only printed.
                                ToastUtil.showLong(ChoicenessDetailsActivity.this, choicenessComment.getMessage());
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
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes this screen, and the event still reaches the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Comment like: the same toggle as the post's thumb, but with type "2", the comment's own
        // id and its bean, so the response can update that bean in place.
        if (TextUtils.isEmpty(getToken())) {
            startActivity(new Intent(ChoicenessDetailsActivity.this, LoginActivity.class));
        } else {
            ChoicenessComment.DataBean dataBean = comments.get(position);
            if (dataBean.getIs_fabulous().equals("1")){
                userFabulous("2","2",dataBean.getId(),dataBean);
            }else {
                userFabulous("2","1",dataBean.getId(),dataBean);
            }

        }

    }


    /**
     * 修改老师点赞数量
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Fabulous(EventCenter.Fabulous fabulous) {
        // Handles every EventCenter.Fabulous posted on the default bus, on the main thread,
        // without checking its relation id; status "2" means unlike. The count is parsed from
        // likeNum's text, so it has to be an integer string: "12" becomes "11" or "13".
        if (fabulous.getStatus().equals("2")){
            is_fabulous = "0";
            pollex_iv.setBackgroundResource(R.drawable.pollex_up);
            likeNum.setText(Integer.parseInt(likeNum.getText().toString())-1+"");
        }else {
            is_fabulous = "1";
            pollex_iv.setBackgroundResource(R.drawable.pollex_down);
            likeNum.setText(Integer.parseInt(likeNum.getText().toString())+1+"");
        }

    }

    /**
     *    对评论老师点赞
     * @param type   1是对老师的留言点赞，2是对老师的评论点赞
     * @param status  1是点赞，2是取消点赞
     * @param relation_id  1留言id，2对应评论id
     */
    private void userFabulous(String type, String status, String relation_id, ChoicenessComment.DataBean dataBean) {
        showProgressDialog("", "", false);
        Map<String, Object> params = new HashMap<>();
        params.put("relation_id", relation_id);
        params.put("status", status);
        params.put("type", type);
        String sendData = SendData.getSendData(params, this);
        Api.getDefault().userFabulous(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Read and parse errors are caught and printed, and the dialog is still dismissed
                // after the try block.
                try {
                    String json = response.body().string();
                    if (AppUtils.isJsonObject(json)) {
                        JSONObject object = new JSONObject(json);
                        if (object.getInt("code") == 200) {
                            if (type.equals("1")){
                                EventBus.getDefault().post(new EventCenter.Fabulous(relation_id,status));
                            }else {
                                // The bean's current flag picks the direction: "1" becomes "0"
                                // with the count minus one, and any other value becomes "1" with
                                // the count plus one, so a liked count of "5" becomes "4".
                                if (dataBean.getIs_fabulous().equals("1")){
                                    dataBean.setIs_fabulous("0");
                                    dataBean.setFabulous(Integer.parseInt(dataBean.getFabulous())-1+"");
                                }else {
                                    dataBean.setFabulous(Integer.parseInt(dataBean.getFabulous())+1+"");
                                    dataBean.setIs_fabulous("1");
                                }
                                // The whole list is redrawn, not just the changed row.
                                detailsAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtil.showLong(ChoicenessDetailsActivity.this, object.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                KLog.e(t.getLocalizedMessage());
            }
        });
    }

    /**
     * 添加评论
     */
    private void addSelectedComment() {
        // The text is trimmed before sending, matching the blank check in the editor listener.
        showProgressDialog("", "", true);
        Map<String, Object> params = new HashMap<>();
        params.put("selected_id", id);
        params.put("content", comment_ed.getText().toString().trim());
        String sendData = SendData.getSendData(params, this);
        Api.getDefault().addSelectedComment(sendData).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                HttpResultCode http = new HttpResultCode(ChoicenessDetailsActivity.this, response);
                if (http.isSuccess()) {
                    try {
                        String json = response.body().string();
                        if (AppUtils.isJsonObject(json)) {
                            JSONObject object = new JSONObject(json);
                            // has() guards getInt and getString, which throw on a missing key; a
                            // reply without "message" fails silently.
                            if (object.has("code") && object.getInt("code") == 200) {
                                Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                // On success only the input and keyboard change; the comment list
                                // and comNum are not requested again here.
                                comment_ed.setText("");
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The keyboard is hidden with the window token of the currently
                                // focused view.
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            } else {
                                if(object.has("message")) {
                                    ToastUtil.showLong(ChoicenessDetailsActivity.this, object.getString("message"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                KLog.v(t.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onBannerItemClick(int position) {
        // The post's extras are forwarded to the image page, but the like and comment counts come
        // from the views, so likes made on this screen carry over; position is the clicked
        // banner's index.
        Intent intent = new Intent(this, ChoicenessDetailsImgActivity.class);
        intent.putStringArrayListExtra("banners", banners);
        intent.putExtra("user_id", user_id);
        intent.putExtra("id", id);
        intent.putExtra("describe", describe);
        intent.putExtra("fabulous", likeNum.getText().toString());
        intent.putExtra("is_fabulous", is_fabulous);
        intent.putExtra("user_nickname", user_nickname);
        intent.putExtra("userImg", userImg);
        intent.putExtra("comment", comNum.getText().toString());
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before destruction stops the bus from delivering Fabulous to this screen's
        // views after it is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
