/*
 * Plain mutable record of one shift, with public fields. Two methods turn the source and employer
 * codes into display text.
 */
package com.vellavex.shiftsalary;

public class Shift {
    public static final String MASSAGE = "MASSAGE";
    public static final String AXEL = "AXEL";
    public static final String THUMB = "THUMB";
    public static final String AIRE = "AIRE";

    public long id;
    public long startMillis;
    public long endMillis;
    public String employer;
    public double shiftHours;
    public String massageMinutesCsv;
    public double earnedAmount;
    public boolean completed;
    public String source;
    public String note;

    /**
     * Prefixes are tested in this order. A null or unmatched source falls through to "Manual", and
     * "calendar" has no colon, so it matches any source that starts with that word.
     */
    public String sourceLabel() {
        if (source != null && source.startsWith("smartplan:")) return "Smartplan";
        if (source != null && source.startsWith("runtime:")) return "Chat";
        if (source != null && source.startsWith("budget-recovery:")) return "Recovered";
        if (source != null && source.startsWith("calendar")) return "Calendar";
        if ("quick-log".equals(source)) return "Quick log";
        return "Manual";
    }

    /**
     * Any employer code other than the three constants checked here, including MASSAGE and null,
     * gets the default name.
     */
    public String employerName() {
        if (AXEL.equals(employer)) return "Axelssons Spa";
        if (THUMB.equals(employer)) return "Thumb Massage";
        if (AIRE.equals(employer)) return "Aire";
        return "Massage Kompagniet";
    }
}
