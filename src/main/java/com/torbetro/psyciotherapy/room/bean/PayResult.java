package com.torbetro.psyciotherapy.room.bean;

import java.util.Map;

/**
 * Holds the result map that the Alipay PayTask returns. resultStatus "9000" means paid, "6001"
 * cancelled by the user and "6002" a network error.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    /**
     * Reads the resultStatus and result entries. A null map leaves both unset.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
