/*
 * Holds one rich push article's text and image path, and gives the rich push screens static
 * helpers to log, to delete an image file and to read the current task.
 */
package com.obretor.b;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * An article of a rich push message; the static methods are the rich push screens' log and file
 * and task helpers.
 */
public final class Logger {
    public String title;
    public String summary;
    public String imagePath;
    public String content;

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Deletes a downloaded image; an empty path is left alone.
     */
    public static void deleteFile(String path) {
        // The result of delete is not checked, so a missing file passes unnoticed.
        if (!TextUtils.isEmpty(path))
            new File(path).delete();
    }

    /**
     * This app's running tasks, the current one first; null when there are none.
     */
    public static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, so the list holds only the top one; an empty answer turns
        // into null, which callers must check.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return tasks == null || tasks.isEmpty() ? null : tasks;
    }
}
