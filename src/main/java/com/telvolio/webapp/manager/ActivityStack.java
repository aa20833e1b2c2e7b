/*
 * Tracks open activities in one shared list so they can all be closed at once. Activities join
 * with add and leave with remove, and finishAll finishes every tracked activity that is not
 * already finishing and then empties the list.
 */
package com.telvolio.webapp.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
    private static final ActivityStack INSTANCE = new ActivityStack();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public void add(Activity activity) {
        activities.add(activity);
    }

    public void remove(Activity activity) {
        activities.remove(activity);
    }

    public void finishAll() {
        // A copy is iterated so that changes to the list during the loop cannot break the
        // iteration.
        for (Activity a : new ArrayList<>(activities)) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
        activities.clear();
    }
}
