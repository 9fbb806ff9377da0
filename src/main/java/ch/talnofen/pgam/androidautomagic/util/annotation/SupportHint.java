package ch.talnofen.pgam.androidautomagic.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a trigger, condition or action type whose editor shows a support hint; the editors read it
 * at run time from the component's class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SupportHint {
    /**
     * Has no default and the annotation is not repeatable, so a component names exactly one kind
     * of hint.
     */
    SupportHintType value();
}
