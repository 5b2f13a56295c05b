/*
 * Runtime-retained subscriber marker whose attributes pick the EventBus thread mode, sticky
 * delivery and priority, defaulting to the posting thread, non-sticky and 0.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Marks a method as a subscriber
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventSubscribe {
    ThreadMode threadMode() default ThreadMode.POSTING;

    boolean sticky() default false;

    int priority() default 0;
}
