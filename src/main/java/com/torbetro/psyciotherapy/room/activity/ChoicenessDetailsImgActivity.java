/*
 * Shows one selected post in detail. Intent extras supply its images, author, description, like
 * count and like state, and a ViewPager pages through the images. A panel, toggled with the
 * right-side action column, holds a paged comment list and an input field. Likes on the post (type
 * "1") and on a comment (type "2") both go through userFabulous, which changes the screen only
 * after the server answers with code 200. The comment page index lives in the adapter, so the
 * adapter must exist before selectedCommentList runs. Post like changes are also posted on
 * EventBus.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.ChoicenessCommentAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.bean.ChoicenessComment;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyPullRecyclerView;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.header.MaterialHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnItemClickListener so the comment adapter can report row taps to onItemClick, where
 * they toggle that comment's like.
 */
public class ChoicenessDetailsImgActivity extends BaseActivity implements OnItemClickListener {
    private Toolbar toolbar;
    private ImageView teacher_header;
    private TextView teacher_name;
    private ViewPager viewPager;
    private TextView describeTv;
    private EditText comment_ed;//评论输入框
    private TextView likeNum;//点赞数
    private ImageView pollex_iv;//点赞
    private ImageView comIv;//评论
    private LinearLayout right_ly;
    private LinearLayout comments_ly;
    private TextView comNum;//评论数
    private ImageView btn_close;
    private MyPullRecyclerView moreRecycclerView;
    private SmartRefreshLayout refreshLayout;
    private MaterialHeader materialHeader;
    private List<String> imglist;
    /**
     * Filled from intent extras. is_fabulous is "1" when the post is liked, and any other value
     * means not liked; fabulous and comment are counts kept as text.
     */
    private String user_id, id, describe, fabulous, is_fabulous, user_nickname, userImg, comment;
    private ArrayList<ChoicenessComment.DataBean> comments;
    private ChoicenessCommentAdapter adapter;
    private OnItemClickListener listener;
    /**
     * A comment page with fewer than this many rows is treated as the last page.
     */
    private final static int page_size = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choiceness_details_img);
        // Kept as a field so it can be passed to the comment adapter below.
        listener = this;
        //设置toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//不显示标题

        comments = new ArrayList<>();

        teacher_header = findViewById(R.id.teacher_header);
        teacher_name = findViewById(R.id.teacher_name);
        viewPager = findViewById(R.id.viewpager);
        describeTv = findViewById(R.id.describeTv);
        comment_ed = findViewById(R.id.comment_ed);
        likeNum = findViewById(R.id.likeNum);
        pollex_iv = findViewById(R.id.pollex_iv);
        comIv = findViewById(R.id.comIv);
        comNum = findViewById(R.id.comNum);
        comments_ly = findViewById(R.id.comments_ly);
        right_ly = findViewById(R.id.right_ly);
        refreshLayout = findViewById(R.id.refreshLayout);
        // The pull-down refresh gesture is off, but the list callbacks still call finishRefresh
        // after each request.
        refreshLayout.setEnableRefresh(false);
        materialHeader = findViewById(R.id.materialHeader);
        materialHeader.setColorSchemeColors(getResources().getColor(R.color.base_color_normal));
        moreRecycclerView = findViewById(R.id.moreRecycclerView);
        btn_close = findViewById(R.id.btn_close);

        // getIntentData must run first because setData reads the fields it fills; setData calls
        // equals on is_fabulous, so the intent must carry that extra.
        getIntentData();
        setData();
        //设置评论列表
        adapter = new ChoicenessCommentAdapter(ChoicenessDetailsImgActivity.this, comments, listener);
        adapter.setSmartRefreshLayout(refreshLayout);
        moreRecycclerView.setAdapter(adapter);
        pollex_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a token the login screen opens and no like request is sent.
                if (TextUtils.isEmpty(getToken())) {
                    startActivity(new Intent(ChoicenessDetailsImgActivity.this, LoginActivity.class));
                } else {
                    // The current state picks the request: when liked ("1") status "2" is sent to
                    // unlike, otherwise status "1" to like; type "1" targets the post itself.
                    if (is_fabulous.equals("1")) {
                        userFabulous("1", "2", id, null);//点赞状态修改,1代表精选详情，2代表取消点赞
                    } else {
                        userFabulous("1", "1", id, null);//点赞状态修改
                    }
                }
            }
        });
        comIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between the comment panel and the right-side column so that only one of
                // them is visible.
                if (comments_ly.getVisibility() == View.VISIBLE) {
                    comments_ly.setVisibility(View.GONE);
                    right_ly.setVisibility(View.VISIBLE);
                } else {
                    comments_ly.setVisibility(View.VISIBLE);
                    right_ly.setVisibility(View.GONE);
                }

            }
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                comments_ly.setVisibility(View.GONE);
                right_ly.setVisibility(View.VISIBLE);
            }
        });

        //软件盘自定义软件盘上的发送图标
        comment_ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is handled. Returning true consumes it, and other actions
                // return false so the default handling goes on. Text that is empty after trimming
                // shows a toast and sends nothing.
                if (actionId == EditorInfo.IME_ACTION_SEND) {//这里由于Android软件盘自带的是换行标签，所以需要自定义
                    if (TextUtils.isEmpty(comment_ed.getText().toString().trim())) {
                        ToastUtil.showLong(ChoicenessDetailsImgActivity.this, "请输入评论内容");
                    } else {
                        addSelectedComment();
                    }
                    return true;
                }
                return false;
            }
        });

        moreRecycclerView.setOnAddMoreListener(new MyPullRecyclerView.OnAddMoreListener() {
            @Override
            public void addMoreListener() {
                // The adapter's page index is advanced before the request, so the next page is
                // fetched.
                adapter.addPageIndex();
                selectedCommentList();
            }
        });

        //list
        selectedCommentList();
    }

    private void getIntentData() {
        // The "position" extra is read later, in setData, to pick the first image shown.
        imglist = getIntent().getStringArrayListExtra("banners");
        user_id = getIntent().getStringExtra("user_id");
        id = getIntent().getStringExtra("id");
        describe = getIntent().getStringExtra("describe");
        fabulous = getIntent().getStringExtra("fabulous");
        is_fabulous = getIntent().getStringExtra("is_fabulous");
        user_nickname = getIntent().getStringExtra("user_nickname");
        userImg = getIntent().getStringExtra("userImg");
        comment = getIntent().getStringExtra("comment");
    }

    private void setData() {
        GlideUtils.loadCircleHeader(this, userImg, teacher_header);
        teacher_name.setText(user_nickname);
        likeNum.setText(fabulous);
        comNum.setText(comment);
        // The icon shows the like state passed in; pollex_down means liked.
        if (is_fabulous.equals("1")) {
            pollex_iv.setBackgroundResource(R.drawable.pollex_down);
        } else {
            pollex_iv.setBackgroundResource(R.drawable.pollex_up);
        }
        describeTv.setText(describe);
        // The pager only gets an adapter when there is at least one image; a null or empty list
        // leaves it blank.
        if (imglist != null && imglist.size() > 0) {
            viewPager.setAdapter(new VpAdapter());
            // Setting the offscreen limit to the image count keeps every page built, so swiping
            // back does not inflate and load it again.
            viewPager.setOffscreenPageLimit(imglist.size());
            viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
        }
    }

    @Override
    public void onItemClick(int position) {
        if (TextUtils.isEmpty(getToken())) {
            startActivity(new Intent(ChoicenessDetailsImgActivity.this, LoginActivity.class));
        } else {
            // position indexes comments, the list shared with the adapter.
            ChoicenessComment.DataBean info = comments.get(position);
            if (info.getIs_fabulous().equals("1")) {
                userFabulous("2", "2", info.getId(), info);//点赞状态修改,2评论，2代表取消点赞
            } else {
                userFabulous("2", "1", info.getId(), info);//点赞状态修改,2评论
            }
        }
    }

    /**
     * 点赞状态修改
     */
    private void userFabulous(final String type, final String status, final String relation_id, final ChoicenessComment.DataBean info) {
        showProgressDialog("", "", false);
        // The server gets relation_id, status and type; SendData turns the map into the request
        // payload.
        Map<String, Object> map = new HashMap<>();
        map.put("relation_id", relation_id);
        map.put("status", status);
        map.put("type", type);
        String sendData = SendData.getSendData(map, ChoicenessDetailsImgActivity.this);
        Api.getDefault().userFabulous(sendData)
                .enqueue(new Callback<ResponseBody>() {
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        dismissProgressDialog();
                        // Any exception while reading or parsing the body is printed and leaves
                        // the screen unchanged.
                        try {
                            String responses = response.body().string();
                            if (AppUtils.isJsonObject(responses)) {
                                JSONObject data = new JSONObject(responses);
                                int code = data.getInt("code");
                                if (code == 200) {
                                    // For the post, the displayed count is parsed and adjusted:
                                    // with "12" shown, an unlike shows "11" and a like shows "13".
                                    if (type.equals("1")) {//点赞详情
                                        if (status.equals("2")) {//已经点过赞，然后再点赞，就是取消点赞喽
                                            is_fabulous = "0";
                                            pollex_iv.setBackgroundResource(R.drawable.pollex_up);
                                            likeNum.setText((Integer.parseInt(likeNum.getText().toString()) - 1) + "");
                                        } else {
                                            is_fabulous = "1";
                                            pollex_iv.setBackgroundResource(R.drawable.pollex_down);
                                            likeNum.setText((Integer.parseInt(likeNum.getText().toString()) + 1) + "");
                                        }
                                        // Other subscribers get the post id and the sent status so
                                        // they can match this change.
                                        EventBus.getDefault().post(new EventCenter.Fabulous(relation_id, status));
                                    } else {//点赞评论列表中的评论
                                        //点赞状态修改
                                        if (info.getIs_fabulous().equals("1")) {
                                            info.setIs_fabulous("0");
                                            info.setFabulous((Integer.parseInt(info.getFabulous()) - 1) + "");
                                        } else {
                                            info.setFabulous((Integer.parseInt(info.getFabulous()) + 1) + "");
                                            info.setIs_fabulous("1");
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // Any code other than 200 shows the server's message.
                                    ToastUtil.showLong(ChoicenessDetailsImgActivity.this, data.getString("message"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        KLog.e(t.getLocalizedMessage());
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * list
     */
    private void selectedCommentList() {
        showProgressDialog("", "", true);
        Map<String, Object> map = new HashMap<>();
        map.put("page", adapter.getPageIndex());
        map.put("selected_id", id);
        String sendData = SendData.getSendData(map, ChoicenessDetailsImgActivity.this);
        Api.getDefault().selectedCommentList(sendData)
                .enqueue(new Callback<ResponseBody>() {
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        dismissProgressDialog();
                        refreshLayout.finishRefresh();
                        // The body is only read when HttpResultCode reports success.
                        if (new HttpResultCode(ChoicenessDetailsImgActivity.this, response).isSuccess()) {
                            try {
                                String responses = response.body().string();
                                if (AppUtils.isJsonObject(responses)) {
                                    ChoicenessComment data = new Gson().fromJson(responses, ChoicenessComment.class);
                                    if (data.getCode() == 200) {
                                        // An empty first page returns early, leaving the list
                                        // empty and the adapter's total page unset.
                                        if (adapter.getPageIndex() == 0 && data.getData().size() == 0) {
                                            return;
                                        }
                                        // The total is first set high so more loads stay allowed.
                                        // A short page caps it at the current index: page 2
                                        // returning 7 rows sets the total to 2 and marks load-more
                                        // as having no more data.
                                        adapter.setTotalPage(10000);
                                        if (data.getData().size() < page_size) {//判断是否为最后一页
                                            adapter.setTotalPage(adapter.getPageIndex());
                                            adapter.setLoadMoreNoData(true);
                                        }
                                        adapter.setPullData(data.getData());
                                    } else {
                                        ToastUtil.showLong(ChoicenessDetailsImgActivity.this, data.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        dismissProgressDialog();
                        refreshLayout.finishRefresh();
                    }
                });
    }

    /**
     * 添加精选课评论
     */
    private void addSelectedComment() {
        showProgressDialog("", "", true);
        Map<String, Object> map = new HashMap<>();
        map.put("selected_id", id);
        // The trimmed text is sent with the post id as selected_id.
        map.put("content", comment_ed.getText().toString().trim());
        String sendData = SendData.getSendData(map, ChoicenessDetailsImgActivity.this);
        Api.getDefault().addSelectedComment(sendData)
                .enqueue(new Callback<ResponseBody>() {
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (new HttpResultCode(ChoicenessDetailsImgActivity.this, response).isSuccess()) {
                            try {
                                String responses = response.body().string();
                                if (AppUtils.isJsonObject(responses)) {
                                    JSONObject data = new JSONObject(responses);
                                    // On code 200 the input is cleared and the keyboard is hidden;
                                    // otherwise the server message is shown when there is one.
                                    if (data.has("code") && data.getInt("code") == 200) {
                                        Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
                                        comment_ed.setText("");
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    } else if (data.has("message")) {
                                        ToastUtil.showLong(ChoicenessDetailsImgActivity.this, data.getString("message"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs on every response path, whether or not the result check passed.
                        dismissProgressDialog();
                    }

                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        dismissProgressDialog();
                        KLog.v(t.getLocalizedMessage());
                    }
                });
    }

    //返回键
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow closes the screen; the super call still runs afterwards.
                ChoicenessDetailsImgActivity.this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One zoomable PhotoView page per image URL in imglist.
     */
    private class VpAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imglist.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(ChoicenessDetailsImgActivity.this);
            // 获取ViewPager每个item的View
            View itemView = inflater.inflate(R.layout.item_photo_view, null, false);
            PhotoView imageView = itemView.findViewById(R.id.iv_photo);
            // 通过Glide加载网络图片
            Glide.with(ChoicenessDetailsImgActivity.this)
                    .load(imglist.get(position))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(imageView);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Drops a page's view when the pager releases that position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
