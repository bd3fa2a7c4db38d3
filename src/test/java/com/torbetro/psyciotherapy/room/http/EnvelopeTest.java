/*
 * Checks the request envelope end to end. SendData.getSendData turns a parameter map into a Base64
 * string of a JSON object that carries a sign, open decodes such a string for inspection, and
 * login sends it to the phone-and-password login call. The test asserts the codes and message that
 * the login endpoint replies with.
 */
package com.torbetro.psyciotherapy.room.http;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The request envelope SendData builds (MontageUtil + EncryptUtil), as the server checks its sign. */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void serverAcceptsSignedRequestsInAnyMapOrderAndRefusesAlteredOnes() throws Exception {
        Map<String, Object> phoneFirst = new LinkedHashMap<>();
        phoneFirst.put("phone", DEMO_PHONE);
        phoneFirst.put("password", DEMO_PASSWORD);
        Map<String, Object> passwordFirst = new LinkedHashMap<>();
        passwordFirst.put("password", DEMO_PASSWORD);
        passwordFirst.put("phone", DEMO_PHONE);
        // Both maps hold the same two entries in opposite insertion order, so equal signs show
        // that the sign does not depend on the order the map iterates in.
        String a = SendData.getSendData(phoneFirst, context());
        String b = SendData.getSendData(passwordFirst, context());
        assertEquals(open(a).getString("sign"), open(b).getString("sign"));
        assertEquals(200, login(a).getInt("code"));
        assertEquals(200, login(b).getInt("code"));

        // Signed with a wrong password, then the right one put in: the server must refuse it.
        Map<String, Object> wrong = new LinkedHashMap<>();
        wrong.put("phone", DEMO_PHONE);
        wrong.put("password", "654321");
        // JSONObject.put replaces the password in place, but the sign stays the one computed over
        // 654321, so the server's check of the sign against the fields must fail.
        JSONObject altered = open(SendData.getSendData(wrong, context())).put("password", DEMO_PASSWORD);
        // The altered object is re-encoded as UTF-8 Base64 with NO_WRAP, so no line breaks enter
        // the data string sent in the request.
        JSONObject reply = login(Base64.encodeToString(altered.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertNotEquals(200, reply.getInt("code"));
        assertEquals("签名错误", reply.getString("message"));
    }

    /**
     * The Base64 DEFAULT decoder also reads NO_WRAP input, so this decodes both the envelopes
     * SendData builds and the one rebuilt above.
     */
    private static JSONObject open(String data) throws Exception {
        return new JSONObject(new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    private static JSONObject login(String data) throws Exception {
        // Runs the call synchronously on the test thread and parses the raw body text as a JSON
        // object.
        return new JSONObject(Api.getDefault().loginByPhoneAndPassword(data).execute().body().string());
    }
}
