package com.evdelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android's launch of the app, under Robolectric. The Application comes from the
 * manifest, the launcher intent opens the first screen and takes it to resumed; what that screen
 * shows is printed. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Prints the launched screen's texts and menu; it asserts nothing.
     */
    @Test
    public void start() throws Exception {
        // The launcher activity is read from the manifest; with none declared this intent is null
        // and the test fails here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the screen posted during setup, so printed texts are final.
        shadowOf(activity.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder();
        screen.append("Application: ").append(activity.getApplication().getClass().getName()).append('\n');
        screen.append("Screen: ").append(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append("\"\n");
        describe(activity.findViewById(android.R.id.content), screen);
        // The popup menu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            screen.append("  menu item: ").append(menu.getItem(i).getTitle()).append('\n');
        }
        System.out.print(screen);
    }

    private static void describe(View view, StringBuilder screen) {
        // EditText is checked first because it is itself a TextView; buttons fall into the
        // TextView branch. Views that are neither text nor groups print nothing.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            screen.append("  field: \"").append(field.getText()).append("\" hint \"").append(field.getHint())
                    .append("\"\n");
        } else if (view instanceof TextView) {
            screen.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), screen);
            }
        }
    }
}
