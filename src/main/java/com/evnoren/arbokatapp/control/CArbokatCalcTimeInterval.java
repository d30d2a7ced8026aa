/*
 * A singleton that labels the control interval a date falls in (month, quarter, half-year or
 * season) and builds a sorted map of such labels to date strings. init picks the interval type;
 * set stores a date with its label in kontrollIntervallDate and kontrollIntervallText; setNext
 * moves one interval on from the given date and relabels; the getters return the last result.
 * getArrayOfDates chains set and setNext, so those two fields are shared state overwritten by
 * every call.
 */
package com.evnoren.arbokatapp.control;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

public class CArbokatCalcTimeInterval {

    private static CArbokatCalcTimeInterval instance;
    /**
     * The formatters are instance fields that are re-pointed with setCalendar before use;
     * formatter_yy and formatter_yy2 are kept apart so that two different years can be formatted
     * within one label.
     */
    private final DateFormat formatter_MM = new SimpleDateFormat("MM", Locale.getDefault());
    private final DateFormat formatter_MMMM = new SimpleDateFormat("MMMM", Locale.getDefault());
    private final DateFormat formatter_yy = new SimpleDateFormat("yy", Locale.getDefault());
    private final DateFormat formatter_yy2 = new SimpleDateFormat("yy", Locale.getDefault());
    /**
     * Quarters apply until init chooses another type.
     */
    private EnumTimeIntervall currentIntervallType = EnumTimeIntervall.Quartal;
    private String kontrollIntervallText;
    private Date kontrollIntervallDate;

    public static CArbokatCalcTimeInterval getInstance() {
        if (instance == null)
            instance = new CArbokatCalcTimeInterval();
        return instance;
    }

    private CArbokatCalcTimeInterval() {
    }

    /**
     * idTakt 0 selects months, 2 half-years and 3 seasons; 1 and every other value fall back to
     * quarters.
     */
    public void init(int idTakt) {
        if (idTakt == 0)
            currentIntervallType = EnumTimeIntervall.Monat;
        else if (idTakt == 2)
            currentIntervallType = EnumTimeIntervall.Halbjahr;
        else if (idTakt == 3)
            currentIntervallType = EnumTimeIntervall.Jahreszeit;
        else
            currentIntervallType = EnumTimeIntervall.Quartal;
    }

    public String getKontrollIntervallText() {
        return kontrollIntervallText;
    }

    public Date getKontrollIntervallDate() {
        return kontrollIntervallDate;
    }

    /**
     * The label of today is mapped to today's date string, then setNext is applied repeatedly,
     * each step moving later in time. The month count becomes an interval count by integer
     * division, e.g. quarters with 12 gives 4 and the loop runs 5 times, yielding 6 entries. Keys
     * sort as text, which keeps time order because a space sorts before '/', e.g. "<Y> SH" before
     * "<Y>/<yy> WH". A label produced twice overwrites the earlier entry.
     */
    public TreeMap<String, String> getArrayOfDates(int howManyMonthsBack) {
        TreeMap<String, String> dates = new TreeMap<>();
        Calendar c = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        set(c.getTime());
        // Integer division truncates, so 7 months in quarter mode becomes 2 steps, and fewer than
        // 3 becomes 0, which still yields one step after today.
        if (currentIntervallType == EnumTimeIntervall.Quartal || currentIntervallType == EnumTimeIntervall.Jahreszeit)
            howManyMonthsBack /= 3;
        else if (currentIntervallType == EnumTimeIntervall.Halbjahr)
            howManyMonthsBack /= 6;

        dates.put(kontrollIntervallText, CUtil.getDateString(c.getTime()));
        for (int i = 0; i <= howManyMonthsBack; i++) {
            setNext(kontrollIntervallDate);
            next.setTime(kontrollIntervallDate);
            // The stored date keeps today's day of month and time of day, not the start of the
            // interval.
            dates.put(kontrollIntervallText, CUtil.getDateString(next.getTime()));
        }
        return dates;
    }

    public void set(Date d) {
        if (currentIntervallType == EnumTimeIntervall.Halbjahr) {
            setHalbjahr(d);
        } else if (currentIntervallType == EnumTimeIntervall.Jahreszeit) {
            setJahreszeit(d);
        } else if (currentIntervallType == EnumTimeIntervall.Monat) {
            setMonth(d);
        } else if (currentIntervallType == EnumTimeIntervall.Quartal) {
            setQuarter(d);
        }
    }

    public void setNext(Date d) {
        if (currentIntervallType == EnumTimeIntervall.Halbjahr) {
            setNextHalbjahr(d);
        } else if (currentIntervallType == EnumTimeIntervall.Jahreszeit) {
            setNextJahreszeit(d);
        } else if (currentIntervallType == EnumTimeIntervall.Monat) {
            setNextMonth(d);
        } else if (currentIntervallType == EnumTimeIntervall.Quartal) {
            setNextQuarter(d);
        }
    }

    /**
     * Calendar months count from 0, so May (4) gives 4/3+1 = Q2. The stored date is the given date
     * itself.
     */
    private void setQuarter(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        this.kontrollIntervallDate = date;
        kontrollIntervallText = c.get(Calendar.YEAR) + " Q" + (c.get(Calendar.MONTH) / 3 + 1);
    }

    private void setNextQuarter(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add clamps the day to the target month, e.g. 31 January plus 3 months gives 30
        // April, and later steps continue from the clamped day.
        c.add(Calendar.MONTH, 3);
        this.kontrollIntervallDate = c.getTime();
        kontrollIntervallText = c.get(Calendar.YEAR) + " Q" + (c.get(Calendar.MONTH) / 3 + 1);
    }

