/*
 * Shows a read-only view of the comment left on one order, fetched by the order id passed in the
 * Intent. After the request succeeds, one pass fills the store name, rating, text, tag list, image
 * grid and the teacher's name and avatar. The tags and image URLs are added to lists that the two
 * adapters read, and each adapter is notified after its list changes. The activity passes itself
 * to the tag adapter as the tag-click callback, but its handler does nothing, so the tags cannot
 * be changed.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.CommentTagAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.bean.CommentTag;
import com.torbetro.psyciotherapy.room.bean.OrderComment;
import com.torbetro.psyciotherapy.room.callback.SelectCommentTagCallback;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyRecyclerView;
import com.torbetro.psyciotherapy.room.utils.GlideUtils;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LookOrderCommentActivity extends BaseActivity implements SelectCommentTagCallback {

    /**
     * Holds this activity so it can be handed to CommentTagAdapter as its click callback.
     */
    private SelectCommentTagCallback commentTagCallback;
    private Toolbar toolbar;
    /**
     * Filled only from the server's tag string in getOrderCommentInfo; nothing else adds to it.
     */
    private List<CommentTag.DataBean> tags;
    private CommentTagAdapter tagAdapter;
    /**
     * Image URLs shown by ImageBucketAdapter, which reads this list directly for its count and
     * items.
     */
    private List<String> imgs;
    private String orderId;
    private TextView shop_title;
    private RatingBar ratingBar;
    private MyRecyclerView tagRecyclerView;
    private TextView comment_ct;
    private GridView imgs_gv;
    private ImageBucketAdapter imgAdapter;
    private String storeName;
    private TextView close;
    private TextView teacher_name;
    private ImageView teacher_header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_order_comment);
        commentTagCallback=this;
        tags=new ArrayList<>();
        imgs=new ArrayList<>();
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        orderId=getIntent().getStringExtra("orderId");
        // Shown as the title; the comment response does not supply a store name.
        storeName=getIntent().getStringExtra("storeName");
        shop_title=findViewById(R.id.shop_title);
        ratingBar=findViewById(R.id.ratingBar);
        tagRecyclerView=findViewById(R.id.tagRecyclerView);
        comment_ct=findViewById(R.id.comment_ct);
        imgs_gv=findViewById(R.id.imgs_gv);
        close=findViewById(R.id.close);
        teacher_header=findViewById(R.id.teacher_header);
        teacher_name=findViewById(R.id.teacher_name);
        // The adapter is created over the still-empty tags list, which is filled when the response
        // arrives.
        tagAdapter = new CommentTagAdapter(this,tags,commentTagCallback);
        tagRecyclerView.setAdapter(tagAdapter);
        imgAdapter = new ImageBucketAdapter();
        imgs_gv.setAdapter(imgAdapter);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The request starts only after both adapters are attached, because the callback notifies
        // them.
        getOrderCommentInfo();
    }

    private void getOrderCommentInfo() {
        // Both callbacks dismiss the dialog, so it closes on success, on an HTTP error and on a
        // network failure.
        showProgressDialog("","",false);
        Map<String ,Object> map = new HashMap<>();
        map.put("orderId",orderId);
        String json = SendData.getSendData(map,this);
        Api.getDefault().getOrderCommentInfo(json).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                HttpResultCode code = new HttpResultCode(LookOrderCommentActivity.this,response);
                if (code.isSuccess()){
                    try {
                        String body = response.body().string();
                        JSONObject object = new JSONObject(body);
                        // The code is checked with a plain JSONObject before Gson parsing, so on
                        // any other code the server's "message" is shown instead.
                        if (object.has("code")&&object.getInt("code")==200){
                            Gson gson = new Gson();
                            OrderComment orderComment = gson.fromJson(body,OrderComment.class);
                            shop_title.setText(storeName);
                            ratingBar.setRating(orderComment.getData().getScore());
                            comment_ct.setText(orderComment.getData().getContent());
                            String[] str;
                            String tags1 = orderComment.getData().getTag();
                            // Tags arrive as one string joined by "|". split takes a regex, where
                            // a bare | is alternation, so it is escaped. For example,
                            // "Kind|Patient" gives two tags, while a string without "|" becomes a
                            // single tag.
                            if (tags1.contains("|")){
                                str = tags1.split("\\|");
                                for (int i = 0; i < str.length; i++){
                                    CommentTag.DataBean dataBean = new CommentTag.DataBean();
                                    // Each tag is marked selected because the list shows only the
                                    // tags chosen in the saved comment.
                                    dataBean.setIsSelect("1");
                                    dataBean.setName(str[i]);
                                    tags.add(dataBean);
                                }
                            }else {
                                CommentTag.DataBean dataBean = new CommentTag.DataBean();
                                dataBean.setIsSelect("1");
                                dataBean.setName(tags1);
                                tags.add(dataBean);
                            }
                            tagAdapter.notifyDataSetChanged();
                            // Image URLs are used as given, while the avatar path below needs the
                            // APP_IMG_URL prefix.
                            imgs.addAll(orderComment.getData().getImg_url());
                            imgAdapter.notifyDataSetChanged();
                            teacher_name.setText(orderComment.getData().getEmployeeName());
                            GlideUtils.loadCircleHeader(LookOrderCommentActivity.this,
                                    HttpUrlUtil.APP_IMG_URL+orderComment.getData().getEmployeeFaceImage(),
                                    teacher_header);
                        }else {
                            ToastUtil.showLong(LookOrderCommentActivity.this,object.getString("message"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.v(t.getLocalizedMessage());
                dismissProgressDialog();
            }
        });
    }

    /**
     * Tag clicks are ignored, so the shown tags stay as they were saved.
     */
    @Override
    public void onSelectTagClick(int position) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws one grid cell per URL in imgs; the grid relies only on getCount and getView, so
     * getItem and getItemId return fixed values.
     */
    class ImageBucketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imgs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An existing cell is reused when offered, and a new one is inflated only when none
            // is.
            if (convertView==null){
                convertView=LayoutInflater.from(LookOrderCommentActivity.this)
                        .inflate(R.layout.image_bucket_item,null);
            }
            ImageView item_grida_image=convertView.findViewById(R.id.item_grida_image);
            ImageView delete_iv=convertView.findViewById(R.id.delete_iv);
            // The remove button is hidden on every cell, including reused ones, because images
            // cannot be removed on this screen.
            delete_iv.setVisibility(View.GONE);
            // The course template drawable is shown both while the image loads and if it fails.
            GlideUtils.loadCourseImage(LookOrderCommentActivity.this,imgs.get(position),
                    R.drawable.course_template,R.drawable.course_template,item_grida_image);
            return convertView;
        }
    }
}
