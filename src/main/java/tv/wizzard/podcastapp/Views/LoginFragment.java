/*
 * Shows the premium login screen and stores the resulting auth token and email in preferences. The
 * is_sso resource flag picks between a web-page single sign-on flow and a native email/password
 * form. Each login runs in LoginTask: its doInBackground calls MobileBackend, and its
 * onPostExecute picks a status, rewrites every show's authorized flag, saves the token and reports
 * to a callback. On success the callback starts BackendService with a refresh extra, then finishes
 * the activity at once or, after a password login, once update broadcasts have arrived for every
 * show in mShowsToRefresh. Static helpers let other code read the token, test login state and log
 * out.
 */
package tv.wizzard.podcastapp.Views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class LoginFragment extends LibsynFragment {
    /**
     * Argument keys written by newInstance and read back in onCreateView and the register button
     * handler.
     */
    public static final String LOGIN_FRAGMENT_BGURL = "tv.wizzard.podcastapp.login_fragment_bgurl";
    public static final String LOGIN_FRAGMENT_DESTID = "tv.wizzard.podcastapp.login_fragment_destid";
    private static final String TAG = "LoginFragment";
    /**
     * Preference keys shared by the static helpers and LoginTask; logout clears only the token
     * key, so the saved email survives and pre-fills the form next time.
     */
    private static final String authEmailPref = "premium_auth_email";
    private static final String authTokenPref = "premium_auth_token";
    /**
     * Built in onCreateView's SSO branch and reused by retry to reload the same login page.
     */
    private String mSSoUrl;
    private WebView mWebView;
    /**
     * Shows whose update broadcast must still arrive before the activity finishes;
     * createUpdateList fills it on a password login and showUpdated drains it.
     */
    private ArrayList<Show> mShowsToRefresh = new ArrayList<>();
    /**
     * Both receivers feed showUpdated; they are registered in onCreate and unregistered in
     * onDestroy on the same application context.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which matches no listed show, so only the empty-list check
            // below can act.
            long destId = intent.getLongExtra("destId", -1);
            showUpdated(destId);
        }
    };
    private BroadcastReceiver mOnPremiumUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long destId = intent.getLongExtra("destId", -1);
            showUpdated(destId);
        }
    };

    /**
     * Removes the first listed show with this dest id, then finishes the activity once nothing is
     * left to wait for.
     */
    private void showUpdated(long destId) {
        for (Show showToRefresh : mShowsToRefresh) {
            if (showToRefresh.getDestId() == destId) {
                // The break is required: continuing the for-each after remove would throw
                // ConcurrentModificationException. Only one entry is removed even if duplicates
                // exist.
                mShowsToRefresh.remove(showToRefresh);
                break;
            }
        }
        // Short-circuit order matters: the working dialog is stopped only when the list is empty,
        // and the activity finishes only when that static call returns true.
        if (mShowsToRefresh.isEmpty() && WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "Dialog")) {
            getActivity().finish();
        }
    }

    /**
     * Any non-empty stored token counts as logged in, including the literal "free" token saved
     * when the user skips login.
     */
    public static Boolean isLoggedIn() {
        String token = Utils.readStringPreference(authTokenPref);
        return !Utils.empty(token) ? true : false;
    }

    /**
     * Returns "" when logged out, or when the show exists and its archives state is null or
     * anything other than "premium". The stored token is returned when destId is 0 or negative,
     * when no show is found, or when the state is "premium". For example, a known show with null
     * archives state gives "".
     */
    public static String getLoginToken(long destId) {
        String s = "";

        if (LoginFragment.isLoggedIn()) {
            if (destId > 0) {
                Show show = ShowManager.get().getShow(destId);
                if ((show != null) && ((show.getArchivesState() == null) || (!show.getArchivesState().equals("premium")))) {
                    s = "";
                } else {
                    s = Utils.readStringPreference(authTokenPref);
                }
            } else {
                s = Utils.readStringPreference(authTokenPref);
            }
        }

        return s;
    }

    public static String getLoginEmail() {
        return Utils.readStringPreference(authEmailPref);
    }

    /**
     * Holds the same class lock as updateAuthorizedShows, so a logout and an authorization update
     * never interleave their per-show writes.
     */
    public static void logout() {
        synchronized (LoginFragment.class) {
            Utils.saveStringPreference("", authTokenPref);

            ShowDatabase.ShowCursor cursor = ShowManager.get().getShows();
            // Position -1 puts the cursor before the first row so the first moveToNext lands on
            // row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Show show = cursor.getShow();
                show.setIsAuthorized(false);
                ShowManager.get().updateShow(show);
            }
            cursor.close();

            LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
            // Sent after all rows are written so listeners reload with every show marked
            // unauthorized.
            broadcast.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps mShowsToRefresh and the
        // registered receivers alive while a login is in progress.
        setRetainInstance(true);

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Registered with a permission string, so only senders holding that permission reach this
        // receiver; it is tied to the application context rather than the activity.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);

        IntentFilter premiumUpdateFilter = new IntentFilter("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnPremiumUpdateCompleteNotification, premiumUpdateFilter, "tv.wizzard.podcastapp.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnPremiumUpdateCompleteNotification);
    }

    public void clearCookies() {
        // From API 21 the CookieManager calls are used directly and flush persists the removal;
        // older versions go through CookieSyncManager, which needs getActivity to be non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(TAG, "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getActivity());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Pass email and password for a form login, or nulls plus a token for SSO; LoginTask gives
     * email/password priority over the token.
     */
    private void doMyLibsynLogin(String email, String password, String token) {
        LoginTask task = new LoginTask(new LoginTask.LoginTaskCompleteCallback() {
            @Override
            public void loginComplete(LOGIN_STATUS status) {
                if (status == LOGIN_STATUS.LOGIN_SUCCESS) {
                    Intent i = new Intent(getActivity(), BackendService.class);
                    i.putExtra("tv.wizzard.podcastapp.refresh", true);
                    getActivity().startService(i);
                    getActivity().setResult(Activity.RESULT_OK, null);

                    // An empty list, as on the SSO path, finishes straight away; otherwise
                    // showUpdated finishes once each listed show reports an update.
                    if (mShowsToRefresh.size() == 0) {
                        getActivity().finish();
                    }
                } else {
                    Bundle intentBundle = new Bundle();
                    LibsynBroadcast broadcast = new LibsynBroadcast(getActivity());

                    if (status == LOGIN_STATUS.LOGIN_ERROR) {
                        intentBundle.putString("title", "Invalid Login");
                        intentBundle.putString("message", "Your email and/or password is incorrect.  Please try again or reset your password.");
                        broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
                    } else if (status == LOGIN_STATUS.LOGIN_SUBSCRIPTION_DENIED) {
                        intentBundle.putString("title", "Access Denied");
                        intentBundle.putString("message", "Account does not have sufficient privileges.");
                        broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", intentBundle);
                    }

                    // On failure the dialog is dismissed. In SSO mode the login page is then
                    // reloaded with fresh cookies so the user can try again.
                    WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "Dialog");
                    if (LibsynApp.getContext().getResources().getString(R.string.is_sso).equals("1")) {
                        retry();
                    }
                }

                // Sent on every outcome, success or failure, so catalog screens reflect the new
                // authorization flags.
                LibsynBroadcast broadcast = new LibsynBroadcast(getActivity());

                broadcast.sendBroadcast("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
            }
        });

        task.execute(email, password, token);
    }

    /**
     * Creates a dialog only when none with this tag is already attached, so repeated calls do not
     * stack dialogs.
     */
    private void startWorkingFragment(String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        WorkingDialogFragment workingFragment = (WorkingDialogFragment) fragmentManager.findFragmentByTag(tag);
        if (workingFragment == null) { // not already showing
            workingFragment = new WorkingDialogFragment();
            workingFragment.show(fragmentManager, tag);
        }
    }

    /**
     * Dismisses the dialog of the fragment found under this tag and does nothing when none is
     * attached.
     */
    private void stopWorkingFragment(String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        WorkingDialogFragment workingFragment = (WorkingDialogFragment) fragmentManager.findFragmentByTag(tag);
        if (workingFragment != null) {
            workingFragment.getDialog().dismiss();
        }
    }

    /**
     * The single Retry button calls retry, which clears cookies and reloads the SSO page; it
     * assumes the SSO branch has built mWebView.
     */
    private void retryError(String title, String body) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(body)
                .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        retry();
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        if (LibsynApp.getContext().getResources().getString(R.string.is_sso).equals("1")) {
            mWebView = new WebView(getActivity());
            // Clearing cookies before the first load stops an earlier SSO session from signing the
            // user in silently.
            clearCookies();

            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load every redirect itself, so the final
                    // token URL reaches onPageFinished.
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Each page start shows the "SsoLoad" dialog; onPageFinished and both error
                    // callbacks dismiss it.
                    WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "SsoLoad");
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Only main-frame failures are handled; errors on images or scripts inside the
                    // page are ignored. A 403 shows an access-denied message, and any other status
                    // shows a generic login error.
                    if (request.isForMainFrame()) {
                        WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");
                        Toast.makeText(view.getContext(), "HTTP error " + errorResponse.getStatusCode(), Toast.LENGTH_LONG).show();
                        if (errorResponse.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                            retryError("Access Denied", "User does not have access");
                        } else {
                            retryError("Login Error", "Error logging in");
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");
                    // Reaching a URL whose path contains an auth_token segment marks the end of
                    // the web sign-in.
                    if (url.contains("/auth_token/")) {
                        Log.i(TAG, "Sign in complete");

                        //get auth token: the path segment following "auth_token"
                        String pathComponent = null;

                        // File is used to split the URL path: each pass takes the last segment and
                        // steps to the parent, keeping the segment just to the right. For
                        // ".../auth_token/abc" the first pass holds "abc", and the second finds
                        // "auth_token" with "abc" saved and logs in with "abc". If auth_token is
                        // the last segment, nothing follows it and no login starts.
                        File f = new File(url);
                        do {
                            String lastPathComponent = pathComponent;
                            pathComponent = f.getName();
                            if (pathComponent.equals("auth_token") && !Utils.empty(lastPathComponent)) {
                                String authToken = lastPathComponent;
                                doMyLibsynLogin(null, null, authToken);
                            }
                            f = f.getParentFile();
                        } while (f.getParentFile() != null);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    WorkingDialogFragment.stopWorkingFragment(LoginFragment.this, "SsoLoad");
                    retryError("Connect Error", "Error navigating to login page");
                }
            });

            // JavaScript is enabled because the login page loaded below is run inside this
            // WebView.
            mWebView.getSettings().setJavaScriptEnabled(true);

            // An empty catalog id gives a show-level login using app_show_id; otherwise a
            // network-level login using app_network_id.
            if (Utils.empty(getResources().getString(R.string.app_catalog_id))) {
                mSSoUrl = "https://my.libsyn.com/auth/login/show_id/" + getResources().getString(R.string.app_show_id) + "/app_login/1";
            } else {
                mSSoUrl = "https://my.libsyn.com/auth/login/network_id/" + getResources().getString(R.string.app_network_id) + "/app_login/1";
            }

            mWebView.loadUrl(mSSoUrl);
            WorkingDialogFragment.stopWorkingFragment(this, "SsoLoad");

            v = mWebView;
        } else {
            // Native form branch: every button below reads string resources, so its behaviour is
            // fixed per app build.
            v = inflater.inflate(R.layout.login, container, false);

            Button needHelp = (Button) v.findViewById(R.id.needHelp);
            // Requires arguments set through newInstance; getArguments returns null otherwise.
            final long destId = getArguments().getLong(LOGIN_FRAGMENT_DESTID);
            final EditText emailField = (EditText) v.findViewById(R.id.email);
            final EditText passwordField = (EditText) v.findViewById(R.id.password);
            // Pre-fills the email saved by an earlier login so the user only types the password.
            final String email = Utils.readStringPreference(authEmailPref);

            if (!Utils.empty(email)) {
                emailField.setText(email);
            }

            // A private app without a catalog hides the help button. A private app with a catalog
            // relabels it Reset Password and opens the catalog reset page. Any other app opens the
            // help page for destId.
            if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
                needHelp.setVisibility(View.GONE);
            } else {
                if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
                    needHelp.setText("Reset Password");
                }

                needHelp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The same resource test is repeated at click time to pick the page that
                        // matches the label chosen above.
                        if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
                            String catalogId = LibsynApp.getContext().getResources().getString(R.string.app_catalog_id);
                            Intent browserIntent = new Intent(getActivity(), WebViewActivity.class);
                            browserIntent.setData(Uri.parse("https://my.libsyn.com/password/reset/catalog_id/" + catalogId));
                            getActivity().startActivity(browserIntent);
                        } else {
                            Intent browserIntent = new Intent(getActivity(), WebViewActivity.class);
                            browserIntent.setData(Uri.parse("https://my.libsyn.com/show/help/did/" + destId));
                            getActivity().startActivity(browserIntent);
                        }
                    }
                });
            }

            Button skipLogin = (Button) v.findViewById(R.id.skiplogin);
            // The skip button is shown and wired only when private_has_public_access is "1".
            if (LibsynApp.getContext().getResources().getString(R.string.private_has_public_access).equals("1")) {
                skipLogin.setVisibility(View.VISIBLE);
                skipLogin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "Dialog");
                        FragmentManager fragmentManager = getFragmentManager();
                        WorkingDialogFragment workingFragment = new WorkingDialogFragment();
                        workingFragment.show(fragmentManager, "Dialog");
                        LoginTask task = new LoginTask(new LoginTask.LoginTaskCompleteCallback() {
                            @Override
                            public void loginComplete(LOGIN_STATUS status) {
                                Intent i = new Intent(getActivity(), BackendService.class);
                                i.putExtra("tv.wizzard.podcastapp.refresh", true);
                                getActivity().startService(i);
                                getActivity().setResult(Activity.RESULT_OK, null);

                                // mShowsToRefresh is not rebuilt for a skip, so this finishes at
                                // once unless an earlier password login left entries in the list.
                                if (mShowsToRefresh.size() == 0) {
                                    getActivity().finish();
                                }

                                LibsynBroadcast broadcast = new LibsynBroadcast(getActivity());

                                broadcast.sendBroadcast("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
                            }
                        });

                        // Three nulls make doInBackground take the "free" branch with no backend
                        // call; onPostExecute then reports success, clears the valid-shows set and
                        // stores "free" as the token. This callback ignores the status.
                        task.execute(null, null, null);
                    }
                });
            }

            Button login = (Button) v.findViewById(R.id.login);
            login.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Bring up progress dialog and start the login
                    createUpdateList();
                    String email = emailField.getText().toString();
                    String password = passwordField.getText().toString();
                    WorkingDialogFragment.startWorkingFragment(LoginFragment.this, "Dialog");
                    doMyLibsynLogin(email, password, null);
                }
            });

            Button register = (Button) v.findViewById(R.id.register);
            // Registration is offered only for non-private apps opened for a specific show (destId
            // not 0).
            if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && destId != 0) {
                register.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent registerIntent = new Intent(getActivity(), RegisterActivity.class);

                        String bgUrl = getArguments().getString(LOGIN_FRAGMENT_BGURL);

                        if (!Utils.empty(bgUrl)) {
                            registerIntent.putExtra("tv.wizzard.podcastapp.bg_url", bgUrl);
                        }

                        long destId = getArguments().getLong(LOGIN_FRAGMENT_DESTID);
                        // RegisterActivity receives the dest id as a string, not a long.
                        registerIntent.putExtra(RegisterActivity.DEST_ID, "" + destId);

                        getActivity().startActivity(registerIntent);
                        // The login activity closes once registration opens, so back does not
                        // return here.
                        getActivity().finish();
                    }
                });
            } else {
                register.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Only valid in SSO mode, where mWebView and mSSoUrl are set; it is called from retryError and
     * from a failed login callback.
     */
    private void retry() {
        clearCookies();
        mWebView.loadUrl(mSSoUrl);
        WorkingDialogFragment.startWorkingFragment(this, "SsoLoad");
    }

    private void createUpdateList() {
        // An empty app_dest_id means a catalog app: every show from queryMyShows("") is listed.
        // Otherwise only the single configured show is listed, and Long.valueOf throws if that
        // resource is not numeric.
        boolean isCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

        mShowsToRefresh.clear();

        if (!isCatalog) {
            mShowsToRefresh.add(ShowManager.get().getShow(Long.valueOf(getResources().getString(R.string.app_dest_id))));
        } else {
            ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Show show = cursor.getShow();
                mShowsToRefresh.add(show);
            }
            cursor.close();
        }
    }

    /**
     * Packs the dest id and background URL into arguments so they survive fragment re-creation.
     */
    public static Fragment newInstance(long destId, String bgUrl) {
        Bundle args = new Bundle();
        args.putLong(LOGIN_FRAGMENT_DESTID, destId);
        args.putString(LOGIN_FRAGMENT_BGURL, bgUrl);

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public enum LOGIN_STATUS {
        LOGIN_ERROR,
        LOGIN_SUCCESS,
        LOGIN_SUBSCRIPTION_DENIED
    }

    /**
     * Only the in-memory Show is marked authorized; this method does not call updateShow.
     * onPostExecute passes null, so in practice it only stores the token.
     */
    public static void updateLoginToken(String newToken, Show show) {
        Utils.saveStringPreference(newToken, authTokenPref);

        if (show != null) {
            show.setIsAuthorized(true);
        }
    }

    public static void updateLoginEmail(String email) {
        Utils.saveStringPreference(email, authEmailPref);
    }

    /**
     * A static nested class holds no implicit LoginFragment reference; the callback passed in
     * carries any link back to the fragment.
     */
    private static class LoginTask extends AsyncTask<String, Void, MobileBackend> {
        private LoginTaskCompleteCallback mTaskCompleteCallback = null;

        /**
         * The attempt time is recorded at construction in epoch seconds (milliseconds / 1000),
         * before execute is called.
         */
        public LoginTask(LoginTaskCompleteCallback taskCompleteCallback) {
            //Set the time we last attempted a log in to now
            Utils.saveLongPreference(System.currentTimeMillis() / 1000, "LibsynLastLogin");
            mTaskCompleteCallback = taskCompleteCallback;
        }

        @Override
        protected MobileBackend doInBackground(String... loginParams) {
            MobileBackend backend = null;

            // Only a three-argument call builds a backend; any other count returns null to
            // onPostExecute.
            if (loginParams.length == 3) {
                String email = loginParams[0];
                String password = loginParams[1];
                String token = loginParams[2];
                backend = new MobileBackend();

                // The user object carries what onPostExecute should save as the email: the typed
                // email, null for a token login so the stored email is kept, or the marker "free"
                // for a skip.
                if ((email != null) && (password != null)) {
                    backend.doLogin(email, password, null);
                    backend.setUserObject(email);
                } else if (token != null) {
                    backend.doLogin(null, null, token);
                    backend.setUserObject(null);
                } else {
                    backend.setUserObject("free");
                }
            }

            return backend;
        }

        @Override
        protected void onPostExecute(MobileBackend backend) {
            LOGIN_STATUS status = LOGIN_STATUS.LOGIN_ERROR;
            String authToken = null;
            // The comparison is by reference; it matches because the "free" literal set in
            // doInBackground is the same interned string.
            Boolean loginBypassed = (backend.getUserObject() == "free");

            if (loginBypassed) {
                status = LOGIN_STATUS.LOGIN_SUCCESS;
                // A skip clears the valid-shows set, stores "free" as the token and blanks the
                // user object so no email is saved.
                Utils.saveStringSetPreference(new HashSet<String>(), "LibsynValidShows");
                authToken = "free";
                backend.setUserObject("");
            } else if (backend.getStringForKey("success").equals("1")) {
                boolean loginValid = true;

                // Show authorization is rewritten before validity is checked, so a login later
                // reported as denied still updates the flags.
                updateAuthorizedShows(backend.getObjectForKey("dest_ids"), backend.getObjectForKey("debug"));

                // Private apps add a subscription check. A single-show app needs dest_ids to
                // contain app_dest_id as a key, and a catalog app needs a non-empty dest_ids map.
                // Non-private apps accept any successful response.
                if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
                    loginValid = false;
                    Object object = backend.getObjectForKey("dest_ids");

                    if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
                        if (object instanceof Map) {
                            if (((Map) object).containsKey(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
                                loginValid = true;
                            }
                        }
                    } else {
                        if ((object instanceof Map) && (((Map) object).size() > 0)) {
                            loginValid = true;
                        }
                    }
                }

                if (loginValid) {
                    status = LOGIN_STATUS.LOGIN_SUCCESS;
                } else {
                    status = LOGIN_STATUS.LOGIN_SUBSCRIPTION_DENIED;
                }

                // The token is read for both success and denial, but the check below saves it only
                // on success.
                authToken = backend.getStringForKey("auth_token");
            }

            if (status == LOGIN_STATUS.LOGIN_SUCCESS) {
                updateLoginToken(authToken, null);
            }

            // The email is saved whenever the user object is non-empty, even if the login failed.
            String email = (String) backend.getUserObject();
            if (!Utils.empty(email)) {
                updateLoginEmail(email);
            }

            // onPostExecute runs on the main thread, so the callback may touch views and the
            // activity directly.
            if (mTaskCompleteCallback != null) {
                mTaskCompleteCallback.loginComplete(status);
            }
        }

        /**
         * Acts only when dest_ids is a Map. Every show is first reset to unauthorized, or to
         * authorized when debug is Boolean true. Each key naming an existing show is then marked
         * authorized, and all keys are saved as the valid-shows set. For example, keys "12" and
         * "34" authorize those two shows and save {"12","34"}.
         */
        private void updateAuthorizedShows(Object shows, Object debug) {
            synchronized (LoginFragment.class) {
                if (shows instanceof Map) {
                    //Reset login status for all shows
                    Map validShows = (Map) shows;
                    ShowDatabase.ShowCursor cursor = ShowManager.get().getShows();
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        Show show = cursor.getShow();
                        if ((debug instanceof Boolean)  && ((Boolean)debug)) {
                            show.setIsAuthorized(true);
                        } else {
                            show.setIsAuthorized(false);
                        }
                        ShowManager.get().updateShow(show);
                    }
                    cursor.close();

                    //Update new shows
                    for (Iterator iterator = validShows.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, String> destEntry = (Map.Entry<String, String>) iterator.next();
                        String destId = destEntry.getKey();
                        // Keys must be numeric strings in int range; parseInt throws otherwise,
                        // and the int is widened to long for getShow.
                        Show authorizedShow = ShowManager.get().getShow(Integer.parseInt(destId));
                        if (authorizedShow != null) {
                            authorizedShow.setIsAuthorized(true);
                            ShowManager.get().updateShow(authorizedShow);
                        }
                    }

                    Set validShowsSet = new HashSet<String>();
                    for (Iterator iterator = validShows.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, String> destEntry = (Map.Entry<String, String>) iterator.next();
                        validShowsSet.add(destEntry.getKey());
                    }

                    // The saved set holds every key, including keys with no matching local show,
                    // and the broadcast then tells listeners to reload.
                    Utils.saveStringSetPreference(validShowsSet, "LibsynValidShows");
                    LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
                    broadcast.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
                }
            }
        }

        /**
         * Called once per task from onPostExecute with the final status.
         */
        public interface LoginTaskCompleteCallback {
            void loginComplete(LOGIN_STATUS status);
        }
    }
}
