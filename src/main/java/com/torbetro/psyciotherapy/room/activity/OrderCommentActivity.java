/*
 * Lets a user rate a finished order with a star score, required text, up to four photos, optional
 * comment tags and an optional employee. onCreate reads the order and store from the intent, binds
 * the views, clears the static Bimp lists and starts two lookups (employees and tags). Each lookup
 * bumps httpIndex and calls requestCompletion, which refreshes both lists once two have reported.
 * Picked photos are compressed into an imgs folder and tracked as bitmaps in Bimp.bmp and as file
 * paths in Bimp.drr. Submitting uploads every path, gathers the returned URLs in imgUrls, then
 * orderComment posts everything; onDestroy deletes the folder and clears both lists.
 */
package com.torbetro.psyciotherapy.room.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.torbetro.psyciotherapy.room.R;
import com.torbetro.psyciotherapy.room.adapter.CommentTagAdapter;
import com.torbetro.psyciotherapy.room.adapter.ShopPeonAdapter;
import com.torbetro.psyciotherapy.room.base.BaseActivity;
import com.torbetro.psyciotherapy.room.base.EventCenter;
import com.torbetro.psyciotherapy.room.bean.CommentTag;
import com.torbetro.psyciotherapy.room.bean.Employee;
import com.torbetro.psyciotherapy.room.callback.HttpIndexCallback;
import com.torbetro.psyciotherapy.room.callback.OnItemClickListener;
import com.torbetro.psyciotherapy.room.callback.SelectCommentTagCallback;
import com.torbetro.psyciotherapy.room.http.Api;
import com.torbetro.psyciotherapy.room.http.HttpResultCode;
import com.torbetro.psyciotherapy.room.http.HttpUrlUtil;
import com.torbetro.psyciotherapy.room.http.SendData;
import com.torbetro.psyciotherapy.room.myrecyclerview.MyRecyclerView;
import com.torbetro.psyciotherapy.room.utils.AppUtils;
import com.torbetro.psyciotherapy.room.utils.Bimp;
import com.torbetro.psyciotherapy.room.utils.FilesUtil;
import com.torbetro.psyciotherapy.room.utils.PermissionsUtil;
import com.torbetro.psyciotherapy.room.utils.log.KLog;
import com.torbetro.psyciotherapy.room.utils.toast.ToastUtil;
import com.google.gson.Gson;
import com.pizidea.imagepicker.AndroidImagePicker;
import com.pizidea.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
订单评价页
 */
public class OrderCommentActivity extends BaseActivity implements HttpIndexCallback , OnItemClickListener , SelectCommentTagCallback {

    private Toolbar toolbar;
    private TextView shop_title;
    private RatingBar ratingBar;
    private EditText comment_ct;
    private ImageView upload_pic;
    private MyRecyclerView recyclerView;
    private MyRecyclerView tagRecyclerView;
    private GridView imgs_gv;
    private Button sumbit;

    /**
     * The tag and employee adapters hold the same list objects as tags and employees, so filling
     * or flagging those lists plus notifyDataSetChanged is enough to redraw them.
     */
    private CommentTagAdapter tagAdapter;
    private ShopPeonAdapter shopPeonAdapter;
    private ImageBucketAdapter imgAdapter;

    /**
     * These three point back at this activity once onCreate sets them, so the anonymous network
     * and click callbacks can reach its interface methods.
     */
    private HttpIndexCallback httpIndexCallback;
    private SelectCommentTagCallback commentTagCallback;
    private OnItemClickListener listener;

    private PermissionsUtil permissionsUtil;
    /**
     * Counts finished startup lookups; both success and failure paths increment it, so the dialog
     * closes even when a request fails.
     */
    private int httpIndex;

    private List<Employee.DataBean> employees;
    private List<CommentTag.DataBean> tags;

