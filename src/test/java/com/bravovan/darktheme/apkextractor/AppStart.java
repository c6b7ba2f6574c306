/*
 * Resolves the app's launcher activity from the manifest and starts it under Robolectric. It then
 * advances the main looper three seconds of virtual time so the activity's timer fires, and builds
 * the activity that was started next as MainActivity. Finally it prints the action bar title and
 * the text of every list row. It asserts nothing; the output is for reading.
 */
package com.bravovan.darktheme.apkextractor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as a launcher does and prints the main screen. Not part of the plain test run:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) needs the manifest to declare a launcher activity; with none, the list is empty
        // and this throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        // The class is loaded by name because the launcher's type is known only from the manifest,
        // and the unchecked cast lets buildActivity accept it.
        @SuppressWarnings("unchecked")
        Activity splash = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), launch)
                .setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName() + ", waiting for its timer...");
        // Only delayed posts due within these three virtual seconds run, so the next started
        // activity exists only if the timer is shorter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(splash).getNextStartedActivity();
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + main.getSupportActionBar().getTitle());
        ListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("-- " + text((ViewGroup) row));
        }
    }

    /**
     * Walks the view tree depth first, so a row's text views appear in layout order, each followed
     * by " | ".
     */
    private static String text(ViewGroup group) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                text.append(text((ViewGroup) child));
            } else if (child instanceof TextView) {
                text.append(((TextView) child).getText()).append(" | ");
            }
        }
        return text.toString();
    }
}
