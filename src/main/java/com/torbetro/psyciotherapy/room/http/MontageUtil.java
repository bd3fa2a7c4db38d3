package com.torbetro.psyciotherapy.room.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds the string that SendData signs: keys sorted, "key=value" pairs joined by "&". The server
 * rebuilds the same string from the decoded fields to check the sign.
 */
public class MontageUtil {

    public static String maptToStr(Map<String, Object> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(String.valueOf(map.get(key)));
        }
        return sb.toString();
    }
}
