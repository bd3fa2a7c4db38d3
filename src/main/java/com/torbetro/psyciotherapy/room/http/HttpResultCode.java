/*
 * Checks a Retrofit response and shows a toast for the first failure it finds.
 */
package com.torbetro.psyciotherapy.room.http;

import android.content.Context;
import android.widget.Toast;

import retrofit2.Response;

public class HttpResultCode {

    /**
     * 无网络
     */
    public static final int NO_NETWORK = 460;

    private Response response;

    private Context mContext;

    public HttpResultCode(Context context, Response response){
        this.response=response;
        this.mContext=context;
    }

    /**
     * Checks run in order. A missing context or response fails silently, and code 460 shows the
     * no-network toast. Any other non-200 code, such as 404 or 500, shows the server-error toast,
     * and so does a 200 with a null body.
     */
    public boolean isSuccess(){
        if (mContext==null){
            return false;
        }

        if (response==null){
            return false;
        }
        if (response!=null && response.code()==NO_NETWORK){
            Toast.makeText(mContext, "没有网络", Toast.LENGTH_LONG).show();
            return false;
        }
        if (response!=null && response.code()!=200){
            Toast.makeText(mContext, "服务器响应异常", Toast.LENGTH_LONG).show();
            return false;
        }

        if (response!=null && response.body()==null){
            Toast.makeText(mContext, "服务器响应异常", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }


}
