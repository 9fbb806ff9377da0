/*
 * Recurrence rules; their declaration order is the editor spinner's position order.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

enum RepeatType {
    ONE_TIME, MONTHLY_WEEKDAY_FROM_BEGIN, MONTHLY_WEEKDAY_FROM_END, MONTHLY_DAY, YEARLY
}
