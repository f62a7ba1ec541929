/*
 * Collects timing samples per statistics category and logs their count and average through Timber.
 * Each category in StatisticsType.all gets a sample list and a LastBounce. onStat appends a sample
 * and hands the bouncer a task that logs the list and then clears it, so LastBounce decides when
 * logging happens.
 */
package com.allatra.commons.statistics;

import android.util.SparseArray;

import com.allatra.commons.utils.LogUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.bounce.Bounce;
import com.allatra.commons.utils.bounce.LastBounce;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PerformanceStatistics {
    private final SparseArray<List<Long>> stats = new SparseArray<>();
    private final SparseArray<Bounce> bouncers = new SparseArray<>();

    public PerformanceStatistics() {
        // StatisticsTypeUnknown is left out of all, so it gets no list or bouncer.
        for (@StatisticsType int category : StatisticsType.all) {
            stats.put(category, new ArrayList<>());
            bouncers.put(category, new LastBounce());
        }
    }

    public void onStat(@StatisticsType int category, long timeInNanos) {
        // For a category with no list, such as StatisticsTypeUnknown, get returns null and add
        // throws NullPointerException.
        List<Long> categoryStats = stats.get(category);
        categoryStats.add(timeInNanos);
        bouncers.get(category).call(() -> {
            // Logging must come before clearing, because logStats reads this same list and returns
            // early when it is empty.
            logStats(category);
            stats.get(category).clear();
        });
    }

    private void logStats(@StatisticsType int category) {
        List<Long> statsList = stats.get(category);
        long count = statsList.size();
        // With no samples it returns without logging, which also keeps the division below from
        // dividing by zero.
        if (count == 0) {
            return;
        }
        long sum = 0;
        for (Long stat : statsList) {
            sum += stat;
        }
        // Integer division truncates. For example, samples of 3 and 4 nanoseconds give a sum of 7,
        // a count of 2 and an average of 3.
        long averageNanos = sum / count;
        String readable = LogUtils.nanosToReadable(averageNanos);
        // Each tracked category logs its sample count and readable average under its own label.
        switch (category) {
            case StatisticsType.StatisticsTypeBatchLoad:
                Timber.d("Batch loading %s times, %sMS", count, readable);
                break;
            case StatisticsType.StatisticsTypeBatchDraw:
                Timber.d("Batch draw %s times, %sMS", count, readable);
                break;
            case StatisticsType.StatisticsTypeBatchResize:
                Timber.d("Batch resize %s times, %sMS", count, readable);
                break;
            case StatisticsType.StatisticsTypeDataMerge:
                Timber.d("Data merge %s times, %sMS", count, readable);
                break;
            case StatisticsType.StatisticsTypeRecyclerBind:
                Timber.d("List bind %s times, %sMS", count, readable);
                break;
            case StatisticsType.StatisticsTypeCalendarBind:
                Timber.d("Calendar bind %s times, %sMS", count, readable);
                break;
            case StatisticsType.StatisticsTypeTextCompile:
                Timber.d("Text compile %s times, %sMS", count, readable);
                break;
            case StatisticsType.StatisticsTypeBatchPreload:
                Timber.d("Batch preload %s times, %sMS", count, readable);
                break;
            case StatisticsType.StatisticsTypeExpressionEvaluation:
                Timber.d("Expression evaluated %s times, %sMS", count, readable);
                break;
            default:
                // Reached only for a category that has no case above; every value in all has one.
                Assertions.fail("Unknown statistics category %s!", category);
                break;
        }
    }

    /**
     * Source-retained int constants that name the categories; values 1 to 9 are the tracked ones.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatisticsType {
        int StatisticsTypeUnknown = 0;
        int StatisticsTypeDataMerge = 1;
        int StatisticsTypeBatchLoad = 2;
        int StatisticsTypeBatchDraw = 3;
        int StatisticsTypeRecyclerBind = 4;
        int StatisticsTypeCalendarBind = 5;
        int StatisticsTypeBatchPreload = 6;
        int StatisticsTypeBatchResize = 7;
        int StatisticsTypeTextCompile = 8;
        int StatisticsTypeExpressionEvaluation = 9;

        int[] all = {
                StatisticsTypeDataMerge, StatisticsTypeBatchLoad, StatisticsTypeBatchDraw, StatisticsTypeRecyclerBind,
                StatisticsTypeCalendarBind, StatisticsTypeBatchPreload,
                StatisticsTypeBatchResize, StatisticsTypeTextCompile, StatisticsTypeExpressionEvaluation
        };
    }
}
