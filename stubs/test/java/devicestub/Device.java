// Stand-in for the device's own part under Robolectric: alarms, started and bound services, DownloadManager, media info.
package devicestub;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class Device {
    /** Media is taken to be 128 kbit/s: 16 bytes a millisecond. */
    private static final int BYTES_PER_MS = 16;

    private final Application mApp;
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Map<String, Long> mFiredAlarms = new HashMap<>();
    private final Set<Long> mDoneDownloads = new HashSet<>();
    private int mStartId = 0;
    /** Device time that passes in each round of pump(). */
    private static final long TICK_MS = 100;

    public Device(Application app) {
        mApp = app;
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The duration is worked out from the media's byte count at 16 bytes a
                // millisecond, with at least one second (a 640,000-byte file gives 40,000 ms), and
                // preparation takes no time; a real MediaPlayer reads the duration from the media
                // itself.
                return new ShadowMediaPlayer.MediaInfo((int) Math.max(1000, mediaLength(source) / BYTES_PER_MS), 0);
            }
        });
    }

    /** Creates the service and hands its binder to everyone who binds to it, as the system would. */
    public <T extends Service> T bindable(Class<T> cls) {
        T service = cls.cast(controller(cls, new Intent(mApp, cls)).get());
        Shadows.shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, cls),
                service.onBind(new Intent(mApp, cls)));
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = mServices.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> c = mServices.get(cls.getName());
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            mServices.put(cls.getName(), c);
        }
        return c;
    }

    /** One round of the device's work: the clock moves on a tick, then due alarms, started services, downloads. */
    public void pump() throws Exception {
        ShadowLooper.idleMainLooper(TICK_MS, TimeUnit.MILLISECONDS);
        fireDueAlarms();
        runStartedServices();
        runDownloads();
        ShadowLooper.idleMainLooper();
    }

    /** Pumps until the condition holds, or fails after the timeout. */
    public void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(50);
        }
    }

    /** Lets the device run for the given device time. */
    public void runFor(long deviceMs) throws Exception {
        for (long t = 0; t < deviceMs; t += TICK_MS) {
            pump();
            Thread.sleep(20);
        }
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long when = alarm.getTriggerAtMs();
            if (alarm.getType() == AlarmManager.ELAPSED_REALTIME || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
                when += now - SystemClock.elapsedRealtime();
            }
            String key = String.valueOf(alarm.operation);
            Long last = mFiredAlarms.get(key);
            long due = last == null ? when : last + Math.max(alarm.getIntervalMs(), 1);
            // In this stub a one-shot alarm fires only once for a given PendingIntent, even if the
            // app sets it again for a later time, whereas AlarmManager fires each new setting when
            // it comes due.
            if (due <= now && (last == null || alarm.getIntervalMs() > 0)) {
                mFiredAlarms.put(key, now);
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = Shadows.shadowOf(mApp).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> c = controller(cls, intent);
            // Start ids here count on across all services together, unlike Android, which numbers
            // them separately for each service, from 1.
            c.get().onStartCommand(intent, 0, ++mStartId);
        }
    }

    private void runDownloads() throws Exception {
        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadows.shadowOf(dm);
        for (long id = 0; id <= shadow.getRequestCount() + mDoneDownloads.size() + 1; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || mDoneDownloads.contains(id)) {
                continue;
            }
            mDoneDownloads.add(id);
            ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
            File dest = new File(r.getDestination().getPath());
            dest.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = new URL(r.getUri().toString()).openStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    size += n;
                }
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            r.setTotalSize(size);
            r.setBytesSoFar(size);
            mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    private static long mediaLength(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = (String) f.get(source);
            if (s.startsWith("http")) {
                HttpURLConnection c = (HttpURLConnection) new URL(s).openConnection();
                c.setRequestMethod("HEAD");
                long len = c.getContentLengthLong();
                c.disconnect();
                return len;
            }
            return new File(s.startsWith("file:") ? s.substring(5) : s).length();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The system's part for video: every SurfaceView under root gets its surface (surfaceCreated). */
    public void surfaces(View root) {
        if (root instanceof SurfaceView) {
            for (SurfaceHolder.Callback cb : Shadows.shadowOf((SurfaceView) root).getFakeSurfaceHolder().getCallbacks()) {
                // Only surfaceCreated is called here; Android then also calls surfaceChanged with
                // the surface's format and size, which this stub never does.
                cb.surfaceCreated(((SurfaceView) root).getHolder());
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            surfaces(((ViewGroup) root).getChildAt(i));
        }
    }
}
