package ch.talnofen.pgam.androidautomagic.action;

/**
 * Date range type
 */
public enum DateRange {

    /**
     * All dates
     */
    ALL,

    /**
     * Today
     */
    TODAY,

    /**
     * Yesterday
     */
    YESTERDAY,

    /**
     * The current month
     */
    THIS_MONTH,

    /**
     * The last month
     */
    LAST_MONTH,

    /**
     * The current week
     */
    THIS_WEEK,

    /**
     * The last week
     */
    LAST_WEEK,

    /**
     * The current year
     */
    THIS_YEAR,

    /**
     * The last year
     */
    LAST_YEAR

}