    private String orderId;
    private String storeName;
    private String storeId;
    private String tag = "";
    /**
     * "0" means no employee chosen; it stays "0" until a row is tapped, and tapping the
     * placeholder row resets it.
     */
    private String employee_id = "0";
    private String img_url = "";
    /**
     * Filled by upload callbacks that run on worker threads, so the callback locks on this list.
     */
    private ArrayList<String> imgUrls = new ArrayList<>();
    /**
     * Rebuilt from the tag flags on every orderComment call.
     */
    private ArrayList<String> tagIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_comment);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is hidden; the store name goes in shop_title instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        permissionsUtil = new PermissionsUtil(this);
        httpIndexCallback = this;
        commentTagCallback = this;
        listener = this;
        tags = new ArrayList<>();
        employees = new ArrayList<>();
        orderId = getIntent().getStringExtra("orderId");
        storeName = getIntent().getStringExtra("storeName");
        storeId = getIntent().getStringExtra("storeId");

        shop_title = findViewById(R.id.shop_title);
        ratingBar = findViewById(R.id.ratingBar);
        comment_ct = findViewById(R.id.comment_ct);
        upload_pic = findViewById(R.id.upload_pic);
        recyclerView = findViewById(R.id.recyclerView);
        tagRecyclerView = findViewById(R.id.tagRecyclerView);
        imgs_gv = findViewById(R.id.imgs_gv);
        sumbit = findViewById(R.id.sumbit);
        // Bimp's lists are static and shared, so they are cleared here to keep photos picked on an
        // earlier screen out of this grid and out of the upload.
        Bimp.bmp.clear();
        Bimp.drr.clear();
        imgAdapter = new ImageBucketAdapter();
        imgs_gv.setAdapter(imgAdapter);

        tagAdapter = new CommentTagAdapter(this,tags,commentTagCallback);
        tagRecyclerView.setAdapter(tagAdapter);

        shopPeonAdapter = new ShopPeonAdapter(this,"comment",employees,listener);
        recyclerView.setAdapter(shopPeonAdapter);

        shop_title.setText(storeName);

        upload_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when the permission check passes; the permission result is
                // handed back to permissionsUtil in onRequestPermissionsResult.
                if(permissionsUtil.camearPermissions()){
                    if(Bimp.bmp.size() < 4){
                        // Builds a "#"-prefixed hex string from the color int; an opaque color
                        // such as 0xFF3F51B5 gives "#ff3f51b5".
                        String selectColor = "#" + Integer.toHexString(ContextCompat.getColor(OrderCommentActivity.this, R.color.base_color_normal));
                        // Limits the picker to the free slots, e.g. with one photo already picked
                        // the user may choose three more.
                        AndroidImagePicker.getInstance().setSelectLimit(4 - Bimp.bmp.size());
                        AndroidImagePicker.getInstance().pickMulti(OrderCommentActivity.this, true, selectColor, new AndroidImagePicker.OnImagePickCompleteListener() {
                            @Override
                            public void onImagePickComplete(List<ImageItem> items) {
                                try {
                                    if (items != null && items.size() > 0) {
                                        KLog.v("itemPath" + items.get(0).path);
                                        for (int i = 0; i < items.size(); i++) {
                                            // Each compressed copy is named by the current time in
                                            // milliseconds.
                                            String filename = System.currentTimeMillis() + "";
                                            //图片压缩
                                            Bitmap revitionImageSize = Bimp.revitionImageSize(items.get(i).path);
                                            // The same folder that onDestroy deletes.
                                            String dir = getExternalFilesDir(null).getAbsolutePath() + "/imgs/";
                                            String img_fp = Bimp.saveBitmap(dir, revitionImageSize, filename);
                                            // A second cap at four, checked against saved paths,
                                            // for each picked item.
                                            if(Bimp.drr.size() < 4){
                                                Bimp.bmp.add(revitionImageSize);
                                                if(!TextUtils.isEmpty(img_fp) && new File(img_fp).exists()){
                                                    // The path is recorded only if the file was actually
                                                    // written, since uploadComment uploads every entry
                                                    // in Bimp.drr.
                                                    Bimp.drr.add(img_fp);
                                                }
                                                imgAdapter.notifyDataSetChanged();  //刷新图片gridview
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        ToastUtil.showLong(OrderCommentActivity.this,"最多选择4张图片");
                    }
                }
            }
        });
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of 0 counts as no score given; both checks must pass before anything is
                // uploaded.
                if (ratingBar.getRating() == 0){
                    ToastUtil.showLong(OrderCommentActivity.this,"请填写评分");
                    return;
                }
                if(TextUtils.isEmpty(comment_ct.getText().toString().trim())){
                    ToastUtil.showLong(OrderCommentActivity.this,"请填写评价内容");
                    return;
                }
                uploadComment();
            }
        });
        // Runs after the views and adapters are set up, because the callbacks notify those
        // adapters.
        getData();
    }

    private void getData() {
        // Shown once for both lookups and closed only in requestCompletion after the second one
        // reports.
        showProgressDialog("","",false);
        getEmployeeList();
        getCommentTag();
    }

    private void getCommentTag(){
        HashMap<String,Object> map = new HashMap<>();

        String s = SendData.getSendData(map,OrderCommentActivity.this);

        Api.getDefault().getCommentTag(s).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Incremented before the success check, so a bad response still counts toward the
                // total of two.
                httpIndex ++;
                if(new HttpResultCode(OrderCommentActivity.this,response).isSuccess()){
                    try {
                        String string = response.body().string();
                        if(AppUtils.isJsonObject(string)){
                            JSONObject jsonObject = new JSONObject(string);
                            // A 2xx HTTP reply is not enough; the JSON body must also carry code
                            // 200, otherwise its message is shown as a toast.
                            if(jsonObject.has("code") && jsonObject.getInt("code") == 200){
                                CommentTag bean = new Gson().fromJson(string,CommentTag.class);
                                tags.addAll(bean.getData());
                            }else{
                                ToastUtil.showLong(OrderCommentActivity.this,jsonObject.getString("message"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called on every response path, including parse exceptions, so the count always
                // moves on.
                httpIndexCallback.requestCompletion(httpIndex);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.v(t.getLocalizedMessage());
                httpIndex ++;
                httpIndexCallback.requestCompletion(httpIndex);
            }
        });
    }

    @Override
    public void onSelectTagClick(int position) {
        // Flips the tag's flag between "1" and "0"; orderComment later sends the ids of tags
        // flagged "1".
        CommentTag.DataBean dataBean = tags.get(position);
        if (dataBean.getIsSelect().equals("1")){
            dataBean.setIsSelect("0");
        }else{
            dataBean.setIsSelect("1");
        }
        tagAdapter.notifyDataSetChanged();
    }

    /*
    获取员工列表
     */
    private  void getEmployeeList(){
        HashMap<String,Object> map = new HashMap<>();
        // The employee list is scoped to the store passed in the intent.
        map.put("storeId",storeId);
        String s = SendData.getSendData(map,OrderCommentActivity.this);

        Api.getDefault().getEmployeeList(s).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                httpIndex ++;
                if(new HttpResultCode(OrderCommentActivity.this,response).isSuccess()){
                    try {
                        String string = response.body().string();
                        if(AppUtils.isJsonObject(string)){
                            Employee bean = new Gson().fromJson(string,Employee.class);
                            if(bean.getCode() == 200){
                                // Cleared before filling so a repeated load does not duplicate
                                // rows.
                                employees.clear();
                                employees.addAll(bean.getData());
                                // Inserts a "暂不选择" placeholder at index 0 with no id, which shifts
                                // the real employees down by one; onItemClick sends "0" for this
                                // row.
                                Employee.DataBean dataBean = new Employee.DataBean();
                                dataBean.setName("暂不选择");
                                employees.add(0,dataBean);
                            }else{
                                ToastUtil.showLong(OrderCommentActivity.this,bean.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                httpIndexCallback.requestCompletion(httpIndex);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                KLog.v(t.getLocalizedMessage());
                httpIndex ++;
                httpIndexCallback.requestCompletion(httpIndex);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar back arrow just closes the screen and saves nothing.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void requestCompletion(int index) {
        // The first lookup to finish brings the count to 1 and does nothing; the second brings it
        // to 2 and redraws both lists, which by then hold whatever data arrived.
        if (index >= 2){
            dismissProgressDialog();
            shopPeonAdapter.notifyDataSetChanged();
            tagAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Single choice: only the tapped row is flagged "1". Tapping position 2, for example,
        // takes the id of the second real employee, because position 0 is the placeholder.
        for (int i = 0;i < employees.size();i++){
            if (position == i){
                employee_id = employees.get(i).getId();
                if(position == 0){
                    employee_id = "0";
                }
                employees.get(i).setIsSelect("1");
            }else{
                employees.get(i).setIsSelect("0");
            }
        }
        shopPeonAdapter.notifyDataSetChanged();
    }

    private void uploadComment(){
        showProgressDialog("","",false);
        // Cleared so a retry after a failed upload does not count URLs from the earlier attempt.
        imgUrls.clear();
        // All uploads start at once; with no photos the comment is posted straight away, otherwise
        // the last successful upload callback posts it.
        if (Bimp.drr.size() > 0){
            for (int i = 0;i < Bimp.drr.size();i++){
                uploadimg(Bimp.drr.get(i),i);
            }
        }else{
            orderComment();
        }
    }

    //订单评价图片上传
    private void uploadimg(String path,final int index){
        HashMap<String,Object> map = new HashMap<>();
        final File file  = new File(path);

        // The form field "data" carries SendData's encoding of an empty map.
        String s = SendData.getSendData(map,this);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // A new client is built for each upload, with 30-second timeouts and full body logging.
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30,TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();

        final Request.Builder reqBuilder = new Request.Builder();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data;charset=utf-8"));
        // 这里是添加请求参数为表单格式
        builder.addFormDataPart("data",s);
        // The file goes in the "img" part under its own name, typed as image/jpg.
        builder.addFormDataPart("img",file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));

        MultipartBody requestBody = builder.build();
        reqBuilder.url(HttpUrlUtil.APP_BASE_URL +"/api/Public/upload_image");
        reqBuilder.post(requestBody);
        // OkHttp runs these callbacks off the main thread, which is why the dialog and toast calls
        // are wrapped in runOnUiThread.
        mOkHttpClient.newCall(reqBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        ToastUtil.showLong(OrderCommentActivity.this,"图片上传失败");
                    }
                });
            }
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // Only a successful reply with a body is parsed; anything else closes the response
                // and goes through onFailure with the HTTP status.
                if(response != null && response.body() !=null && response.isSuccessful()){
                    try {
                        String string = response.body().string();
                        JSONObject jsonObject = new JSONObject(string);
                        if(jsonObject.has("code") && jsonObject.getInt("code") == 200){
                            // The "data" value is read as a string and parsed again as its own
                            // JSON object to get pic_url.
                            if(jsonObject.has("data")){
                                String json = jsonObject.getString("data");
                                JSONObject obj = new JSONObject(json);
                                if(obj.has("pic_url")){
                                    String pic_url = obj.getString("pic_url");
                                    // URLs arrive one per finished upload, each on its own worker
                                    // thread, so adding and counting are done under one lock. The
                                    // comment is posted only when the number of returned URLs
                                    // equals the number of files in Bimp.drr, so it waits for the
                                    // last upload to succeed.
                                    synchronized (imgUrls) {
                                        imgUrls.add(pic_url);
                                        if(imgUrls.size() == Bimp.drr.size()){
                                            orderComment();
                                        }
                                    }
                                }
                            }
                        }else{
                            // A code other than 200 closes the dialog and shows the server message
                            // when one is present, but that upload adds no URL.
                            if(jsonObject.has("message")){
                                final String message = jsonObject.getString("message");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        ToastUtil.showLong(OrderCommentActivity.this,message);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors go through the same failure path, so the dialog closes and
                        // the upload-failed toast appears.
                        onFailure(call, new IOException(e));
                    }
                } else {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                }

            }
        });
    }

    /*
    订单评价
     */
    private void orderComment(){
        // Reset on each call so a second submit rebuilds everything from the current state.
        img_url = "";
        tag = "";
        tagIds.clear();
        // Joins the URLs with commas and no trailing comma: ["a","b","c"] becomes "a,b,c"; no
        // photos gives "".
        if(imgUrls.size() > 0){
            for (int i = 0;i < imgUrls.size();i++){
                if(i == imgUrls.size() -1){
                    img_url = img_url + imgUrls.get(i);
                }else{
                    img_url = img_url + imgUrls.get(i) + ",";
                }
            }
        }else{
            img_url = "";
        }

        // Gathers the ids of the flagged tags; tags 3 and 7 selected, for example, give tag =
        // "3,7".
        for (int i = 0;i < tags.size();i++){
            if(tags.get(i).getIsSelect().equals("1")){
                tagIds.add(String.valueOf(tags.get(i).getId()));
            }
        }
        if (tagIds.size() > 0){
            for (int i = 0;i < tagIds.size();i++){
                if(i == tagIds.size() - 1){
                    tag = tag + tagIds.get(i);
                }else{
                    tag = tag + tagIds.get(i) + ",";
                }
            }
        }else{
            tag = "";
        }
        HashMap<String,Object> map = new HashMap<>();
        map.put("orderId",orderId);
        map.put("content",comment_ct.getText().toString().trim());
        // The float rating is sent as text, so four stars becomes "4.0".
        map.put("score",String.valueOf(ratingBar.getRating()));
        map.put("tag",tag);
        map.put("img_url",img_url);
        map.put("employee_id",employee_id);

        String s = SendData.getSendData(map,this);

        Api.getDefault().orderComment(s).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Closed before the result is checked, so it also closes when the server refuses
                // the comment.
                dismissProgressDialog();
                if(new HttpResultCode(OrderCommentActivity.this,response).isSuccess()){
                    try {
                        String string = response.body().string();
                        JSONObject jsonObject = new JSONObject(string);
                        if(jsonObject.has("code") && jsonObject.getInt("code") == 200){
                            // The event carries the order id so subscribers can tell which order
                            // was reviewed; finish then triggers the cleanup in onDestroy.
                            EventBus.getDefault().post(new EventCenter.SumbitComment(orderId));
                            finish();
                        }else{
                            ToastUtil.showLong(OrderCommentActivity.this,jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to permissionsUtil before the base class handles it.
        permissionsUtil.permissionsResult(requestCode,permissions,grantResults);
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onDestroy() {
        //叫缓存文件一并删除
        FilesUtil.deleteAllFile(new File(getExternalFilesDir(null).getAbsolutePath() + "/imgs/"));
        // Clears the shared lists so the next screen using Bimp starts empty.
        Bimp.drr.clear();
        Bimp.bmp.clear();
        super.onDestroy();
    }

    /**
     * Shows the picked bitmaps straight from Bimp.bmp, so adding or removing there plus
     * notifyDataSetChanged updates the grid; getItem and getItemId return fixed values.
     */
    class ImageBucketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return Bimp.bmp.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is handed in; reused rows are rebound below.
            if (convertView == null) {
                convertView = LayoutInflater.from(OrderCommentActivity.this).inflate(R.layout.image_bucket_item, null);
            }
            ImageView imageView = convertView.findViewById(R.id.item_grida_image);
            ImageView delete_iv = convertView.findViewById(R.id.delete_iv);
            imageView.setImageBitmap(Bimp.bmp.get(i));
            imageView.setBackgroundResource(R.color.transparent);
            imageView.setVisibility(View.VISIBLE);
            // The listener is set again on every bind, so it removes the current position i, and
            // it removes that index from both lists to keep each bitmap paired with its file path
            // for upload.
            delete_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bimp.bmp.remove(i);
                    Bimp.drr.remove(i);
                    imgAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }
}
