/*
 * Holds base URLs read from JVM system properties, each with a default when unset.
 */
package com.torbetro.psyciotherapy.room.http;

public class HttpUrlUtil {

    public static String APP_BASE_URL = System.getProperty("app.base.url", "https://api.example");


    // 头像+图片网址
    public static String APP_IMG_URL = System.getProperty("app.img.url", "https://img.example");

}
