/*
 * Pay arithmetic and pay-period date ranges, all in stateless static methods. The gross methods
 * treat negative inputs as zero, and danishEstimate converts minutes to gross before
 * danishEstimateFromGross deducts a percentage contribution and then taxes only the part above an
 * allowance. The period methods turn an epoch-millis instant into a local date in the given zone,
 * pick an inclusive start and end around a cut-off day, and label the range with the month of its
 * end. totalMinutes sums a comma-separated minutes list.
 */
package com.vellavex.shiftsalary;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class SalaryUtils {
    private SalaryUtils() {}

    /**
     * Negative hours or rate count as zero, so the result is never negative: -2 hours at 150 gives
     * 0.
     */
    public static double axelGross(double hours, double rate) {
        return Math.max(0, hours) * Math.max(0, rate);
    }

    /**
     * The stake is clamped to 0–100 first: 8 hours at 200 with a stake of 25 gives 1600 × 0.75 =
     * 1200.
     */
    public static double axelNet(double hours, double rate, double stakePercent) {
        return axelGross(hours, rate) * (1 - clampPercent(stakePercent) / 100.0);
    }

    /**
     * Minutes become fractional hours: 90 minutes at 300 gives 1.5 × 300 = 450.
     */
    public static double massageGross(int minutes, double rate) {
        return Math.max(0, minutes) / 60.0 * Math.max(0, rate);
    }

    public static double hourlyGross(double hours, double rate) {
        return Math.max(0, hours) * Math.max(0, rate);
    }

    public static double thumbGross(double amount) {
        return Math.max(0, amount);
    }

    public static DanishBreakdown danishEstimate(int minutes, double rate,
                                                 double contributionPercent,
                                                 double taxPercent,
                                                 double monthlyAllowance) {
        double gross = massageGross(minutes, rate);
        return danishEstimateFromGross(gross, contributionPercent, taxPercent, monthlyAllowance);
    }

    public static DanishBreakdown danishEstimateFromGross(double gross, double contributionPercent,
                                                          double taxPercent, double monthlyAllowance) {
        gross = Math.max(0, gross);
        // The contribution is taken from the full gross, and tax is then worked out on what is
        // left. Because the percentage is at most 100, the contribution never exceeds gross, so
        // net always equals gross minus contribution minus tax.
        double contribution = gross * clampPercent(contributionPercent) / 100.0;
        double taxable = Math.max(0, gross - contribution);
        // Only the amount above the allowance is taxed, and a negative allowance counts as zero.
        // For gross 10000, contribution 8, allowance 4000 and tax 37: 800 is deducted, 9200 is
        // taxable, tax is 5200 × 0.37 = 1924 and net is 7276.
        double tax = Math.max(0, taxable - Math.max(0, monthlyAllowance))
                * clampPercent(taxPercent) / 100.0;
        double net = Math.max(0, taxable - tax);
        return new DanishBreakdown(gross, contribution, tax, net);
    }

    public static String axelPeriodLabel(long millis, ZoneId zone) {
        // The label is the full English month name followed by the four-digit year, taken from the
        // local date in the given zone.
        YearMonth month = YearMonth.from(Instant.ofEpochMilli(millis).atZone(zone).toLocalDate());
        return month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
    }

    public static PeriodRange massagePeriod(long millis, ZoneId zone) {
        LocalDate date = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
        LocalDate start;
        LocalDate end;
        // Periods run from the 20th to the 19th of the next month. A date on the 25th gives the
        // 20th of that month to the 19th of the next; a date on the 5th gives the 20th of the
        // previous month to the 19th of this one.
        if (date.getDayOfMonth() >= 20) {
            start = date.withDayOfMonth(20);
            end = date.plusMonths(1).withDayOfMonth(19);
        } else {
            start = date.minusMonths(1).withDayOfMonth(20);
            end = date.withDayOfMonth(19);
        }
        String label = YearMonth.from(end).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
        return new PeriodRange(start, end, label);
    }

    public static PeriodRange payPeriod(long millis, ZoneId zone, int payDay) {
        // Clamping to 1–28 lets withDayOfMonth(payDay) work in every month: 0 becomes 1 and 31
        // becomes 28.
        payDay = Math.max(1, Math.min(28, payDay));
        LocalDate date = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
        LocalDate start;
        LocalDate end;
        // A pay day of 1 means plain calendar months. Otherwise, with a pay day of 15, a date on
        // the 20th gives the 15th to the 14th of the next month, and a date on the 3rd gives the
        // 15th of the previous month to the 14th.
        if (payDay == 1) {
            start = date.withDayOfMonth(1);
            end = date.withDayOfMonth(date.lengthOfMonth());
        } else if (date.getDayOfMonth() >= payDay) {
            start = date.withDayOfMonth(payDay);
            LocalDate next = date.plusMonths(1);
            end = next.withDayOfMonth(Math.min(payDay - 1, next.lengthOfMonth()));
        } else {
            LocalDate previous = date.minusMonths(1);
            start = previous.withDayOfMonth(Math.min(payDay, previous.lengthOfMonth()));
            end = date.withDayOfMonth(Math.min(payDay - 1, date.lengthOfMonth()));
        }
        String label = YearMonth.from(end).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
        return new PeriodRange(start, end, label);
    }

    public static int totalMinutes(String csv) {
        if (csv == null || csv.trim().isEmpty()) return 0;
        int total = 0;
        // Each piece is trimmed and parsed. Pieces that are not numbers are skipped and negative
        // values count as zero, so "30, 45,x,-10" gives 75.
        for (String part : csv.split(",")) {
            try {
                total += Math.max(0, Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {}
        }
        return total;
    }

    /**
     * Values are limited to 0–100: 150 becomes 100 and -5 becomes 0.
     */
    private static double clampPercent(double percent) {
        return Math.max(0, Math.min(100, percent));
    }

    /**
     * Immutable holder for the four amounts that danishEstimateFromGross computes.
     */
    public static final class DanishBreakdown {
        public final double gross;
        public final double amContribution;
        public final double tax;
        public final double net;

        public DanishBreakdown(double gross, double amContribution, double tax, double net) {
            this.gross = gross;
            this.amContribution = amContribution;
            this.tax = tax;
            this.net = net;
        }
    }

    /**
     * Immutable date range whose start and end are both inclusive, as the 19th/20th boundaries
     * show, with a label naming the month of end.
     */
    public static final class PeriodRange {
        public final LocalDate start;
        public final LocalDate end;
        public final String label;

        public PeriodRange(LocalDate start, LocalDate end, String label) {
            this.start = start;
            this.end = end;
            this.label = label;
        }
    }
}
