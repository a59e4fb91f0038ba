// Stand-in for support-v4 TaskStackBuilder (hands on to android.app.TaskStackBuilder).
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {
    private final android.app.TaskStackBuilder mBuilder;

    private TaskStackBuilder(Context context) {
        mBuilder = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        mBuilder.addNextIntent(nextIntent);
        return this;
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        mBuilder.addParentStack(sourceActivityClass);
        return this;
    }

    public Intent editIntentAt(int index) {
        return mBuilder.editIntentAt(index);
    }

    public int getIntentCount() {
        return mBuilder.getIntentCount();
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return mBuilder.getPendingIntent(requestCode, flags);
    }

    public void startActivities() {
        mBuilder.startActivities();
    }
}
