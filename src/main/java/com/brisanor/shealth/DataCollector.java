/*
 * Reads one day of exercise records from the health data store and reports total activity time and
 * calories as JSON to a Cordova callback. Each public read method sends readHealthConstant the
 * same exercise data type and six properties, and only the result listener differs. That listener
 * runs asynchronously when the read completes. It sorts rows by exercise type into one bucket or,
 * in the summary listener, three buckets, then sends an OK result with keep-callback set. REQ_DAY
 * is shared state: readExerciseForArom sets it before the read starts, and the summary listener
 * reads it only when its result arrives.
 */
package com.brisanor.shealth;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter;
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder.ResultListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the store and callback context given at construction. Every read and every listener
 * reports through this one callbackContext, so results from several calls on one instance all
 * reach the same callback.
 */
public class DataCollector {
    String APP_TAG = "CordovaSHealthPlugin";
    /**
     * Equals 86,400,000 ms. The product 1000*60*60*24 is computed in int, where it fits, and then
     * widens to long.
     */
    public static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * Compact date with the dashes removed. Only readExerciseForArom sets it, and only the summary
     * listener reads it, writing it to checkupDt.
     */
    String REQ_DAY =  "";
    Activity activity;
    CallbackContext callbackContext;
    private final HealthDataStore mStore;
    public DataCollector(HealthDataStore store, Activity activity, CallbackContext callbackContext) {
        this.mStore = store;
        this.activity = activity;
        this.callbackContext = callbackContext;
    }

    /**
     * Expects date as yyyy-MM-dd, the form getStartUtcTime parses. For example, "2021-03-05"
     * stores REQ_DAY as "20210305" and reads records that start on that local day.
     */
    public void readExerciseForArom(String date){
        // Must be set before the read is issued, because the listener reads REQ_DAY only once the
        // asynchronous result comes back.
        this.REQ_DAY = date.replaceAll("-","");
        readHealthConstant(date, HealthConstants.Exercise.HEALTH_DATA_TYPE, new String[]{
                HealthConstants.Exercise.START_TIME,
                HealthConstants.Exercise.END_TIME,
                HealthConstants.Exercise.TIME_OFFSET,
                HealthConstants.Exercise.CALORIE,
                HealthConstants.Exercise.DURATION,
                HealthConstants.Exercise.EXERCISE_TYPE
        }, mListenerExerciseSum);
    }
    /**
     * Issues the same request as readExerciseForArom but is answered by mListenerWalk, which sends
     * only the type-1001 totals and leaves REQ_DAY unchanged.
     */
    public void readHealthWalk(String date){
        readHealthConstant(date, HealthConstants.Exercise.HEALTH_DATA_TYPE, new String[]{
                HealthConstants.Exercise.START_TIME,
                HealthConstants.Exercise.END_TIME,
                HealthConstants.Exercise.TIME_OFFSET,
                HealthConstants.Exercise.CALORIE,
                HealthConstants.Exercise.DURATION,
                HealthConstants.Exercise.EXERCISE_TYPE
        }, mListenerWalk);
    }
    /**
     * Answered by mListenerHighIntensity, which totals only records whose type is in its
     * eleven-code list.
     */
    public void readHealthHighIntensity(String date){
        readHealthConstant(date, HealthConstants.Exercise.HEALTH_DATA_TYPE, new String[]{
                HealthConstants.Exercise.START_TIME,
                HealthConstants.Exercise.END_TIME,
                HealthConstants.Exercise.TIME_OFFSET,
                HealthConstants.Exercise.CALORIE,
                HealthConstants.Exercise.DURATION,
                HealthConstants.Exercise.EXERCISE_TYPE
        },  mListenerHighIntensity);
    }

    /**
     * Answered by mListenerMidIntensity, which totals only records whose type is in its six-code
     * list.
     */
    public void readHealthMidIntensity(String date){
        readHealthConstant(date, HealthConstants.Exercise.HEALTH_DATA_TYPE, new String[]{
                HealthConstants.Exercise.START_TIME,
                HealthConstants.Exercise.END_TIME,
                HealthConstants.Exercise.TIME_OFFSET,
                HealthConstants.Exercise.CALORIE,
                HealthConstants.Exercise.DURATION,
                HealthConstants.Exercise.EXERCISE_TYPE
        },  mListenerMidIntensity);
    }

