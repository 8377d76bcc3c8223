package com.samsung.android.sdk.healthdata;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the Samsung Health app, which holds the records that the user recorded on the
// phone. record() is the one way for the example and the tests to add a record.
public class HealthApp {
    private static final Map<String, List<ContentValues>> RECORDS = new HashMap<>();

    // Adds one record of dataType (e.g. HealthConstants.Exercise.HEALTH_DATA_TYPE).
    public static synchronized void record(String dataType, ContentValues properties) {
        RECORDS.computeIfAbsent(dataType, type -> new ArrayList<>()).add(new ContentValues(properties));
    }

    static synchronized List<ContentValues> records(String dataType) {
        return new ArrayList<>(RECORDS.getOrDefault(dataType, Collections.emptyList()));
    }
}
