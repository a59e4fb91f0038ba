package tv.wizzard.podcastapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backendstub.BackendStubServer;
import devicestub.Device;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

/** Runs the app as the host does: the backend stand-in on a data file, the launcher activity, the device's part. */
public class AppHarness {
    private static BackendStubServer sBackend;
    public final Device device;
    public ActivityController<MainActivity> controller;

    public AppHarness() throws Exception {
        if (sBackend == null) {
            String data = System.getProperty("data");
            File file = data != null && !data.isEmpty() ? new File(data)
                    : new File(AppHarness.class.getResource("/sample-data.json").toURI());
            sBackend = BackendStubServer.start(file, BackendStubServer.DEFAULT_PORT);
        }
        device = new Device(RuntimeEnvironment.getApplication());
        device.bindable(MediaPlayerService.class);
    }

    public static BackendStubServer backend() {
        return sBackend;
    }

    /** From now on the backend stand-in serves this data file, on the same port; null: the data file it started with. */
    public static void serve(File data) throws Exception {
        String start = System.getProperty("data");
        if (data == null) {
            data = start != null && !start.isEmpty() ? new File(start) : new File(AppHarness.class.getResource("/sample-data.json").toURI());
        }
        sBackend.stop();
        sBackend = BackendStubServer.start(data, BackendStubServer.DEFAULT_PORT);
    }

    /** Launches the launcher activity and lets it run until its refresh (one show, or the catalog) is done and the screen has settled. */
    public MainActivity launch() throws Exception {
        final boolean[] refreshed = {false};
        BroadcastReceiver done = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed[0] = true;
            }
        };
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        filter.addAction("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");
        LibsynApp.getContext().registerReceiver(done, filter, "tv.wizzard.podcastapp.PRIVATE", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        device.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refreshed[0];
            }
        }, 30000);
        device.runFor(Long.getLong("settle", 10000));
        return controller.get();
    }

    /** The texts of the visible rows of every list under the view, one line a row. */
    public static List<String> rows(View root) {
        List<String> out = new ArrayList<>();
        collectRows(root, out);
        return out;
    }

    private static void collectRows(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof AbsListView || v.getId() == R.id.catalog_shows_layout) {
            ViewGroup list = (ViewGroup) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder sb = new StringBuilder();
                texts(list.getChildAt(i), sb);
                if (sb.length() > 0) {
                    out.add(sb.toString().trim());
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectRows(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText().toString().replace('\n', ' ')).append(" | ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    public static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