    private void setMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // The label has the form "<year>/05 <full month name>" for May, with the name in the
        // device's default locale.
        formatter_MM.setCalendar(c);
        formatter_MMMM.setCalendar(c);
        this.kontrollIntervallDate = date;
        try {
            kontrollIntervallText = c.get(Calendar.YEAR) + "/" + formatter_MM.format(c.getTime()) + " " + formatter_MMMM.format(c.getTime());
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void setNextMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, 1);

        formatter_MM.setCalendar(c);
        formatter_MMMM.setCalendar(c);
        this.kontrollIntervallDate = c.getTime();
        try {
            kontrollIntervallText = c.get(Calendar.YEAR) + "/" + formatter_MM.format(c.getTime()) + " " + formatter_MMMM.format(c.getTime());
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    /**
     * April to September is "<Y> SH". October to December gives "<Y>/<yy of Y+1> WH", and January
     * to March gives "<Y-1>/<yy of Y> WH", so November of Y and February of Y+1 share one winter
     * label.
     */
    private void setHalbjahr(Date date) {
        this.kontrollIntervallDate = date;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);

        int month = c.get(Calendar.MONTH) + 1;
        if (month >= 4 && month <= 9)
            kontrollIntervallText = c.get(Calendar.YEAR) + " SH";
        else if (month >= 10) {
            c2.add(Calendar.YEAR, 1);
            this.formatter_yy2.setCalendar(c2);
            try {
                kontrollIntervallText = c.get(Calendar.YEAR) + "/" + formatter_yy2.format(c2.getTime()) + " WH";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else {
            // formatter_yy2 is pointed at the previous year but formats c's date, so the two-digit
            // year is that of the given date.
            c2.add(Calendar.YEAR, -1);
            this.formatter_yy2.setCalendar(c2);
            try {
                kontrollIntervallText = c2.get(Calendar.YEAR) + "/" + formatter_yy2.format(c.getTime()) + " WH";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }
    }

    /**
     * Labels the date six months after the given one, taking the second year of winter labels from
     * the original date. From May of Y the result is November: "<Y>/<yy of Y+1> WH". From August
     * of Y it is February of Y+1, again "<Y>/<yy of Y+1> WH". From November of Y it is May of Y+1:
     * "<Y+1> SH".
     */
    private void setNextHalbjahr(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, +6);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);
        this.formatter_yy.setCalendar(c);

        this.kontrollIntervallDate = c.getTime();

        int month = c.get(Calendar.MONTH) + 1;
        if (month >= 4 && month <= 9)
            kontrollIntervallText = c.get(Calendar.YEAR) + " SH";
        else if (month >= 10) {
            c2.add(Calendar.YEAR, 1);
            this.formatter_yy2.setCalendar(c2);
            try {
                kontrollIntervallText = c.get(Calendar.YEAR) + "/" + formatter_yy2.format(c2.getTime()) + " WH";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else {
            try {
                kontrollIntervallText = c2.get(Calendar.YEAR) + "/" + formatter_yy.format(c.getTime()) + " WH";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }
    }

    /**
     * December gives "<Y>/<yy of Y+1> 1-Winter", January and February "<Y-1>/<yy of Y> 1-Winter",
     * March to May spring, June to August summer, September to November autumn. The digit prefixes
     * keep the seasons of one year in order when the labels are sorted as text.
     */
    private void setJahreszeit(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);

        formatter_yy.setCalendar(c);

        this.kontrollIntervallDate = date;

        int month = c.get(Calendar.MONTH) + 1;
        if (month == 12) {
            c2.add(Calendar.YEAR, 1);
            this.formatter_yy2.setCalendar(c2);
            try {
                kontrollIntervallText = c.get(Calendar.YEAR) + "/" + formatter_yy2.format(c2.getTime()) + " 1-Winter";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else if (month <= 2) {
            c2.add(Calendar.YEAR, -1);
            try {
                kontrollIntervallText = c2.get(Calendar.YEAR) + "/" + formatter_yy.format(c.getTime()) + " 1-Winter";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else if (month <= 5)
            kontrollIntervallText = c.get(Calendar.YEAR) + " 2-Frühling";
        else if (month <= 8) {
            kontrollIntervallText = c.get(Calendar.YEAR) + " 3-Sommer";
        } else
            kontrollIntervallText = c.get(Calendar.YEAR) + " 4-Herbst";
    }

    /**
     * Classifies the date three months later. From October of Y this is January of Y+1, and
     * because c2 still holds the original year the label becomes "<Y>/<yy of Y+1> 1-Winter". From
     * September of Y it is December, which gives the same label through the month == 12 branch.
     */
    private void setNextJahreszeit(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, 3);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);

        formatter_yy.setCalendar(c);

        this.kontrollIntervallDate = c.getTime();

        int month = c.get(Calendar.MONTH) + 1;
        if (month == 12) {
            c2.add(Calendar.YEAR, 1);
            this.formatter_yy2.setCalendar(c2);
            try {
                kontrollIntervallText = c.get(Calendar.YEAR) + "/" + formatter_yy2.format(c2.getTime()) + " 1-Winter";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else if (month <= 2) {
            try {
                kontrollIntervallText = c2.get(Calendar.YEAR) + "/" + formatter_yy.format(c.getTime()) + " 1-Winter";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else if (month <= 5)
            kontrollIntervallText = c.get(Calendar.YEAR) + " 2-Frühling";
        else if (month <= 8) {
            kontrollIntervallText = c.get(Calendar.YEAR) + " 3-Sommer";
        } else
            kontrollIntervallText = c.get(Calendar.YEAR) + " 4-Herbst";
    }

    private enum EnumTimeIntervall {
        Monat, Quartal, Halbjahr, Jahreszeit
    }
}
