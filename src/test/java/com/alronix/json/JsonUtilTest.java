/*
 * These tests pin the fallback behaviour of JsonUtil's readers: a missing key, a null object or a
 * wrong type gives an empty string, zero, false, null or an empty list instead of an exception.
 * Other tests cover the array and list readers, the input check that throws, and the log helper's
 * tag and message format.
 */
package com.alronix.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void typedReadsGiveValuesOrDefaults() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"x\",\"i\":7,\"l\":12345678901,\"d\":1.5,\"o\":{\"k\":1},"
                + "\"a\":[{\"k\":2}],\"yes\":\"YES\",\"on\":\"On\",\"one\":1,\"off\":\"off\",\"other\":\"y\"}");

        assertEquals("x", JsonUtil.getJSONValue(json, "s"));
        assertEquals("", JsonUtil.getJSONValue(json, "none"));
        assertEquals("", JsonUtil.getJSONValue(null, "s"));
        assertEquals(7, JsonUtil.getJSONInteger(json, "i"));
        // A string where a number is expected reads as 0.
        assertEquals(0, JsonUtil.getJSONInteger(json, "s"));
        assertEquals(Long.valueOf(12345678901L), JsonUtil.getJSONLong(json, "l"));
        // An empty key also reads as 0.
        assertEquals(Long.valueOf(0), JsonUtil.getJSONLong(json, ""));
        assertEquals(1.5f, JsonUtil.getJSONFloat(json, "d"), 0);
        assertEquals(1.5, JsonUtil.getJSONDouble(json, "d"), 0);
        assertEquals(0, JsonUtil.getJSONDouble(json, "none"), 0);

        // True is matched without regard to case for YES and On, and also for the number 1; any
        // other string, and a missing key, give false.
        assertTrue(JsonUtil.getJSONBoolean(json, "yes"));
        assertTrue(JsonUtil.getJSONBoolean(json, "on"));
        assertTrue(JsonUtil.getJSONBoolean(json, "one"));
        assertFalse(JsonUtil.getJSONBoolean(json, "off"));
        assertFalse(JsonUtil.getJSONBoolean(json, "other"));
        assertFalse(JsonUtil.getJSONBoolean(json, "none"));

        assertEquals(1, JsonUtil.getJSONObject(json, "o").getInt("k"));
        // Objects fall back to null.
        assertNull(JsonUtil.getJSONObject(json, "none"));
        assertEquals(1, JsonUtil.getJSONArray(json, "a").length());
        // Arrays fall back to an empty array, never null.
        assertEquals(0, JsonUtil.getJSONArray(json, "none").length());
        // An empty array is also returned when the key holds a string.
        assertEquals(0, JsonUtil.getJSONArray(json, "s").length());
    }

    @Test
    public void getStringArrayReadsJsonArraysAndKeepsLists() throws Exception {
        JSONObject json = new JSONObject("{\"tags\":[\"a\",\"b\"],\"s\":\"x\"}");
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("c"));
        // The list is put as a raw Java list, not a JSONArray, and assertSame expects that very
        // list back.
        json.put("list", list);

        assertEquals(Arrays.asList("a", "b"), JsonUtil.getStringArray(json, "tags"));
        assertSame(list, JsonUtil.getStringArray(json, "list"));
        // A string value, a missing key and a null object each give a new empty list.
        assertEquals(new ArrayList<String>(), JsonUtil.getStringArray(json, "s"));
        assertEquals(new ArrayList<String>(), JsonUtil.getStringArray(json, "none"));
        assertEquals(new ArrayList<String>(), JsonUtil.getStringArray(null, "tags"));
    }

    @Test
    public void getJsonArrayItemGivesNullOutOfRange() throws Exception {
        JSONArray array = new JSONArray("[{\"k\":2}]");
        assertEquals(2, JsonUtil.getJsonArrayItem(array, 0).getInt("k"));
        // Index 1 of a one-item array gives null instead of throwing.
        assertNull(JsonUtil.getJsonArrayItem(array, 1));
    }

    @Test
    public void checkEmptyJsonRejectsNullObjectAndEmptyKey() throws Exception {
        // An empty object with a non-empty key passes, so the check looks only at the object and
        // the key.
        JsonUtil.checkEmptyJson(new JSONObject(), "k");
        assertThrows(JSONException.class, () -> JsonUtil.checkEmptyJson(null, "k"));
        assertThrows(JSONException.class, () -> JsonUtil.checkEmptyJson(new JSONObject(), ""));
    }

    @Test
    public void logMessageLogsUnderTagOrJsonLog() {
        JsonUtil.logMessage("TAG", Log.WARN, "hello");
        // With a null tag and a null message, the entry goes under JSON_LOG with an empty text.
        JsonUtil.logMessage(null, Log.DEBUG, null);

        List<ShadowLog.LogItem> tagged = ShadowLog.getLogsForTag("TAG");
        assertEquals(Log.WARN, tagged.get(0).type);
        // Each message is prefixed by a word and a possibly negative number in parentheses, then "
        // : " and the text.
        assertTrue(tagged.get(0).msg, tagged.get(0).msg.matches("\\(\\w+:-?\\d+\\) : hello"));
        assertTrue(ShadowLog.getLogsForTag("JSON_LOG").get(0).msg.endsWith(") : "));
    }
}
