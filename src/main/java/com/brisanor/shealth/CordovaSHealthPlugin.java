/*
 * Answers Cordova calls for Samsung Health exercise totals of one day. pluginInitialize opens one
 * HealthDataStore connection, which every later call shares. execute then hands each of the four
 * read actions to a new DataCollector, together with the activity and that call's callback. An
 * unknown action returns false.
 */
package com.brisanor.shealth;

import android.util.Log;

import com.samsung.android.sdk.healthdata.HealthDataStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

// Samsung Health exercise plugin class
public class CordovaSHealthPlugin extends CordovaPlugin {
    String APP_TAG = "CordovaSHealthPlugin";
    private HealthDataStore mStore;

    @Override
    protected void pluginInitialize() {
        // mConnectionListener is a field initialiser, so it already holds its listener when
        // pluginInitialize runs, even though it is declared further down.
        mStore = new HealthDataStore(cordova.getActivity(), mConnectionListener);
        mStore.connectService();
    }

    // Each read answers through callbackContext; argument 0 is the day, yyyy-MM-dd.
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A collector is made per call and owns only that call's callbackContext; the store is the
        // one shared connection.
        DataCollector collector = new DataCollector(mStore, cordova.getActivity(), callbackContext);
        switch (action) {
            case "readExerciseForArom":
                // getString(0) throws JSONException when the day is missing, and Cordova answers
                // that call with JSON_EXCEPTION.
                collector.readExerciseForArom(args.getString(0));
                break;
            case "readHealthWalk":
                collector.readHealthWalk(args.getString(0));
                break;
            case "readHealthHighIntensity":
                collector.readHealthHighIntensity(args.getString(0));
                break;
            case "readHealthMidIntensity":
                collector.readHealthMidIntensity(args.getString(0));
                break;
            default:
                // Returning false makes Cordova answer INVALID_ACTION.
                return false;
        }
        // True only says that the action was taken; the answer itself arrives later through
        // callbackContext.
        return true;
    }

    private final HealthDataStore.ConnectionListener mConnectionListener = new HealthDataStore.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(APP_TAG, "Health data service is connected.");
        }
    };
}
