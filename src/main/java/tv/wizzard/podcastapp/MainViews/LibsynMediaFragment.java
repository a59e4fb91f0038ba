package tv.wizzard.podcastapp.MainViews;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

/**
 * Fragment bound to MediaPlayerService while started. Once connected, mMediaPlayerService is set
 * through onMediaPlayerConnected, which then calls serviceBound; from then on serviceUpdated runs
 * every 500 ms until stopped, for the screen to follow the player.
 */
public abstract class LibsynMediaFragment extends LibsynFragment {

    protected MediaPlayerService mMediaPlayerService;
    private boolean mBound;
    private final PeriodicHandler mUpdates = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
        @Override
        public void onPeriodicUpdate() {
            // Ticks that come before the connection, or after a disconnect, do nothing.
            if (mMediaPlayerService != null) {
                serviceUpdated();
            }
        }
    });

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after onStop has reset mBound is ignored. A stopped
            // fragment therefore gets neither the service nor a serviceBound call.
            if (mBound && service instanceof MediaPlayerService.MediaBinder) {
                onMediaPlayerConnected(((MediaPlayerService.MediaBinder) service).getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMediaPlayerService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Bound on the application context so a child fragment keeps its binding independent of
        // the host activity's.
        Context context = LibsynApp.getContext();
        mBound = context.bindService(new Intent(context, MediaPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Updates start now, but serviceUpdated runs only once the service is connected.
        mUpdates.startUpdates(500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates stop before unbinding. The service reference is cleared because unbinding gives
        // no disconnect callback.
        mUpdates.stopUpdates();
        if (mBound) {
            LibsynApp.getContext().unbindService(mConnection);
            mBound = false;
        }
        mMediaPlayerService = null;
    }

    /**
     * Each connection runs serviceBound once, right after mMediaPlayerService is set.
     */
    public void onMediaPlayerConnected(MediaPlayerService service) {
        mMediaPlayerService = service;
        serviceBound();
    }

    protected void serviceBound() {
    }

    protected void serviceUpdated() {
    }
}
