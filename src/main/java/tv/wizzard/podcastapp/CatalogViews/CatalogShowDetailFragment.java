/*
 * Shows one catalog show's details: its title in the action bar, its artwork, a scrolling
 * description and a column of up to seven action buttons. The show's destination id travels in the
 * fragment arguments, and onCreateView loads the Show from ShowManager. updateDisplay then fills
 * the views and calls setupButtons to rebuild the button column. A receiver registered in onCreate
 * and unregistered in onDestroy reloads the show and redraws whenever a DB_SHOW_UPDATED broadcast
 * carries the same destId. Each button either opens another activity for this destId or confirms
 * adding or removing the show, then rebuilds the buttons.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.MainViews.ShowContactActivity;
import tv.wizzard.podcastapp.MainViews.ShowExtrasActivity;
import tv.wizzard.podcastapp.MainViews.ShowShareActivity;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;

public class CatalogShowDetailFragment extends LibsynFragment
{
	private static final String TAG = "CatalogShowDetailFragment";
	public static final String EXTRA_SHOW_DESTID = "tv.wizzard.podcastapp.show_destid";
	private View mRootView;
	private LibsynImageView mImageView;
	private TextView mDescription;
	private Show mShow;

	/**
	 * Reloads the show from the argument id instead of reusing mShow, so fields changed in the
	 * database show up. A missing extra gives -1. While mShow is null (the view was never built,
	 * or the show was not found) every broadcast is ignored.
	 */
	private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			long destId = intent.getLongExtra("destId", -1);
			if (mShow != null && destId == mShow.getDestId()) {
				mShow = ShowManager.get().getShow(getArguments().getLong(EXTRA_SHOW_DESTID));				
				updateDisplay();
			}
		}
	};

    /**
     * Returns null when showDestId is 0, so callers must check the result. The id is stored as a
     * boxed Long via putSerializable, which getLong can still read back.
     */
    public static CatalogShowDetailFragment newInstance(long showDestId) 
    {
    	CatalogShowDetailFragment fragment = null;
    	
    	final Bundle args = new Bundle();
    	args.putSerializable(EXTRA_SHOW_DESTID, showDestId);
    	if (showDestId != 0) {
    		fragment = new CatalogShowDetailFragment();
    		fragment.setArguments(args);
    	}
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// for db changes (button rebuilds)
		final IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
		// Registers on the application context and requires the sender to hold the given
		// permission. Because the application context outlives the fragment, the matching
		// unregister in onDestroy is required. Registration happens before any view exists, which
		// is why onReceive checks mShow for null first.
		LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, intentFilter, 
																"tv.wizzard.podcastapp.PRIVATE", null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.catalog_show_detail_fragment, parent, false);

		mImageView = (LibsynImageView)mRootView.findViewById(R.id.showImage);
		
		mDescription = (TextView)mRootView.findViewById(R.id.showDescription);
		mDescription.setMovementMethod(new ScrollingMovementMethod());
		
		// get the show
		mShow = ShowManager.get().getShow(getArguments().getLong(EXTRA_SHOW_DESTID));
		// Returning null leaves the fragment without a view. updateDisplay never runs, so
		// mRootView-dependent calls are skipped.
		if (mShow == null)
			return null;

		updateDisplay();
		return mRootView;
	}
	
	/**
	 * Assumes the host activity is a LibsynActionBarActivity. Requires mShow and the views set in
	 * onCreateView. It runs again on every matching database broadcast, so each step overwrites
	 * the previous state rather than adding to it.
	 */
	@SuppressWarnings("ConstantConditions")
	private void updateDisplay()
	{
		// set action bar title
		ActionBar actionBar = ((LibsynActionBarActivity)getActivity()).getSupportActionBar();
		// A custom action bar view takes priority, with the title written into its actionbar_title
		// text view. Otherwise the standard action bar title is used.
		View customView = actionBar.getCustomView();
		if (customView != null)
		{
			TextView titleView = (TextView)customView.findViewById(R.id.actionbar_title);
			titleView.setText(mShow.getTitle());
		}
		else
			actionBar.setTitle(mShow.getTitle());

		// Artwork loads only when the show has a URL, with the launcher icon passed for both
		// fallback drawable arguments. With no URL the image view keeps whatever it already shows.
		if (!Utils.empty(mShow.getUrl()))
		{
			if (!Utils.empty(mImageView))
				mImageView.imageLoadUrl(LibsynApp.getContext(), mShow.getUrl(), 0, 0, R.drawable.ic_launcher, R.drawable.ic_launcher);
		}

		// setup main buttons
		setupButtons();

		if (!Utils.empty(mDescription))
		{
			String text = mShow.getDescription();
			mDescription.setText(text);
		}
	}
	
	/**
	 * Buttons fill the numbered slots in a fixed order: add, contact, extras, share, episodes,
	 * favorites, downloads. Absent optional buttons are skipped, so later ones move up. For
	 * example, with no contact, extras, share, favorites or downloads, add takes slot 1, episodes
	 * takes slot 2 and the loop hides slots 3 to 7. The layout must provide show_button_1 to
	 * show_button_7, because lookups are used without a null check.
	 */
	private void setupButtons()
	{
		LibsynInfoButton button;

		// first button is add button
		int currentButton = 1;
		button = getShowButton(currentButton);
		setupAddButton(button);
		button.setVisibility(View.VISIBLE);
		currentButton++;

		// next button is contact for show
		if (mShow.hasContact())
		{
			button = getShowButton(currentButton);
			setupContactButton(button);
			button.setVisibility(View.VISIBLE);
			currentButton++;
		}
		
		// add extras
		if (mShow.hasExtras())
		{
			button = getShowButton(currentButton);
			setupExtrasButton(button);
			button.setVisibility(View.VISIBLE);
			currentButton++;
		}
		
		// add share part
		if (mShow.hasShare())
		{
			button = getShowButton(currentButton);
			setupShareButton(button);
			button.setVisibility(View.VISIBLE);
			currentButton++;
		}
		
		// next button is button to episodes
		button = getShowButton(currentButton);
		setupEpisodesButton(button);
		button.setVisibility(View.VISIBLE);
		currentButton++;

		// next is button to favorites
		if (ItemManager.get().getFavoritedCount(mShow.getDestId()) > 0)
		{
			button = getShowButton(currentButton);
			setupFavoritedButton(button);
			button.setVisibility(View.VISIBLE);
			currentButton++;
		}

		// next button is button to downloaded
		if (ItemManager.get().getDownloadedCount(mShow.getDestId()) > 0)
		{
			button = getShowButton(currentButton);
			setupDownloadedButton(button);
			button.setVisibility(View.VISIBLE);
			currentButton++;
		}

		// hide rest of buttons
		for (int i = currentButton; i < 8; i += 1)
		{
			button = getShowButton(i);
			button.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resolves the view id by name at run time. getIdentifier returns 0 for an unknown name, and
	 * findViewById then yields null.
	 */
	private LibsynInfoButton getShowButton(int buttonIndex)
	{
		String buttonID = "show_button_" + buttonIndex;
		int resID = getResources().getIdentifier(buttonID, "id", getActivity().getPackageName());
		return (LibsynInfoButton)mRootView.findViewById(resID);
	}
	
	private void setupContactButton(LibsynInfoButton button)
	{
		button.setText(getResources().getString(R.string.title_contact_view));
		button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
			@Override
			public boolean allowCheckChange(boolean isChecked)
			{
				Intent i = new Intent(LibsynApp.getContext(), ShowContactActivity.class);
				i.putExtra("tv.wizzard.android.dest_id", mShow.getDestId());
				getActivity().startActivity(i);
				// Returning false refuses the check change, so the button never toggles and acts
				// as a plain tap action. The same holds in every callback below.
				return false;
			}
		});
	}

	private void setupExtrasButton(LibsynInfoButton button)
	{
		button.setText(getResources().getString(R.string.title_extras_view));
		button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
			@Override
			public boolean allowCheckChange(boolean isChecked)
			{
				Intent i = new Intent(LibsynApp.getContext(), ShowExtrasActivity.class);
				i.putExtra("tv.wizzard.android.dest_id", mShow.getDestId());
				getActivity().startActivity(i);
				return false;
			}
		});
	}

	private void setupShareButton(LibsynInfoButton button)
	{
		button.setText(getResources().getString(R.string.title_share_view));
		button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
			@Override
			public boolean allowCheckChange(boolean isChecked)
			{
				Intent i = new Intent(LibsynApp.getContext(), ShowShareActivity.class);
				i.putExtra("tv.wizzard.android.dest_id", mShow.getDestId());
				getActivity().startActivity(i);
				return false;
			}
		});
	}

	/**
	 * A non-negative install position is treated as already added, so the label offers removal.
	 * Any other value offers adding.
	 */
	private void setupAddButton(LibsynInfoButton button)
	{
		if (mShow.getInstallPosition() >= 0)
			button.setText(getResources().getString(R.string.title_remove_show));
		else
			button.setText(getResources().getString(R.string.title_add_show));
		button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
			@Override
			public boolean allowCheckChange(boolean isChecked)
			{
				// The install state is checked again at tap time, not taken from the label, so the
				// dialog matches the show's current state even after a broadcast has reloaded
				// mShow.
				if (mShow.getInstallPosition() >= 0)
				{
					new AlertDialog.Builder(getActivity())
					    .setTitle("Remove")
					    .setMessage("Are you sure you want to remove \"" + mShow.getTitle() + "\" from My Shows?" +
					    		"\n\nThis will also remove all favorited and downloaded episodes.")
					    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					        @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
					        	// The show is uninstalled first, then its downloads and favorites
					        	// for this destId are deleted. setupButtons then re-evaluates the
					        	// add/remove label and the favorited and downloaded count checks.
					        	mShow.uninstallShow(getActivity());
								DownloadsManager.get().deleteAllDownloads(mShow.getDestId());
					        	FavoritesManager.get().removeAllFavorited(mShow.getDestId());
								setupButtons();
					        }})
					     .setNegativeButton("No", new DialogInterface.OnClickListener() {
					         // The negative choice only dismisses the dialog and changes nothing.
					         @Override
                             public void onClick(DialogInterface dialog, int whichButton) {
    					     }}).show();
				}
				else
				{
					new AlertDialog.Builder(getActivity())
				    .setTitle("Add")
				    .setMessage("Add \"" + mShow.getTitle() + "\" to My Shows?")
				    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
				        	// After installing, the buttons are rebuilt so the label switches to
				        	// the remove text.
				        	mShow.installShow(getActivity());
							setupButtons();
				        }})
				     .setNegativeButton("No", new DialogInterface.OnClickListener() {
				         @Override
                         public void onClick(DialogInterface dialog, int whichButton) {
						     }}).show();
				}
				return false;
			}
		});
	}
	
	private void setupEpisodesButton(LibsynInfoButton button)
	{
		button.setText(getResources().getString(R.string.title_episodes_view));
		button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
			@Override
			public boolean allowCheckChange(boolean isChecked)
			{
				Intent i = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
				// The episode list descriptor carries this show's destId and the last saved
				// navigation drawer position, or -1 when none was saved.
				ListDescriptor listDescriptor = new ListDescriptor(LibsynListDescriptor.TYPE_EPISODES, mShow.getDestId());
				listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference(
						"selected_navigation_drawer_position", -1));
				i.putExtra("tv.wizzard.android.list_descriptor", listDescriptor);
				getActivity().startActivity(i);
				return false;
			}
		});
	}
	
	private void setupFavoritedButton(LibsynInfoButton button)
	{
		button.setText(getResources().getString(R.string.title_favorites_view));
		button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
			@Override
			public boolean allowCheckChange(boolean isChecked)
			{
				Intent i = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
				// Same as the episodes button but with the favorites list type. This button only
				// appears when the favorited count was above zero at the last rebuild.
				ListDescriptor listDescriptor = new ListDescriptor(LibsynListDescriptor.TYPE_FAVORITES, mShow.getDestId());
				listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference(
						"selected_navigation_drawer_position", -1));
				i.putExtra("tv.wizzard.android.list_descriptor", listDescriptor);
				getActivity().startActivity(i);
				return false;
			}
		});
	}
	
	private void setupDownloadedButton(LibsynInfoButton button)
	{
		button.setText(getResources().getString(R.string.title_downloads_view));
		button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
			@Override
			public boolean allowCheckChange(boolean isChecked)
			{
				Intent i = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
				// Same pattern with the downloads list type. This button is shown only when the
				// downloaded count was positive at the last rebuild.
				ListDescriptor listDescriptor = new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS, mShow.getDestId());
				listDescriptor.setDrawerSelectedIdx(Utils.readIntPreference(
						"selected_navigation_drawer_position", -1));
				i.putExtra("tv.wizzard.android.list_descriptor", listDescriptor);
				getActivity().startActivity(i);
				return false;
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Balances the registration in onCreate, which used the same application context. Leaving
		// it out would keep the receiver and this fragment alive after the fragment is destroyed.
		LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
	}
}
