/*
 * Launches the app's launcher screen, or the screen named by the screen system property, under
 * Robolectric and prints its title, playlist rows and now-playing text. The launch intent is
 * resolved first, then optionally retargeted, and its component class is loaded by reflection and
 * started through Host. Views are read by id only after launch, and the host is shut down at the
 * end.
 */
package com.dev.app.aghani.chadia;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs a screen under Robolectric as the launcher would (default: the launcher entry,
 * or -Dscreen=AudioNNNNNN) and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host host = new Host();
        Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        String screen = System.getProperty("screen", "");
        // An empty property keeps the launcher target; for example -Dscreen=Foo retargets the
        // intent to the app package name plus ".Foo".
        if (screen.length() > 0) {
            intent.setClassName(Host.app(), Host.app().getPackageName() + "." + screen);
        }
        // The class comes from the intent's component, so the launcher entry and an override take
        // the same path; the cast is unchecked, hence the suppression.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        AppCompatActivity activity = (AppCompatActivity) host.launch(cls, intent, null).get();

        System.out.println("Screen: " + cls.getSimpleName());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // The null check lets a recycler without an adapter print no rows instead of failing.
        for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
            AudioItem item = rows.getItem(i);
            // Rows are numbered from 1, while getItem is indexed from 0.
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        host.shutdown();
    }
}
