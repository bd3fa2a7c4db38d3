/*
 * Tests the reply guards in AppUtils and the SPUtils settings store. filterNull must blank both
 * JSON null and the string "null", at the top level and inside a nested data object, while leaving
 * other strings and numbers as they are. isJsonObject must accept only text that holds a JSON
 * object. SPUtils values must come back typed like the default passed to get.
 */
package com.torbetro.psyciotherapy.room.utils;

import static com.torbetro.psyciotherapy.room.AppTestSupport.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON guards every reply goes through, and the typed settings store. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void jsonGuardsBlankNullsAndAcceptOnlyObjects() throws Exception {
        // The nested data object checks that the filtering also reaches one level down, and n
        // checks that a number keeps its value.
        JSONObject reply = AppUtils.filterNull(new JSONObject(
                "{\"a\":null,\"b\":\"null\",\"c\":\"x\",\"n\":3,\"data\":{\"d\":null,\"e\":\"null\",\"f\":\"y\"}}"));
        assertEquals("", reply.getString("a"));
        assertEquals("", reply.getString("b"));
        assertEquals("x", reply.getString("c"));
        assertEquals(3, reply.getInt("n"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("", data.getString("d"));
        assertEquals("", data.getString("e"));
        assertEquals("y", data.getString("f"));

        assertTrue(AppUtils.isJsonObject("{\"code\":200}"));
        // A top-level array, an HTML error page, an empty string and null must all give false.
        assertFalse(AppUtils.isJsonObject("[{\"code\":200}]"));
        assertFalse(AppUtils.isJsonObject("<html>502 Bad Gateway</html>"));
        assertFalse(AppUtils.isJsonObject(""));
        assertFalse(AppUtils.isJsonObject(null));
    }

    @Test
    public void settingsComeBackAsTheTypeOfTheDefault() {
        // The test reads each key back with a default of the same type as the value that put
        // stored.
        SPUtils.put(context(), "s", "abc");
        SPUtils.put(context(), "b", true);
        SPUtils.put(context(), "i", 7);
        // 1234567890123 is larger than the int range, so this value can only come back intact if
        // it is stored and read as a long.
        SPUtils.put(context(), "l", 1234567890123L);
        assertEquals("abc", SPUtils.get(context(), "s", ""));
        assertEquals(Boolean.TRUE, SPUtils.get(context(), "b", false));
        assertEquals(Integer.valueOf(7), SPUtils.get(context(), "i", 0));
        assertEquals(Long.valueOf(1234567890123L), SPUtils.get(context(), "l", 0L));
        // For a key that was never stored, get returns the default as given, here 5 and false.
        assertEquals(Long.valueOf(5L), SPUtils.get(context(), "missing", 5L));
        assertEquals(Boolean.FALSE, SPUtils.get(context(), "missing", false));
    }
}
