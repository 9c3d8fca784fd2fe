/*
 * Stand-in for the salary budget sync: the budget service it talks to is not part of this project.
 * A request only records its time in the settings, under "salary_budget_sync_requested".
 */
package com.vellavex.shiftsalary;

import android.content.Context;

public final class SalaryBudgetSync {
    private SalaryBudgetSync() {}

    public static void requestSync(Context context) {
        SecurityHelper.prefs(context).edit()
                .putLong("salary_budget_sync_requested", System.currentTimeMillis()).apply();
    }
}
