/*
 * Shows one podcast episode with its parent show. newInstance picks a concrete subclass by the
 * episode's file class, and onCreate loads the episode and show from the arguments, clears the
 * episode's new flag and registers two database broadcast receivers that onDestroy unregisters.
 * onCreateView binds whichever widgets the subclass layout contains, wires the bonus and share
 * buttons, then calls updateDisplay. That runs updateStaticWidgets (title, description, image,
 * release text) and then updateDynamicWidgets (premium, download and favorite buttons). When the
 * database changes, the receivers reload mItem and rerun only the dynamic part.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynShareEmailManager;
import tv.wizzard.podcastapp.Managers.LibsynShareFacebookManager;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;
import tv.wizzard.podcastapp.Managers.LibsynShareMessageManager;
import tv.wizzard.podcastapp.Managers.LibsynShareTwitterManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynDownloadInfoButton;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;
import tv.wizzard.podcastapp.Widgets.WebTextView;

/**
 * Subclasses supply the layout through getLayoutResId, and every widget lookup here may come back
 * null when that layout lacks the id, which is why each widget is null-checked before use.
 */
public abstract class ItemDetailFragment extends LibsynMediaFragment
{
	private static final String TAG = "ItemDetailFragment";

	/**
	 * EXTRA_LIST_ELEMENT_ID holds a boxed Long episode id, where 0 means no episode; in that case
	 * onCreate reads a show id from EXTRA_LIST_SHOW_ID instead.
	 */
	public static final String EXTRA_LIST_ELEMENT_ID  = "tv.wizzard.podcastapp.list_element_id";
	public static final String EXTRA_LIST_POSITION    = "tv.wizzard.podcastapp.list_position";
	public static final String EXTRA_LIST_SHOW_ID     = "tv.wizzard.podcastapp.list_show_id";

	protected LibsynInfoButton    mShareButton;
	private LibsynInfoButton      mFavoriteButton;
	private LibsynDownloadInfoButton mDownloadButton;
	private LibsynInfoButton      mPremiumButton;
	protected LibsynInfoButton    mBonusButton;
	/**
	 * Holds the manager for the last share option picked, until onStop calls activityStopping on
	 * it and drops it.
	 */
	private LibsynShareManager    mShareManager;
	private WebTextView           mDescription;
	private View                  mActionBarSpacer;

	protected Item                mItem;
	protected Show                mShow;
	protected LibsynImageView     mImageView;

	private   TextView            mTextView;
	protected TextView            mTitle;

	/**
	 * The container passed to onCreateView, which may be null; it is kept for subclasses.
	 */
	protected ViewGroup			  mRootContainer;

	/**
	 * Returns null when elemId is 0 or no episode has that id; otherwise "audio", "video" and
	 * "pdf" map to their own subclasses and any other file class gets TextItemDetailFragment, so
	 * "pdf" yields a PdfItemDetailFragment.
	 */
	public static ItemDetailFragment newInstance(long elemId)
	{
		ItemDetailFragment fragment = null;

		Bundle args = new Bundle();
		// The bundle is filled before the id is checked but is attached only to a fragment that is
		// actually created.
		args.putSerializable(EXTRA_LIST_ELEMENT_ID, elemId);
		if (elemId != 0)
		{
			Item item = ItemManager.get().getItem(elemId);
			if (item != null)
			{
				if (item.getFileClass().equals("audio"))
				{
					fragment = new AudioItemDetailFragment();
					fragment.setArguments(args);
				}
				else if (item.getFileClass().equals("video"))
				{
					fragment = new VideoItemDetailFragment();
					fragment.setArguments(args);
				}
				else if (item.getFileClass().equals("pdf"))
				{
					fragment = new PdfItemDetailFragment();
					fragment.setArguments(args);
				}
				else
				{
					fragment = new TextItemDetailFragment();
					fragment.setArguments(args);
				}
			}
		}
		return fragment;
	}

	protected abstract int getLayoutResId();

	/**
	 * Both receivers call this to refresh mItem, so a subclass overriding it changes the refresh
	 * path too.
	 */
	protected Item loadItem(long itemId)
	{
		return ItemManager.get().getItem(itemId);
	}

