package com.samsung.android.sdk.healthdata;

// Stand-in for the Samsung Health SDK (not served by any registry): the exercise data type's
// name and the property names that the project reads.
public class HealthConstants {
    public static final class Exercise {
        public static final String HEALTH_DATA_TYPE = "com.samsung.health.exercise";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
        public static final String TIME_OFFSET = "time_offset";
        public static final String CALORIE = "calorie";
        public static final String DURATION = "duration";
        public static final String EXERCISE_TYPE = "exercise_type";
    }
}
