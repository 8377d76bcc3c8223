package example;

import android.content.ContentValues;

import com.samsung.android.sdk.healthdata.HealthApp;
import com.samsung.android.sdk.healthdata.HealthConstants;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

// Runs the calls of a file (-Dcalls=FILE) through the plugins, one JSON array a line:
//   ["SERVICE", "ACTION", arg...]   a call; an argument "$N" is the answer of the N-th call
//   ["exercise", "yyyy-MM-dd HH:mm", exerciseType, minutes, kcal]   a record put in Samsung Health
// and prints each call's status and answer.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        List<String> answers = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines and # lines are not calls, so they take no number for $N.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            // Records take no number either.
            if (call.getString(0).equals("exercise")) {
                recordExercise(call.getString(1), call.getInt(2), call.getInt(3), (float) call.getDouble(4));
                continue;
            }
            JSONArray args = new JSONArray();
            for (int i = 2; i < call.length(); i++) {
                String arg = call.getString(i);
                // $N counts calls from 1, so $2 is the second call's answer. It must name an
                // earlier call.
                args.put(arg.matches("\\$\\d+") ? answers.get(Integer.parseInt(arg.substring(1)) - 1) : arg);
            }
            PluginResult result = host.exec(call.getString(0), call.getString(1), args);
            // null keeps the numbering when a call gives no answer.
            answers.add(result == null ? null : result.getStrMessage());
            System.out.println(answers.size() + " " + call.getString(0) + "." + call.getString(1) + " -> "
                    + (result == null ? "no answer" : PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage()));
        }
    }

    // Puts an exercise record that starts at the given local time into the Samsung Health app.
    public static void recordExercise(String localStart, int exerciseType, int minutes, float kcal) throws Exception {
        // The time is read in the default time zone. TIME_OFFSET keeps that zone's offset at the
        // start in milliseconds, for example 32400000 for +9 h.
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(localStart).getTime();
        ContentValues record = new ContentValues();
        record.put(HealthConstants.Exercise.START_TIME, start);
        // 60000L makes the product a long, so long exercises cannot overflow int.
        record.put(HealthConstants.Exercise.END_TIME, start + minutes * 60000L);
        record.put(HealthConstants.Exercise.TIME_OFFSET, TimeZone.getDefault().getOffset(start));
        record.put(HealthConstants.Exercise.DURATION, minutes * 60000L);
        record.put(HealthConstants.Exercise.CALORIE, kcal);
        record.put(HealthConstants.Exercise.EXERCISE_TYPE, exerciseType);
        HealthApp.record(HealthConstants.Exercise.HEALTH_DATA_TYPE, record);
    }
}
