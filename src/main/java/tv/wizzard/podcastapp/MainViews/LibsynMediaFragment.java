package tv.wizzard.podcastapp.MainViews;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

/**
 * Fragment bound to MediaPlayerService while started. Once connected, mMediaPlayerService is set
 * through onMediaPlayerConnected, which then calls serviceBound.
 */
public abstract class LibsynMediaFragment extends LibsynFragment {

    protected MediaPlayerService mMediaPlayerService;
    private boolean mBound;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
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
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBound) {
            LibsynApp.getContext().unbindService(mConnection);
            mBound = false;
        }
        mMediaPlayerService = null;
    }

    public void onMediaPlayerConnected(MediaPlayerService service) {
        mMediaPlayerService = service;
        serviceBound();
    }

    protected void serviceBound() {
    }
}
