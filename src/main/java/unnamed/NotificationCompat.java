/*
 * Subclasses the androidx notification builder and big-text style so that each setter the app
 * chains returns the app's own type. A chain started on NotificationBuilder therefore keeps that
 * type throughout. Every override only calls the androidx setter and then returns this.
 */
package unnamed;

import android.content.Context;

/**
 * The androidx notification builder and big-text style under the names the app uses; the
 * setters chained in the app return the app's builder type.
 */
public class NotificationCompat {

    public static class NotificationBuilder extends androidx.core.app.NotificationCompat.Builder {
        public NotificationBuilder(Context context, String channelId) {
            super(context, channelId);
        }

        /**
         * The return type is narrowed from the androidx builder to NotificationBuilder. Without
         * this, a chain would fall back to the androidx type after this call.
         */
        @Override
        public NotificationBuilder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public NotificationBuilder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            return this;
        }

        @Override
        public NotificationBuilder setContentText(CharSequence text) {
            super.setContentText(text);
            return this;
        }

        @Override
        public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
            super.setProgress(max, progress, indeterminate);
            return this;
        }

        /**
         * Takes any androidx Style, so both this file's BigTextStyle and plain androidx styles are
         * accepted.
         */
        @Override
        public NotificationBuilder setStyle(androidx.core.app.NotificationCompat.Style style) {
            super.setStyle(style);
            return this;
        }

        @Override
        public NotificationBuilder setOngoing(boolean ongoing) {
            super.setOngoing(ongoing);
            return this;
        }

        @Override
        public NotificationBuilder setPriority(int priority) {
            super.setPriority(priority);
            return this;
        }
    }

    public static class BigTextStyle extends androidx.core.app.NotificationCompat.BigTextStyle {
        public BigTextStyle() {
        }

        /**
         * Returns BigTextStyle so the style can be filled in one chained expression and then
         * handed to setStyle.
         */
        @Override
        public BigTextStyle bigText(CharSequence text) {
            super.bigText(text);
            return this;
        }
    }
}
