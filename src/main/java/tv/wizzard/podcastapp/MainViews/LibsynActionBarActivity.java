/*
 * Every subclass gets a MediaPlayerService binding from onCreate to onDestroy, and receives
 * SYSTEM_MESSAGE broadcasts only between onResume and onPause. Subclasses must expect
 * mMediaPlayerService to be null before the connection arrives, after a disconnect and after
 * onDestroy. Messages that arrive while the activity is paused are not received by it.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

/**
 * Base activity: keeps MediaPlayerService bound for its whole life (mMediaPlayerService is set
 * while connected) and, while in front, shows SYSTEM_MESSAGE broadcasts ("title", "message") as
 * an alert dialog.
 */
public class LibsynActionBarActivity extends ActionBarActivity implements ServiceConnection {
    private static final String TAG = "LibsynActionBarActivity";

    protected MediaPlayerService mMediaPlayerService;
    private boolean mBound;
    private AlertDialog mMessageDialog;

    private BroadcastReceiver mOnSystemMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSystemMessage(intent.getStringExtra("title"), intent.getStringExtra("message"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MediaPlayerService.class);
        // mBound records whether bindService succeeded, so onDestroy unbinds only a binding that
        // was made. BIND_AUTO_CREATE starts the service if it is not running.
        mBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.SYSTEM_MESSAGE");
        // Registered on the application context and limited to senders holding the PRIVATE
        // permission. onPause must unregister on that same context, or the application context
        // would keep holding the receiver and, through it, this activity.
        LibsynApp.getContext().registerReceiver(mOnSystemMessage, filter, "tv.wizzard.podcastapp.PRIVATE", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LibsynApp.getContext().unregisterReceiver(mOnSystemMessage);
    }

    @Override
    protected void onDestroy() {
        // A dialog left showing on a destroyed activity's window would leak that window, so it is
        // dismissed first.
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }
        if (mBound) {
            unbindService(this);
            mBound = false;
        }
        // Cleared here because unbindService does not call onServiceDisconnected, which runs only
        // when the connection is lost.
        mMediaPlayerService = null;
        super.onDestroy();
    }

    /**
     * A newer message replaces one that is still showing.
     */
    private void showSystemMessage(String title, String message) {
        Log.i(TAG, "System message: " + title + ": " + message);
        // A finishing activity can no longer show a dialog; the message has still been logged
        // above.
        if (isFinishing()) {
            return;
        }
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
        }
        mMessageDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // A binder of any other type is ignored, which leaves mMediaPlayerService null.
        if (service instanceof MediaPlayerService.MediaBinder) {
            mMediaPlayerService = ((MediaPlayerService.MediaBinder) service).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mMediaPlayerService = null;
    }
}
