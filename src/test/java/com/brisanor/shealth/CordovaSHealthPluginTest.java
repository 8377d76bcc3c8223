/*
 * Checks the four exercise reads end to end through CordovaHost, against records put into the
 * health store once for the whole class. Each reply is parsed as JSON. The checks expect three
 * category ids: type 1001 is walking, 11007 is mid intensity, and 1002 with 15005 is high
 * intensity.
 */
package com.brisanor.shealth;

import static org.junit.Assert.assertEquals;

import example.CordovaHost;
import example.Example;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaSHealthPluginTest {
    @BeforeClass
    public static void recordExercises() throws Exception {
        // Both 1001 records fall on 2026-03-10, so walking sums to 30+15 = 45 min and 120.5+60.25
        // = 180.75 kcal.
        Example.recordExercise("2026-03-10 07:00", 1001, 30, 120.5f);
        Example.recordExercise("2026-03-10 12:00", 1001, 15, 60.25f);
        Example.recordExercise("2026-03-10 18:00", 1002, 20, 200f);
        Example.recordExercise("2026-03-10 19:00", 15005, 10, 90.5f);
        Example.recordExercise("2026-03-10 20:00", 11007, 25, 100f);
        // Type 9999 matches no category, so its 50 min and 500 kcal show up in no total.
        Example.recordExercise("2026-03-10 21:00", 9999, 50, 500f);
        // This record ends at 23:40 on the day before and the next one falls on the day after;
        // they must stay out of the 2026-03-10 totals.
        Example.recordExercise("2026-03-09 23:00", 1002, 40, 400f);
        Example.recordExercise("2026-03-11 09:00", 1001, 60, 300f);
    }

    private static JSONObject read(String action, String day) throws Exception {
        // Each read builds a fresh host from config.xml. The recorded exercises still show up
        // because they were recorded once, in recordExercises, before any test ran.
        PluginResult result = new CordovaHost().exec("CordovaSHealthPlugin", action, new JSONArray().put(day));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The plugin's answer is JSON text carried as the result's string message.
        return new JSONObject(result.getStrMessage());
    }

    private static String totals(JSONObject category) throws JSONException {
        JSONArray items = category.getJSONArray("data");
        // Index 0 of a category's data is taken as minutes and index 1 as kcal, giving text such
        // as "99995001 45min 180.75kcal".
        return category.getString("catid") + " " + items.getJSONObject(0).getString("checkupItmRst") + "min "
                + items.getJSONObject(1).getString("checkupItmRst") + "kcal";
    }

    @Test
    public void exerciseForAromSumsEachCategoryOfTheDay() throws Exception {
        JSONObject answer = read("readExerciseForArom", "2026-03-10");
        // The day goes in as yyyy-MM-dd and comes back as yyyyMMdd.
        assertEquals("20260310", answer.getString("checkupDt"));
        JSONArray detail = answer.getJSONObject("data").getJSONArray("detail");
        assertEquals(3, detail.length());
        // Categories come in a fixed order: walking, mid, high.
        assertEquals("99995001 45min 180.75kcal", totals(detail.getJSONObject(0)));
        assertEquals("99995002 25min 100.0kcal", totals(detail.getJSONObject(1)));
        // High sums 1002 and 15005: 20+10 = 30 min and 200+90.5 = 290.5 kcal.
        assertEquals("99995003 30min 290.5kcal", totals(detail.getJSONObject(2)));
    }

    @Test
    public void walkSumsOnlyWalking() throws Exception {
        assertEquals("99995001 45min 180.75kcal", totals(read("readHealthWalk", "2026-03-10")));
    }

    @Test
    public void highIntensitySumsOnlyItsTypes() throws Exception {
        assertEquals("99995003 30min 290.5kcal", totals(read("readHealthHighIntensity", "2026-03-10")));
    }

    @Test
    public void midIntensitySumsOnlyItsTypes() throws Exception {
        assertEquals("99995002 25min 100.0kcal", totals(read("readHealthMidIntensity", "2026-03-10")));
    }

    @Test
    public void dayWithoutRecordsGivesZeros() throws Exception {
        // No record falls on this day, yet all three categories are still listed, each with zeros.
        JSONArray detail = read("readExerciseForArom", "2026-03-20").getJSONObject("data").getJSONArray("detail");
        assertEquals("99995001 0min 0.0kcal", totals(detail.getJSONObject(0)));
        assertEquals("99995002 0min 0.0kcal", totals(detail.getJSONObject(1)));
        assertEquals("99995003 0min 0.0kcal", totals(detail.getJSONObject(2)));
    }

    @Test
    public void unknownActionAndMissingDayAreAnsweredByCordova() throws Exception {
        CordovaHost host = new CordovaHost();
        // readHealthSleep is not one of the plugin's actions.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                host.exec("CordovaSHealthPlugin", "readHealthSleep", new JSONArray().put("2026-03-10")).getStatus());
        // An empty argument array has no day at index 0.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
                host.exec("CordovaSHealthPlugin", "readHealthWalk", new JSONArray()).getStatus());
    }
}
