/*
 * Tests the rules that need no screen: pay-period boundaries and labels in SalaryUtils, the Danish
 * AM and tax deductions with their clamping, minute parsing, Shift's source labels and employer
 * names, and SecurityHelper's PIN checks. The helper at() puts each date at noon UTC, and most
 * period checks use UTC as the zone, so no date slides to its neighbour; the Copenhagen case below
 * changes the zone on purpose.
 */
package com.vellavex.shiftsalary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final ZoneId UTC = ZoneOffset.UTC;

    private static long at(String date) {
        // Noon keeps the instant on the given date even after a shift of several hours.
        return LocalDate.parse(date).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static String range(SalaryUtils.PeriodRange period) {
        // Formats start..end and the label as one string, so each case is a single comparison.
        return period.start + ".." + period.end + " " + period.label;
    }

    @Test
    public void periodsTurnAtTheirFirstDay() {
        // Massage periods turn on the 20th: 20 December 2026 opens the period labelled January
        // 2027, while the 19th still belongs to December's.
        assertEquals("2026-12-20..2027-01-19 January 2027", range(SalaryUtils.massagePeriod(at("2026-12-20"), UTC)));
        assertEquals("2026-11-20..2026-12-19 December 2026", range(SalaryUtils.massagePeriod(at("2026-12-19"), UTC)));
        // With a first day of 15, 10 March falls in the period from 15 February to 14 March,
        // labelled March; 15 March opens April's.
        assertEquals("2026-02-15..2026-03-14 March 2026", range(SalaryUtils.payPeriod(at("2026-03-10"), UTC, 15)));
        assertEquals("2026-03-15..2026-04-14 April 2026", range(SalaryUtils.payPeriod(at("2026-03-15"), UTC, 15)));
        // A first day of 0 gives the calendar month.
        assertEquals("2026-02-01..2026-02-28 February 2026", range(SalaryUtils.payPeriod(at("2026-02-10"), UTC, 0)));
        // With a first day of 31, 31 January falls in the period from 28 January to 27 February,
        // labelled February.
        assertEquals("2026-01-28..2026-02-27 February 2026", range(SalaryUtils.payPeriod(at("2026-01-31"), UTC, 31)));
        long lateJanuaryUtc = LocalDate.parse("2026-01-31").atTime(23, 30).toInstant(ZoneOffset.UTC).toEpochMilli();
        // 23:30 UTC on 31 January is 00:30 on 1 February in Copenhagen in winter, so the Axelssons
        // label depends on the zone passed.
        assertEquals("January 2026", SalaryUtils.axelPeriodLabel(lateJanuaryUtc, UTC));
        assertEquals("February 2026", SalaryUtils.axelPeriodLabel(lateJanuaryUtc, ZoneId.of("Europe/Copenhagen")));
    }

    @Test
    public void estimatesDeductInOrderAndClamp() {
        // Gross 1000: AM 8% is 80; (1000 - 80 - 420) = 500 taxed at 40% is 200; net is 1000 - 80 -
        // 200 = 720.
        SalaryUtils.DanishBreakdown estimate = SalaryUtils.danishEstimateFromGross(1000, 8, 40, 420);
        assertEquals(80, estimate.amContribution, 1e-9);
        assertEquals(200, estimate.tax, 1e-9);
        assertEquals(720, estimate.net, 1e-9);
        // An allowance of 5000 exceeds the 920 left after AM, so the tax is clamped to 0 rather
        // than going negative.
        assertEquals(0, SalaryUtils.danishEstimateFromGross(1000, 8, 40, 5000).tax, 1e-9);
        assertEquals(0, SalaryUtils.danishEstimateFromGross(-50, 8, 40, 0).net, 1e-9);
        // 90 minutes at 300 per hour is 450, and with zero deductions that is the net.
        assertEquals(450, SalaryUtils.danishEstimate(90, 300, 0, 0, 0).net, 1e-9);
        // 10 hours at 200 is 2000; keeping 60% after a 40% stake gives 1200, and a 150% stake is
        // clamped to 0.
        assertEquals(1200, SalaryUtils.axelNet(10, 200, 40), 1e-9);
        assertEquals(0, SalaryUtils.axelNet(10, 200, 150), 1e-9);
        assertEquals(0, SalaryUtils.hourlyGross(-2, 100), 1e-9);
        // Only 30 and 45 count, making 75; "x" and -5 add nothing, and null gives 0.
        assertEquals(75, SalaryUtils.totalMinutes("30, 45,x,-5"));
        assertEquals(0, SalaryUtils.totalMinutes(null));
    }

    @Test
    public void sourceLabelsAndEmployerNamesFollowTheirOrder() {
        // "quick-log" maps to "Quick log" only when it stands alone; "quick-log:3" and null both
        // show "Manual".
        String[][] cases = {{"smartplan:calendar", "Smartplan"}, {"runtime:1", "Chat"}, {"budget-recovery:2", "Recovered"},
                {"calendar-import", "Calendar"}, {"quick-log", "Quick log"}, {"quick-log:3", "Manual"}, {null, "Manual"}};
        Shift shift = new Shift();
        for (String[] item : cases) {
            shift.source = item[0];
            // The source string is the assertion message, so a failure names its case.
            assertEquals(item[0], item[1], shift.sourceLabel());
        }
        // A new Shift with no employer set is named Massage Kompagniet.
        assertEquals("Massage Kompagniet", shift.employerName());
        shift.employer = Shift.THUMB;
        assertEquals("Thumb Massage", shift.employerName());
    }

    @Test
    public void pinChecksFailWithNoPinStored() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SecurityHelper.hasPin(context));
        // With no PIN stored, every check fails, even for empty input.
        assertFalse(SecurityHelper.verifyPin(context, ""));
        SecurityHelper.savePin(context, "0000");
        assertTrue(SecurityHelper.hasPin(context));
        assertTrue(SecurityHelper.verifyPin(context, "0000"));
        assertFalse(SecurityHelper.verifyPin(context, "0001"));
    }
}
