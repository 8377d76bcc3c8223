/*
 * Reads the stored records straight away on the caller's thread: the listener runs inside
 * setResultListener itself.
 */
package com.samsung.android.sdk.healthdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;

import java.util.function.Predicate;

// Stand-in for the Samsung Health SDK (not served by any registry): reads the records that
// HealthApp holds. A read gives a Cursor over the records of the request's data type that pass
// its filter, with the requested properties as columns; the result goes to the listener as soon
// as one is set.
public class HealthDataResolver {
    private final HealthDataStore mStore;

    /**
     * The handler is ignored in this stub, unlike the SDK, which invokes the result listener on
     * the given handler's thread.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        mStore = store;
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        if (!mStore.isConnected()) {
            throw new IllegalStateException("The health data service is not connected");
        }
        MatrixCursor cursor = new MatrixCursor(request.mProperties);
        for (ContentValues record : HealthApp.records(request.mDataType)) {
            if (request.mFilter == null || request.mFilter.mTest.test(record)) {
                Object[] row = new Object[request.mProperties.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = record.get(request.mProperties[i]);
                }
                cursor.addRow(row);
            }
        }
        ReadResult result = new ReadResult(cursor);
        return listener -> listener.onResult(result);
    }

    public static class Filter {
        private final Predicate<ContentValues> mTest;

        private Filter(Predicate<ContentValues> test) {
            mTest = test;
        }

        public static Filter and(Filter first, Filter... others) {
            Predicate<ContentValues> test = first.mTest;
            for (Filter other : others) {
                test = test.and(other.mTest);
            }
            return new Filter(test);
        }

        public static Filter greaterThanEquals(String property, long value) {
            return new Filter(record -> record.getAsLong(property) != null && record.getAsLong(property) >= value);
        }

        public static Filter lessThan(String property, long value) {
            return new Filter(record -> record.getAsLong(property) != null && record.getAsLong(property) < value);
        }

        public static Filter lessThanEquals(String property, long value) {
            return new Filter(record -> record.getAsLong(property) != null && record.getAsLong(property) <= value);
        }
    }

    public static class ReadRequest {
        private final String mDataType;
        private final String[] mProperties;
        private final Filter mFilter;

        private ReadRequest(Builder builder) {
            mDataType = builder.mDataType;
            mProperties = builder.mProperties;
            mFilter = builder.mFilter;
        }

        public static class Builder {
            private String mDataType;
            private String[] mProperties;
            private Filter mFilter;

            public Builder setDataType(String dataType) {
                mDataType = dataType;
                return this;
            }

            public Builder setProperties(String[] properties) {
                mProperties = properties;
                return this;
            }

            public Builder setFilter(Filter filter) {
                mFilter = filter;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(this);
            }
        }
    }

    public static class ReadResult {
        private final Cursor mCursor;

        ReadResult(Cursor cursor) {
            mCursor = cursor;
        }

        public Cursor getResultCursor() {
            return mCursor;
        }
    }
}