    /**
     * Puts each record in at most one bucket: type 1001 is checked first, then the high list, then
     * the mid list, and any other type is ignored. Because of this order, 5001, which appears in
     * both lists, counts only as high here. Sends one object whose detail array holds the
     * categories in the order 99995001, 99995002, 99995003.
     */
    private final ResultListener<HealthDataResolver.ReadResult> mListenerExerciseSum = new ResultListener<HealthDataResolver.ReadResult>() {
        @Override
        public void onResult(HealthDataResolver.ReadResult result) {

            Cursor cursor = null;
            // Durations are summed as long and converted to minutes only when the JSON is built.
            // Calories are summed as float.
            long duration = 0, highDuration = 0, midDuration = 0;
            float calories = 0, highCalories = 0, midCalories = 0;
            int[] highIntensityTypes = {15005,1002,6002,14001,16001,16002,13001,4006,4003,5001,10002};
            int[] midIntensityTypes = {11007,8003,3001,5001,6004,11009,6003};
            try {
                cursor = result.getResultCursor();
                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        // Column indexes are looked up for every row. A record of type 1001 never
                        // reaches the list checks.
                        if(1001 == cursor.getInt(cursor.getColumnIndex(HealthConstants.Exercise.EXERCISE_TYPE))){
                            calories += cursor.getFloat(cursor.getColumnIndex(HealthConstants.Exercise.CALORIE));
                            duration += cursor.getLong(cursor.getColumnIndex(HealthConstants.Exercise.DURATION));
                        }else if(contains(highIntensityTypes,cursor.getInt(cursor.getColumnIndex(HealthConstants.Exercise.EXERCISE_TYPE)))){
                            highCalories += cursor.getFloat(cursor.getColumnIndex(HealthConstants.Exercise.CALORIE));
                            highDuration += cursor.getLong(cursor.getColumnIndex(HealthConstants.Exercise.DURATION));
                        }else if(contains(midIntensityTypes,cursor.getInt(cursor.getColumnIndex(HealthConstants.Exercise.EXERCISE_TYPE)))){
                            midCalories += cursor.getFloat(cursor.getColumnIndex(HealthConstants.Exercise.CALORIE));
                            midDuration += cursor.getLong(cursor.getColumnIndex(HealthConstants.Exercise.DURATION));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure while reading, the error goes to the callback and the return
                // skips the JSON result. The finally block still closes the cursor.
                callbackContext.error(e.getClass().getName() + " - " + e.getMessage());
                return;
            } finally {
                if (null != cursor) {
                    // Closing in finally releases the cursor on both the normal path and the error
                    // path.
                    cursor.close();
                }
            }

            JSONObject exercise = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject catid1 = new JSONObject();
            JSONObject catid2 = new JSONObject();
            JSONObject catid3 = new JSONObject();
            JSONArray detail = new JSONArray();
            try{

                JSONArray walkit = new JSONArray();
                JSONObject walk1 = new JSONObject();
                walk1.put("checkupItmNm", "활동시간");
                walk1.put("checkupItmUnit", "분");
                // Integer division by 1000 and then by 60 gives whole minutes, rounded down. For
                // example, 5,430,000 becomes 5430 and then 90.
                walk1.put("checkupItmRst", Long.toString(duration/1000/60));
                walk1.put("categoryNm", "걷기");
                walk1.put("checkupItmRnk", "1");
                walkit.put(walk1);
                JSONObject walk2 = new JSONObject();
                walk2.put("checkupItmNm", "소모열량");
                walk2.put("checkupItmUnit", "Kcal");
                // Float.toString keeps the fraction, so a total of 123.5 is sent as "123.5".
                walk2.put("checkupItmRst", Float.toString(calories));
                walk2.put("categoryNm", "걷기");
                walk2.put("checkupItmRnk", "2");
                walkit.put(walk2);
                catid1.put("catid","99995001");
                catid1.put("data",walkit);
                detail.put(catid1);

                JSONArray midit = new JSONArray();
                JSONObject mid1 = new JSONObject();
                mid1.put("checkupItmNm", "활동시간");
                mid1.put("checkupItmUnit", "분");
                mid1.put("checkupItmRst", Long.toString(midDuration/1000/60));
                mid1.put("categoryNm", "중강도운동");
                mid1.put("checkupItmRnk", "1");
                midit.put(mid1);
                JSONObject mid2 = new JSONObject();
                mid2.put("checkupItmNm", "소모열량");
                mid2.put("checkupItmUnit", "Kcal");
                mid2.put("checkupItmRst", Float.toString(midCalories));
                mid2.put("categoryNm", "중강도운동");
                mid2.put("checkupItmRnk", "2");
                midit.put(mid2);
                catid2.put("catid","99995002");
                catid2.put("data",midit);
                detail.put(catid2);

                JSONArray highit = new JSONArray();
                JSONObject high1 = new JSONObject();
                high1.put("checkupItmNm", "활동시간");
                high1.put("checkupItmUnit", "분");
                high1.put("checkupItmRst", Long.toString(highDuration/1000/60));
                high1.put("categoryNm", "고강도운동");
                high1.put("checkupItmRnk", "1");
                highit.put(high1);
                JSONObject high2 = new JSONObject();
                high2.put("checkupItmNm", "소모열량");
                high2.put("checkupItmUnit", "Kcal");
                high2.put("checkupItmRst", Float.toString(highCalories));
                high2.put("categoryNm", "고강도운동");
                high2.put("checkupItmRnk", "2");
                highit.put(high2);
                catid3.put("catid","99995003");
                catid3.put("data",highit);
                detail.put(catid3);
                data.put("detail",detail);
                // REQ_DAY is read when the result arrives, so it holds whatever the most recent
                // readExerciseForArom call stored.
                exercise.put("checkupDt", REQ_DAY);
                exercise.put("data",data);
            } catch (JSONException e) {
                // A JSON failure is only printed. The partly built object is still logged and sent
                // with OK status.
                e.printStackTrace();
            }
            Log.d(APP_TAG, exercise.toString());
            // A result is sent even when the cursor is null; the totals then stay at zero.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, exercise.toString());
            // Keep-callback leaves the callback context open, so later reads can send further
            // results through it.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    };
    /**
     * Sums only type-1001 records and sends them as one category object with catid 99995001.
     */
    private final ResultListener<HealthDataResolver.ReadResult> mListenerWalk = new ResultListener<HealthDataResolver.ReadResult>() {
        @Override
        public void onResult(HealthDataResolver.ReadResult result) {
            Cursor cursor = null;
            JSONArray resultJSON = new JSONArray();
            float calories = 0;
            long duration = 0;
            try {
                cursor = result.getResultCursor();

                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        // Only type 1001 is summed, and every other record is skipped.
                        if(1001 == cursor.getInt(cursor.getColumnIndex(HealthConstants.Exercise.EXERCISE_TYPE))){
                            calories += cursor.getFloat(cursor.getColumnIndex(HealthConstants.Exercise.CALORIE));
                            duration += cursor.getLong(cursor.getColumnIndex(HealthConstants.Exercise.DURATION));
                        }


                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getClass().getName() + " - " + e.getMessage());
                return;
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }


            JSONObject walk1 = new JSONObject();
            JSONObject walk2 = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray walkit = new JSONArray();
            try {
                walk1.put("checkupItmNm", "활동시간");
                walk1.put("checkupItmUnit", "분");
                // Uses the same minute truncation as the summary, so totals under 60,000 ms report
                // 0.
                walk1.put("checkupItmRst", Long.toString(duration/1000/60));
                walk1.put("categoryNm", "걷기");
                walk1.put("checkupItmRnk", "1");
                walkit.put(walk1);
                walk2.put("checkupItmNm", "소모열량");
                walk2.put("checkupItmUnit", "Kcal");
                walk2.put("checkupItmRst", Float.toString(calories));
                walk2.put("categoryNm", "걷기");
                walk2.put("checkupItmRnk", "2");
                walkit.put(walk2);
                // The reply is the bare category object, with no checkupDt or detail wrapper as
                // the summary has.
                data.put("catid","99995001");
                data.put("data",walkit);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(APP_TAG, resultJSON.toString());
            // The object is sent even if one of the puts above threw, in which case it may lack
            // later keys.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    };
    /**
     * Totals records whose type appears in the eleven-code list. Replies with a single category
     * object, catid 99995003, using the same two-item layout as the summary.
     */
    private final ResultListener<HealthDataResolver.ReadResult> mListenerHighIntensity = new ResultListener<HealthDataResolver.ReadResult>() {
        @Override
        public void onResult(HealthDataResolver.ReadResult result) {
            Cursor cursor = null;
            JSONArray resultJSON = new JSONArray();
            float calories = 0;
            long duration = 0;
            // Holds the same codes as the summary's high list. The summary checks type 1001 before
            // this list, but 1001 is not in it, so both give equal high totals for the same day.
            int[] exerciseIntenseType = {15005,1002,6002,14001,16001,16002,13001,4006,4003,5001,10002};
            try {
                cursor = result.getResultCursor();

                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        if(contains(exerciseIntenseType,cursor.getInt(cursor.getColumnIndex(HealthConstants.Exercise.EXERCISE_TYPE)))){
                            calories += cursor.getFloat(cursor.getColumnIndex(HealthConstants.Exercise.CALORIE));
                            duration += cursor.getLong(cursor.getColumnIndex(HealthConstants.Exercise.DURATION));
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getClass().getName() + " - " + e.getMessage());
                return;
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }


            JSONObject high1 = new JSONObject();
            JSONObject high2 = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray highit = new JSONArray();
            try {
                high1.put("checkupItmNm", "활동시간");
                high1.put("checkupItmUnit", "분");
                // Minutes are rounded down as in the summary, so a total of 119,999 ms reports 1.
                high1.put("checkupItmRst", Long.toString(duration/1000/60));
                high1.put("categoryNm", "고강도운동");
                high1.put("checkupItmRnk", "1");
                highit.put(high1);
                high2.put("checkupItmNm", "소모열량");
                high2.put("checkupItmUnit", "Kcal");
                high2.put("checkupItmRst", Float.toString(calories));
                high2.put("categoryNm", "고강도운동");
                high2.put("checkupItmRnk", "2");
                highit.put(high2);
                data.put("catid","99995003");
                data.put("data",highit);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(APP_TAG, resultJSON.toString());
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    };


    /**
     * Follows the same flow as the high listener, but matches the mid codes and tags the result
     * with catid 99995002.
     */
    private final ResultListener<HealthDataResolver.ReadResult> mListenerMidIntensity = new ResultListener<HealthDataResolver.ReadResult>() {
        @Override
        public void onResult(HealthDataResolver.ReadResult result) {
            Cursor cursor = null;
            float calories = 0;
            long duration = 0;
            // Six codes, without 5001. A 5001 record adds nothing here, while the summary counts
            // it as high, so the mid totals can differ between the two.
            int[] exerciseIntenseType = {11007,8003,3001,6004,11009,6003};
            try {
                cursor = result.getResultCursor();
                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        if(contains(exerciseIntenseType,cursor.getInt(cursor.getColumnIndex(HealthConstants.Exercise.EXERCISE_TYPE)))){
                            calories += cursor.getFloat(cursor.getColumnIndex(HealthConstants.Exercise.CALORIE));
                            duration += cursor.getLong(cursor.getColumnIndex(HealthConstants.Exercise.DURATION));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getClass().getName() + " - " + e.getMessage());
                return;
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }

            JSONObject mid1 = new JSONObject();
            JSONObject mid2 = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray midit = new JSONArray();
            try{
                mid1.put("checkupItmNm", "활동시간");
                mid1.put("checkupItmUnit", "분");
                // Whole minutes are rounded down. For example, 1,800,000 ms gives 30.
                mid1.put("checkupItmRst", Long.toString(duration/1000/60));
                mid1.put("categoryNm", "중강도운동");
                mid1.put("checkupItmRnk", "1");
                midit.put(mid1);
                mid2.put("checkupItmNm", "소모열량");
                mid2.put("checkupItmUnit", "Kcal");
                mid2.put("checkupItmRst", Float.toString(calories));
                mid2.put("categoryNm", "중강도운동");
                mid2.put("checkupItmRnk", "2");
                midit.put(mid2);
                data.put("catid","99995002");
                data.put("data",midit);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(APP_TAG, data.toString());
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data.toString());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    };

    /**
     * Starts an asynchronous read of one day's records of the given type; mListener runs later
     * with the result, and if read() throws here the call is answered with the error.
     */
    private void readHealthConstant(String date, String dataTypeName, String[] proList, final ResultListener<HealthDataResolver.ReadResult> mListener) {
        // A new resolver is built on the shared store for every request.
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);

        // Set time range from the start of the given day to one day later
        long startTime = getStartUtcTime(date);
        // For example, local midnight of 2021-03-05 plus 86,400,000 ms is the next local midnight
        // on a day with no clock change.
        long endTime = startTime + ONE_DAY;

        // The start is midnight and the end, the next midnight, is excluded, so each record
        // falls in exactly one day.
        Filter filterStart = Filter.and(Filter.greaterThanEquals("start_time", startTime),
                Filter.lessThan("start_time", endTime));

        // Create a read request
        ReadRequest request = new ReadRequest.Builder()
                // Set the data type
                .setDataType(dataTypeName)
                .setProperties(proList)
                .setFilter(filterStart)
                .build();

        try {
            // Only attaches the listener; the cursor is consumed and closed in onResult. If
            // issuing the read throws, the error is reported at once and no listener is attached
            // for this request.
            resolver.read(request).setResultListener(mListener);
        } catch (Exception e) {
            Log.e(APP_TAG, e.getClass().getName() + " - " + e.getMessage());
            callbackContext.error(e.getClass().getName() + " - " + e.getMessage());
        }
    }
    /**
     * Filters on the field named by condition and includes both ends, so a record exactly at
     * endTime matches, unlike the day read's exclusive end. Failures are reported the same way as
     * in the day version.
     */
    private void readHealthConstant(long startTime, long endTime, String condition, String dataTypeName, String[] proList, final ResultListener<HealthDataResolver.ReadResult> mListener) {
        HealthDataResolver resolver = new HealthDataResolver(mStore, null);

        Filter filterStart = Filter.and(Filter.greaterThanEquals(condition, startTime),
                Filter.lessThanEquals(condition, endTime));

        // Create a read request
        ReadRequest request = new ReadRequest.Builder()
                // Set the data type
                .setDataType(dataTypeName)
                .setProperties(proList)
                .setFilter(filterStart)
                .build();

        try {
            resolver.read(request).setResultListener(mListener);
        } catch (Exception e) {
            Log.e(APP_TAG, e.getClass().getName() + " - " + e.getMessage());
            callbackContext.error(e.getClass().getName() + " - " + e.getMessage());
        }
    }

    /**
     * 특정 날짜의 시작 시각(기기 기본 시간대 기준)을 epoch 밀리초로 획득한다
     */
    private static long getStartUtcTime(String date) {
        Date uDate = null;
        // Appending 00:00:00 fixes the time at the start of the day and gives the string the full
        // pattern the parser expects.
        String localTime = date + " 00:00:00";
        try
        {
            // The parser uses the device's default time zone. For example, in a UTC+9 zone
            // "2021-03-05" gives the instant 2021-03-04 15:00 UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            uDate = sdf.parse(localTime);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return uDate.getTime();
    }

    /**
     * Returns 00:00:01 local time on the given day, rewritten as a UTC yyyy-MM-dd HH:mm:ss string,
     * or null if parsing fails.
     */
    private static String getUTC(String date) {
        // 날짜 생성하기위해 년,월,일,시,분,초만 파싱
        String localTime = date + " 00:00:01";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date GMTDate = null;
        try {
            GMTDate = sdf.parse(localTime);
            // The zone is switched only after parsing, so parsing uses the default zone and
            // formatting uses UTC. For example, in UTC+9 "2021-03-05" yields "2021-03-04
            // 15:00:01".
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sdf.format(GMTDate);
    }

    /**
     * Takes a full yyyy-MM-dd HH:mm:ss string and returns it shifted back by the default zone's
     * offset at that instant. If parsing fails, the input is returned unchanged.
     */
    private static String localtimeToUTC(String date1){
        String strResult = date1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone tz = TimeZone.getDefault();
            Date date = sdf.parse(date1);
            long msFromEpochGmt = date.getTime();


            // gives you the offset in ms from GMT at the given date
            int offsetFromUTC = tz.getOffset(msFromEpochGmt);

            long  result = msFromEpochGmt - offsetFromUTC;
            // Subtracting the offset and formatting again in the default zone turns the local wall
            // time into the UTC wall time. For example, in UTC+9 "2021-03-05 09:00:00" becomes
            // "2021-03-05 00:00:00".
            strResult = sdf.format(result);

            strResult = strResult.replace("+0000", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
    /**
     * Scans input in order and stops at the first match. It returns false for an empty array, and
     * repeated codes do not change the result.
     */
    private static boolean contains(int[] input, int value){
        return Arrays.stream(input).anyMatch(element -> element == value);
    }

}