	private Show loadShow(long destId)
	{
		return ShowManager.get().getShow(destId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extrasBundle = getArguments();
		if (extrasBundle != null)
		{
			// Unboxing throws if the arguments lack this key.
			long itemId = (Long)getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
			if (itemId != 0)
			{
				mItem = loadItem(itemId);
				// The show is found through the episode's destination id, so the two always belong
				// together.
				mShow = loadShow(mItem.getDestId());

				// clear the new flag
				mItem.setIsNew(false);
				// Persisting the cleared flag right away means merely opening the detail marks the
				// episode as no longer new.
				ItemManager.get().updateItem(mItem);
			}
			else
			{
				// With an id of 0 only the show is loaded and mItem stays null, so the widget
				// updates below change nothing visible.
				long showId = (Long)getArguments().getSerializable(EXTRA_LIST_SHOW_ID);
				mShow = loadShow(showId);
			}
		}
		else
		{
			mItem = null;
			mShow = null;
		}

		IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
		// Both receivers live on the application context from onCreate to onDestroy, outlasting
		// the view, and the permission argument limits them to senders holding
		// "tv.wizzard.podcastapp.PRIVATE".
		LibsynApp.getContext().registerReceiver(mOnDbItemUpdatedNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);

		IntentFilter completeFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
		LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, completeFilter, "tv.wizzard.podcastapp.PRIVATE", null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// These unregister exactly the two receivers onCreate registered; unregistering a receiver
		// that is not registered throws IllegalArgumentException, so the two methods must stay
		// paired.
		LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
		LibsynApp.getContext().unregisterReceiver(mOnDbItemUpdatedNotification);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View rootView = inflater.inflate(getLayoutResId(), container, false);
		mRootContainer = container;

		// Each field may become null here when the subclass layout lacks the id.
		mTextView       = (TextView)        rootView.findViewById(R.id.textView);
		mTitle          = (TextView)        rootView.findViewById(R.id.itemTitle);
		mImageView      = (LibsynImageView) rootView.findViewById(R.id.itemImage);
		mDescription    = (WebTextView)     rootView.findViewById(R.id.itemDescription);
		mFavoriteButton = (LibsynInfoButton)rootView.findViewById(R.id.favoriteButton);
		mDownloadButton = (LibsynDownloadInfoButton)rootView.findViewById(R.id.downloadButton);
		mBonusButton    = (LibsynInfoButton)rootView.findViewById(R.id.bonusButton);
		mShareButton    = (LibsynInfoButton)rootView.findViewById(R.id.shareButton);
		mPremiumButton  = (LibsynInfoButton)rootView.findViewById(R.id.premiumButton);

		if (mBonusButton != null && mItem != null)
		{
			// The bonus button is hidden only when the episode has no bonus, no pdf and no
			// wallpaper; the click listener is attached either way.
			if (Utils.empty(mItem.getBonus()) && Utils.empty(mItem.getPdf()) && Utils.empty(mItem.getWallpaper()))
			{
				mBonusButton.setVisibility(View.GONE);
			}
			mBonusButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The visible frame's top is where the window content starts on screen, and it
					// is subtracted from the anchor's screen y so BonusActivity gets
					// window-relative coordinates; an anchor at screen y 300 with a frame top of
					// 75 sends floating_top 225.
					Rect rectangle = new Rect();
					Window window = getActivity().getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
					int top = rectangle.top;

					int[] location = new int[2];
					View bonusView = mDescription;
					// Audio and video episodes anchor the floating bonus view on the image; every
					// other file class anchors it on the description.
					if (mItem.getFileClass().equals("audio") || mItem.getFileClass().equals("video"))
					{
						bonusView = mImageView;
					}
					bonusView.getLocationOnScreen(location);

					Intent myIntent = new Intent(getActivity(), BonusActivity.class);
					myIntent.putExtra("tv.wizzard.podcastapp.info_item_id", mItem.getItemId());
					myIntent.putExtra("tv.wizzard.podcastapp.floating_left", location[0]);
					myIntent.putExtra("tv.wizzard.podcastapp.floating_top", location[1]-top);   // compensate for top location of window
					myIntent.putExtra("tv.wizzard.podcastapp.floating_width", bonusView.getWidth());
					myIntent.putExtra("tv.wizzard.podcastapp.floating_height", bonusView.getHeight());
					startActivity(myIntent);
					getActivity().overridePendingTransition(R.anim.fastfadein, 0);

				}
			});
		}

		// When the is_private string resource is "1", sharing is removed entirely and no listener
		// is set.
		if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1"))
		{
			if (mShareButton != null)
			{
				mShareButton.setVisibility(View.GONE);
			}
		}
		else if (mShareButton != null)
		{
			mShareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A new bottom-aligned, full-width dialog is built from share_menu on every
					// click.
					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.share_menu);
					dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
					dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface d)
						{
							// Any dismissal unchecks the share button, and each option dismisses
							// first, so the button resets whichever path is taken.
							mShareButton.setChecked(false);
						}
					});

					Button messageButton = (Button) dialog.findViewById(R.id.share_message_button);
					messageButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
							// Each option replaces mShareManager, so onStop only ever notifies the
							// last one; the message option turns HTML off and bitly on.
							mShareManager = new LibsynShareMessageManager();
							mShareManager.setItem(mItem);
							mShareManager.setContactElem(mShow);
							mShareManager.setUseHtml(false);
							mShareManager.setUseBitly(true);
							mShareManager.sendIntent(getActivity(), "Message");
						}
					});

					Button emailButton = (Button) dialog.findViewById(R.id.share_email_button);
					emailButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
							mShareManager = new LibsynShareEmailManager();
							mShareManager.setItem(mItem);
							mShareManager.setContactElem(mShow);
							// Email sets neither HTML nor bitly, so it keeps whatever defaults the
							// email manager has.
							mShareManager.sendIntent(getActivity(), "Email");
						}
					});

					Button twitterButton = (Button) dialog.findViewById(R.id.share_twitter_button);
					twitterButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
							mShareManager = new LibsynShareTwitterManager();
							mShareManager.setItem(mItem);
							mShareManager.setContactElem(mShow);
							mShareManager.setUseHtml(false);
							mShareManager.sendIntent(getActivity(), "Twitter");
						}
					});

					Button facebookButton = (Button) dialog.findViewById(R.id.share_facebook_button);
					facebookButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							mShareManager = new LibsynShareFacebookManager();
							mShareManager.setItem(mItem);
							mShareManager.setContactElem(mShow);
							mShareManager.setUseHtml(false);
							mShareManager.sendIntent(getActivity(), "Facebook");
						}
					});

					Button cancelButton = (Button) dialog.findViewById(R.id.share_cancel_button);
					cancelButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
						}
					});

					dialog.getWindow().setGravity(Gravity.BOTTOM);
					dialog.show();
				}
			});
		}

		// This must come after the widget lookups above because both update methods read those
		// fields.
		updateDisplay();

		// Enabling the options menu is what leads to onCreateOptionsMenu being called.
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Starting a share intent usually stops this fragment, so the manager is told here and
		// then released.
		if (mShareManager != null)
		{
			mShareManager.activityStopping();
			mShareManager = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mBonusButton != null)
		{
			// The bonus button is unchecked on every resume, e.g. when returning from
			// BonusActivity.
			mBonusButton.setChecked(false);
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The spacer menu item's action view holds the view whose width is set below.
		inflater.inflate(R.menu.spacer, menu);
		MenuItem spacerItem = menu.findItem(R.id.menu_spacer);
		mActionBarSpacer = spacerItem.getActionView().findViewById(R.id.spacer_view);

		Activity parentActivity = FragmentUtils.getParent(this, null);
		if (parentActivity instanceof ItemPagerActivity || parentActivity instanceof ItemDetailActivity)
		{
			// In ItemPagerActivity or ItemDetailActivity the spacer takes no width.
			mActionBarSpacer.setLayoutParams(new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			// Other hosts: once laid out, size the spacer to this fragment's width.
			Handler handler = new Handler();
			// A zero delay still defers the run to a later message, after layout has usually given
			// the view a width; getView is null if the view is already gone.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					View view = getView();
					if (view != null)
					{
						int width = view.getWidth();
						mActionBarSpacer.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT));
					}
				}
			}, 0);
		}
	}

	/**
	 * This reruns on each database broadcast, and setting a callback again replaces the one from
	 * the previous run.
	 */
	protected void updateDynamicWidgets()
	{
		if (mPremiumButton != null && mItem != null)
		{
			// The premium button shows only for locked episodes.
			if (mItem.locked())
			{
				mPremiumButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mPremiumButton.setVisibility(View.GONE);
			}
			// This callback returns false on every path. It shows one of three flows: confirm
			// adding the show and then log in; a no-access dialog for a logged-in user; or the
			// plain login screen.
			mPremiumButton.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback()
			{
				@Override
				public boolean allowCheckChange(boolean checked)
				{
					// An empty app_dest_id resource is read as a catalog build, and a negative
					// install position as a show not yet added, which triggers the add-to-My-Shows
					// prompt.
					boolean fromCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
					if (fromCatalog && (mShow.getInstallPosition() < 0))
					{
						new AlertDialog.Builder(getActivity())
								.setTitle("Add to My Shows")
								.setMessage("This will add \"" + mShow.getTitle() + "\" to My Shows\n\nDo you still want to continue?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										mShow.installShow(getActivity());

										Intent mylibsynIntent = new Intent(getActivity(), LoginActivity.class);

										MainFragment.BackgroundUrlCallback parentView = FragmentUtils.getParent(ItemDetailFragment.this, MainFragment.BackgroundUrlCallback.class);
										if (parentView != null)
										{
											String backgroundUrl = parentView.getBackgroundUrl();
											mylibsynIntent.putExtra("tv.wizzard.podcastapp.bg_url", backgroundUrl);
											// The destination id is passed to LoginActivity only
											// when a parent supplies a background URL.
											mylibsynIntent.putExtra(LoginActivity.DEST_ID, "" + mItem.getDestId());
										}

										getActivity().startActivity(mylibsynIntent);
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
									}
								})
								.show();
					}
					else if (LoginFragment.isLoggedIn())
					{
						new AlertDialog.Builder(getActivity())
								.setTitle("No Access")
								.setMessage("This account does not have premium access activated.  Click \"Resend\" for activation instructions")
								.setPositiveButton("Resend", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										MobileBackend backend = new MobileBackend();
										// The resend request goes to the backend with the login
										// email and the show's destination id as a string.
										backend.sendRegistration(LoginFragment.getLoginEmail(), mShow.getDestId() + "");

										Bundle mBundle = new Bundle();
										mBundle.putString("title", "Resend Requested");
										mBundle.putString("message", "Please check " + LoginFragment.getLoginEmail() + " for registration email.");

										// The confirmation is delivered as a SYSTEM_MESSAGE
										// broadcast carrying a title and a message, not shown here
										// directly.
										new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", mBundle);
									}
								})
								.setNegativeButton("OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
									}
								})
								.show();
					}
					else
					{
						Intent mylibsynIntent = new Intent(getActivity(), LoginActivity.class);

						MainFragment.BackgroundUrlCallback parentView = FragmentUtils.getParent(ItemDetailFragment.this, MainFragment.BackgroundUrlCallback.class);
						if (parentView != null)
						{
							String backgroundUrl = parentView.getBackgroundUrl();
							mylibsynIntent.putExtra("tv.wizzard.podcastapp.bg_url", backgroundUrl);
							mylibsynIntent.putExtra(LoginActivity.DEST_ID, "" + mItem.getDestId());
						}

						getActivity().startActivity(mylibsynIntent);
					}
					return false;
				}
			});
		}

		if (mDownloadButton != null && mItem != null)
		{
			// A non-empty downloaded value counts as downloaded; a locked episode is hidden only
			// when it has no download, so locked downloaded episodes stay reachable.
			boolean hasDownload = !Utils.empty(mItem.getDownloaded());
			if (mItem.locked() && !hasDownload)
			{
				mDownloadButton.setVisibility(View.GONE);
			}
			else
			{
				mDownloadButton.setVisibility(View.VISIBLE);
				mDownloadButton.setChecked(hasDownload);
				if (hasDownload)
				{
					mDownloadButton.setText(R.string.episode_downloaded);
					mDownloadButton.setDownloadPercentage(0);
				}
				else if (!DownloadsManager.get().isDownloading(mItem.getItemId()))
				{
					mDownloadButton.setText(R.string.episode_download);
					mDownloadButton.setDownloadPercentage(0);
				}

				mDownloadButton.setItem(mItem);
				mDownloadButton.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback()
				{
					@Override
					public boolean allowCheckChange(boolean enable)
					{
						// The toggle is delegated to DownloadsManager and the callback returns
						// false on every call; the label switches to queued only when the manager
						// reports the toggle enabled.
						DownloadsManager.get().toggleDownloads(
								getActivity(),
								enable,
								mItem,
								new DownloadsManager.DownloadToggleCallback()
								{
									@Override
									public void downloadToggled(boolean enabled)
									{
										if (enabled)
										{
											mDownloadButton.setText(R.string.episode_download_queued);
										}
									}
								});
						return false;
					}
				});
			}
		}

		if (mFavoriteButton != null && mItem != null)
		{
			if (mItem.locked())
			{
				mFavoriteButton.setVisibility(View.GONE);
			}
			else
			{
				mFavoriteButton.setVisibility(View.VISIBLE);
				mFavoriteButton.setChecked(mItem.isStar());

				mFavoriteButton.setItem(mItem);
				mFavoriteButton.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback()
				{
					@Override
					public boolean allowCheckChange(boolean enabled)
					{
						// The manager's answer decides the check change; when it asks the user and
						// they confirm, askToggleYes calls overrideClick on the button.
						return FavoritesManager.get().askToggle(getActivity(), enabled, mItem, new FavoritesManager.yesToggleListener()
						{
							@Override
							public void askToggleYes()
							{
								mFavoriteButton.overrideClick();
							}
						});
					}
				});

				mFavoriteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						LibsynInfoButton favoriteButton = (LibsynInfoButton)v;
						// The button's checked state at click time is what gets stored as the
						// favorite value.
						FavoritesManager.get().toggleFavorites(favoriteButton.isChecked(), mItem);
					}
				});
			}
		}
	}

	protected void updateStaticWidgets()
	{
		if (mItem != null)
		{
			if (mTitle != null)
			{
				Log.i(TAG, "updating title to " + mItem.getTitle());
				mTitle.setText(mItem.getTitle());
			}

			if (mDescription != null)
			{
				mDescription.setHTMLText(mItem.getBodyDirty());
			}

			// An episode without a thumbnail falls back to the show's URL; if both are empty, no
			// image is loaded.
			String imageUrl = mItem.getThumb();
			if (Utils.empty(imageUrl) && mShow != null)
			{
				imageUrl = mShow.getUrl();
			}

			if (mImageView != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// The transition name embeds the episode id so each image is unique for
					// shared-element transitions on API 21 and up, e.g. item 42 gives
					// "TransitionImage42".
					mImageView.setTransitionName("TransitionImage" + mItem.getItemId());
				}

				if (!Utils.empty(imageUrl))
				{
					// ic_launcher is passed for both drawable arguments.
					mImageView.imageLoadUrl(getActivity(), imageUrl, 0, 0, R.drawable.ic_launcher, R.drawable.ic_launcher);
				}
			}

			if (mTextView != null)
			{
				mTextView.setText(mItem.getReleased());
			}
		}
	}

	protected void updateDisplay()
	{
		// A show-only fragment passes this check, but both update methods test mItem themselves,
		// so nothing visible changes without an episode.
		if (mItem != null || mShow!= null)
		{
			updateStaticWidgets();
			updateDynamicWidgets();
		}
	}

	// Listen for db updates that require an update of this fragment's mItem
	private BroadcastReceiver mOnDbItemUpdatedNotification = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			long itemId = intent.getLongExtra("itemId", 0);
			// A missing extra reads as 0 and is ignored, and broadcasts for other episodes are
			// dropped, so only the displayed episode is reloaded.
			if (mItem != null && itemId != 0 && itemId == mItem.getItemId())
			{
				mItem = loadItem(itemId);
				updateDynamicWidgets();
			}
		}
	};
	

	private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// should simulate an item database notification of the current episode
			if (mItem != null)
			{
				mItem = loadItem(mItem.getItemId());
			}
			// This runs even when mItem is null; every block inside checks mItem first.
			updateDynamicWidgets();
		}
	};
	
	public long getItemId()
	{
		// Reads the same argument onCreate uses and throws if the arguments or the key are
		// missing.
		return (Long)getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
	}

	/**
	 * No action is taken here when the media service binds.
	 */
	@Override
	protected void serviceBound()
	{
	}

}
