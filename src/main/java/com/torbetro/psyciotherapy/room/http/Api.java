/*
 * Builds the ApiInterface service from the shared HttpClient, bound to the app base URL.
 */
package com.torbetro.psyciotherapy.room.http;

public class Api {

    static String myUrl = HttpUrlUtil.APP_BASE_URL;

    public static ApiInterface getDefault() {

        return HttpClient.getIns(myUrl).createService(ApiInterface.class);

    }
}
