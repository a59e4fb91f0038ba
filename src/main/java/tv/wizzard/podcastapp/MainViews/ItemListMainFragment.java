/*
 * Shows a list of podcast episodes from a database cursor, with a search header that filters by
 * scope and text, and drag-to-reorder in edit mode. A loader asks ItemManager for rows that match
 * the shared ListDescriptor. A private cursor adapter binds each row: title, art, date, a
 * play-progress pie, an expandable description, and favorite, download, premium and type controls.
 * Both search headers write scope and text into that descriptor and then call reloadList, which
 * re-runs the query and resets the header layout. Receivers registered in onCreate and released in
 * onDestroy reload the list on database changes and select a reported playthrough item, holding
 * the selection back while the fragment is paused.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynSearchView;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;

public class ItemListMainFragment extends ListMainFragment implements CatalogMainActivity.screenShot {
	public static final String TAG = "ItemListMainFragment";
	/**
	 * Id from a playthrough broadcast whose selection waits for onResume; -1 means nothing is
	 * pending.
	 */
	private long mPendingItemId = -1;
	/**
	 * Set between onPause and onResume so the playthrough receiver knows to store the selection
	 * instead of applying it.
	 */
	private boolean mFragmentPaused;
	/**
	 * Row whose description is shown in full; setupDescription compares by item id, so the match
	 * survives cursor refills.
	 */
	private Item mExpandedItem;
	/**
	 * Search header fixed above the list, shown only when a show's list is filtered.
	 */
	private LibsynSearchView mSearchFixedHeader;
	/**
	 * Search header placed inside the list as a header view, so it scrolls away with the rows.
	 */
	private LibsynSearchView mSearchTableHeader;
	// Guards against re-entry while the two search headers are kept in sync
	private boolean mInListener;

	/**
	 * Names the detail fragment and pager activity the base class uses to show a selected item.
	 */
	@Override
	protected void setSecondaryViews() {
		secondaryFragmentClass = ItemDetailFragment.class;
		secondaryActivityClass = ItemPagerActivity.class;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each receiver is registered on the application context with the PRIVATE permission, so
		// only senders holding that permission reach it; each registration is paired with an
		// unregister in onDestroy.
		IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
		LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);

		filter = new IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED");
		LibsynApp.getContext().registerReceiver(mOnDbNewAddedNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);

		filter = new IntentFilter("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
		LibsynApp.getContext().registerReceiver(mOnDbItemUpdatedNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);

		filter = new IntentFilter("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
		LibsynApp.getContext().registerReceiver(mOnDbPlaylistUpdatedNotification, filter, "tv.wizzard.podcastapp.PRIVATE", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);


		// When a scope radio button is checked in either header, the choice is copied to the other
		// header, stored in the descriptor and the list reloads; mInListener stops the copied
		// setChecked from re-entering and reloading a second time.
		LibsynSearchView.OnCheckedChangeListener scopeChangeListener = new LibsynSearchView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(LibsynSearchView group, int checkedId) {
				if (mInListener) {
					return;
				}
				mInListener = true;
				// The callback can also fire when a button is unchecked, so only a button that is
				// now checked acts.
				RadioButton checkedButton = (RadioButton) group.findViewById(checkedId);
				if (checkedButton != null) {
					boolean isChecked = checkedButton.isChecked();

					if (isChecked) {
						LibsynSearchView otherView = null;
						if (mSearchFixedHeader.equals(group)) {
							otherView = mSearchTableHeader;
						} else if (mSearchTableHeader.equals(group)) {
							otherView = mSearchFixedHeader;
						}
						if (otherView != null) {
							otherView.setChecked(checkedButton.getText());
						}

						Log.i(TAG, "checked:" + checkedButton.getText());
						((ListDescriptor) mListDescriptor).setScope(checkedButton.getText().toString());

						reloadList();

					}
				}
				mInListener = false;
			}
		};

		LibsynSearchView.OnQueryTextChangeListener searchTextChangeListener = new LibsynSearchView.OnQueryTextChangeListener() {
			// Submit only takes focus away from the fixed header; the filtering already happened
			// on each text change.
			@Override
			public boolean onQueryTextSubmit(LibsynSearchView group, String query) {
				if (mInListener) {
					return true;
				}
				mInListener = true;
				Log.i(TAG, "Submit text is " + query);
				mSearchFixedHeader.clearFocus();
				mInListener = false;
				return true;
			}

			@Override
			public boolean onQueryTextChange(LibsynSearchView group, String newText) {
				if (mInListener) {
					return true;
				}
				mInListener = true;
				Log.i(TAG, "Change text is " + newText);
				LibsynSearchView otherView = null;
				if (mSearchFixedHeader.equals(group)) {
					otherView = mSearchTableHeader;
				} else if (mSearchTableHeader.equals(group)) {
					otherView = mSearchFixedHeader;
				}
				if (otherView != null) {
					otherView.setText(newText);
				}
				// The guard is cleared before the reload, unlike in the scope listener, so it only
				// suppresses the copied setText.
				mInListener = false;
				((ListDescriptor) mListDescriptor).setSearchText(newText);
				reloadList();

				return true;
			}
		};


		// The fixed header comes from the base layout; it gets the show and the descriptor's
		// current scope and text only when a show is set, since a list without a show keeps both
		// headers collapsed.
		mSearchFixedHeader = (LibsynSearchView) v.findViewById(R.id.search_header);
		mSearchFixedHeader.setOnCheckedChangeListener(scopeChangeListener);
		mSearchFixedHeader.setOnQueryTextListener(searchTextChangeListener);

		if (mShow != null) {
			mSearchFixedHeader.setShow(mShow);
			mSearchFixedHeader.setScopeAndSearchText(((ListDescriptor) mListDescriptor).getScopeText(), ((ListDescriptor) mListDescriptor).getSearchText());
		}
		Log.i(TAG, "onCreateView for " + mListDescriptor.getType() + "Show is " + mShow);

		// The table header is built in code and added to the list, which shifts every row's list
		// position by the header count; code that maps cursor positions to list positions adds
		// getHeaderViewsCount for this.
		mSearchTableHeader = new LibsynSearchView(getActivity());
		mSearchTableHeader.setOnCheckedChangeListener(scopeChangeListener);
		mSearchTableHeader.setOnQueryTextListener(searchTextChangeListener);

		if (mShow != null) {
			mSearchTableHeader.setShow(mShow);
			mSearchTableHeader.setScopeAndSearchText(((ListDescriptor) mListDescriptor).getScopeText(), ((ListDescriptor) mListDescriptor).getSearchText());
		}
		mElemList.addHeaderView(mSearchTableHeader);


		// Chooses which header is visible for the descriptor's current filtered state.
		setSearchLayout(mListDescriptor.isFiltered());

		return v;
	}

	/**
	 * With no show, both headers collapse. With a show and a filtered list, the fixed header is
	 * visible and takes focus while the in-list header collapses. With a show and an unfiltered
	 * list, the in-list header expands and takes focus while the fixed header is GONE. The null
	 * checks allow calls before onCreateView.
	 */
	private void setSearchLayout(boolean isFiltered) {
		if (mShow == null) {
			if (mSearchFixedHeader != null) {
				mSearchFixedHeader.collapse();
			}
			if (mSearchTableHeader != null) {
				mSearchTableHeader.collapse();
			}
		} else {
			if (mSearchFixedHeader != null) {
				mSearchFixedHeader.expand();
			}
			if (mSearchTableHeader != null) {
				mSearchTableHeader.expand();
			}
			if (isFiltered) {
				if (mSearchFixedHeader != null) {
					mSearchFixedHeader.setVisibility(View.VISIBLE);
					mSearchFixedHeader.checkRequestFocus();
				}
				if (mSearchTableHeader != null) {
					mSearchTableHeader.collapse();
				}

			} else {
				if (mSearchTableHeader != null) {
					mSearchTableHeader.expand();
					mSearchTableHeader.checkRequestFocus();
				}
				if (mSearchFixedHeader != null) {
					mSearchFixedHeader.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onShowUpdated(Show newShow) {
		// After the base class handles the update, the new show and the descriptor's scope and
		// search text are pushed into both headers.
		super.onShowUpdated(newShow);
		if (mSearchFixedHeader != null) {
			mSearchFixedHeader.setShow(newShow);
			mSearchFixedHeader.setScopeAndSearchText(((ListDescriptor) mListDescriptor).getScopeText(), ((ListDescriptor) mListDescriptor).getSearchText());
		}
		if (mSearchTableHeader != null) {
			mSearchTableHeader.setShow(newShow);
			mSearchTableHeader.setScopeAndSearchText(((ListDescriptor) mListDescriptor).getScopeText(), ((ListDescriptor) mListDescriptor).getSearchText());
		}

	}

	/**
	 * The headers are enabled while the rows are not disabled.
	 */
	@Override
	protected void setDisabled(boolean disabled) {
		// Both headers are used without null checks, so this must run after onCreateView has
		// created them.
		super.setDisabled(disabled);
		mSearchFixedHeader.setEnabled(!disabled);
		mSearchTableHeader.setEnabled(!disabled);
	}


	@Override
	public boolean reloadList() {
		boolean doLoad = false;
		// The layout is reset only when the base class actually started a reload, since the
		// filtered state may have changed with it; the result is passed through.
		if (super.reloadList()) {
			setSearchLayout(mListDescriptor.isFiltered());
			doLoad = true;
		}
		return doLoad;
	}

	/**
	 * Binds cursor rows to item_row_layout and writes a new display order when a row is dropped;
	 * mItemCursor must track the adapter's current cursor because bindView and the position
	 * lookups read through it.
	 */
	private class ItemCursorAdapter extends LibsynCursorAdapter implements DragSortListView.DragSortListener {
		private boolean mEditMode = false;
		private ItemDatabase.ItemCursor mItemCursor;

		public ItemCursorAdapter(ItemDatabase.ItemCursor cursor) {
			super(getActivity(), cursor, 0);
			mItemCursor = cursor;
		}

		@Override
		public void refill(Cursor cursor) {
			// changeCursor replaces the adapter's cursor, and mItemCursor is reassigned right
			// after so both point at the same rows.
			super.changeCursor(cursor);
			mItemCursor = (ItemDatabase.ItemCursor) cursor;
		}

		@Override
		public void setEditMode(boolean enable) {
			mEditMode = enable;
		}

		@Override
		public View extractTransitionViewFromView(View view) {
			// Returns the row's art view as the shared-element transition target, or null for a
			// null row.
			return view != null ? view.findViewById(R.id.rowImage) : null;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.item_row_layout, parent,
					false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Reads from mItemCursor, which the adapter has already moved to this row, rather than
			// from the cursor argument.
			Item item = mItemCursor.getItem();

			TextView tv = (TextView)view.findViewById(R.id.itemTitle);
			setupTitle(item, tv);

			LibsynImageView iv = (LibsynImageView) view.findViewById(R.id.rowImage);
			setupImage(context, item, iv);

			tv = (TextView) view.findViewById(R.id.itemDate);
			setupDate(item, tv);

			tv = (TextView) view.findViewById(R.id.itemDetails);
			setupDetails(item, tv, view.findViewById(R.id.pieProgress));

			tv = (TextView) view.findViewById(R.id.itemDescription);
			setupDescription(item, tv, cursor.getPosition());

			iv = (LibsynImageView) view.findViewById(R.id.itemPlaying);
			setupPlaying(item, iv);

			ImageButton ib = (ImageButton) view.findViewById(R.id.favoriteButton);
			setupFavoriteButton(context, item, ib);

			LibsynSmallDownloadButton sdb = (LibsynSmallDownloadButton) view.findViewById(R.id.downloadButton);
			setupDownloadButton(context, item, sdb);

			ImageButton premiumButton = (ImageButton) view.findViewById(R.id.premiumButton);
			setupPremiumButton(context, item, premiumButton);

			ImageView typeImageView = (ImageView) view.findViewById(R.id.itemType);
			setupTypeImage(context, item, typeImageView);

			ImageButton removeButton = (ImageButton) view.findViewById(R.id.row_remove_item);
			ImageView dragHandleImage = (ImageView) view.findViewById(R.id.row_move_item);
			setupEditMode(context, item, removeButton, dragHandleImage);
		}

		private void setupTitle(Item item, TextView tv) {
			// New items get a red "New! " prefix through Html.fromHtml, and the SPANNABLE buffer
			// keeps that color; other items use plain text.
			if (item.isNew()) {
				String titleHtml = "<font color='red'>New! </font>" + item.getTitle();
				tv.setText(Html.fromHtml(titleHtml), TextView.BufferType.SPANNABLE);
			} else {
				tv.setText(item.getTitle(), TextView.BufferType.NORMAL);
			}
		}

		private void setupImage(Context context, Item item, LibsynImageView iv) {
			// Each row's art gets a transition name unique to its item id, which shared-element
			// transitions on Lollipop and later use to match views.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				iv.setTransitionName("TransitionImage" + item.getItemId());
			}
			// Art falls back in this order: the item thumbnail, then this list's show art, then
			// the item's own show art from ShowManager, then null, which leaves only the launcher
			// icon placeholder. Images are requested at 100 by 100.
			String url = item.getThumb();
			if (!Utils.empty(url)) {
				iv.imageLoadUrl(context, url, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
			} else if (mShow != null && !Utils.empty(mShow.getUrl())) {
				iv.imageLoadUrl(context, mShow.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
			} else {
				Show show = ShowManager.get().getShow(item.getDestId());
				if (show != null && !Utils.empty(show.getUrl())) {
					iv.imageLoadUrl(context, show.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
				} else  {
					iv.imageLoadUrl(context, null, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
				}
			}
		}

		private void setupDate(Item item, TextView tv) {
			tv.setText(item.getReleased());
		}

		private void setupDetails(Item item, TextView tv, View progressView) {
			String fileClass = item.getFileClass();
			// For audio or video, percent is the played position over the duration in integer
			// math, so 1800 of 3600 gives 50; a position at or past the duration gives 0. Other
			// files use -1 to mark a played item.
			int percent = 0;
			if (fileClass.equals("audio") || fileClass.equals("video")) {
				int playPos = item.getLastPlayed();
				int duration = item.getDuration();
				percent = playPos < duration ? playPos * 100 / duration : 0;
			} else {
				percent = item.isPlayed() ? -1 : 0;
			}
			String lastPlayed = "";
			Drawable drawable = null;
			if (percent > 0) {
				lastPlayed = "Episode Played " + percent + " %";
			}
			SpannableString ss = new SpannableString(lastPlayed);
			int color = LibsynApp.getContext().getResources().getColor(R.color.accent);
			ForegroundColorSpan accentSpan = new ForegroundColorSpan(color);
			if (percent > 0) {
				// Index 14 is just past "Episode Played", so the accent span covers the number and
				// percent sign, such as " 50 %".
				ss.setSpan(accentSpan, 14, ss.length(), 0);
				tv.setText(ss, TextView.BufferType.SPANNABLE);
				drawable = createProgress(percent);
			} else if (percent == -1) {
				tv.setText("Viewed");
				drawable = createProgress(100);
			} else {
				tv.setText("");
			}

			// setBackground exists only from Jelly Bean on, so older systems use the older call.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				progressView.setBackgroundDrawable(drawable);
			} else {
				progressView.setBackground(drawable);
			}
		}

		private void setupDescription(Item item, TextView tv, int position) {
			// Collapsed descriptions show three lines, and only the row whose id matches
			// mExpandedItem is unlimited. The item is stored as the tag because rows are recycled,
			// and the click must act on the item the row shows now.
			tv.setText(item.getBody().trim());
			if (mExpandedItem != null && mExpandedItem.getItemId() == item.getItemId()) {
				tv.setMaxLines(Integer.MAX_VALUE);
			} else {
				tv.setMaxLines(3);
			}
			tv.setTag(item);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Description taps do nothing in edit mode.
					if (mEditMode) {
						return;
					}
					TextView textView = (TextView) v;
					Item cellItem = (Item) textView.getTag();
					// getPositionWithLibsynId returns a cursor position, so the header count is
					// added to get the list position, and the first visible position is subtracted
					// to find the on-screen child.
					final int itemPosition = getPositionWithLibsynId(cellItem.getLibsynId()) + mElemList.getHeaderViewsCount();
					final int visiblePosition = itemPosition - mElemList.getFirstVisiblePosition();
					final Item finalCellItem = cellItem;
					final TextView finalTextView = (TextView) v;
					// A tap on a description that is already expanded is passed on as a click on
					// the whole row; getMaxLines needs Jelly Bean, so older systems always take
					// the expand path.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && finalTextView.getMaxLines() == Integer.MAX_VALUE) {
						View clickView = null;
						// A negative visible position means the row is above the screen, so a null
						// view is passed.
						if (visiblePosition >= 0) {
							clickView = mElemList.getChildAt(visiblePosition);
						}
						mElemList.performItemClick(clickView, itemPosition, mElemList.getAdapter().getItemId(itemPosition));
					} else {
						// The row is checked first. After 150 ms the description expands, and
						// after another 150 ms the row scrolls to the top so its full text comes
						// into view.
						mElemList.setItemChecked(itemPosition, true);
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mExpandedItem = finalCellItem;
								finalTextView.setMaxLines(Integer.MAX_VALUE);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										mElemList.smoothScrollToPositionFromTop(itemPosition, 0);
									}
								}, 150);
							}
						}, 150);
					}
				}
			});
		}

		private void setupPlaying(Item item, LibsynImageView iv) {
			// The playing indicator is visible only for an item that reports it is playing.
			boolean playFlag = item.isPlaying();
			if (playFlag) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
		}

		/**
		 * Builds the progress pie: a black 2 px oval outline under an accent-colored arc inset by
		 * 2 px on each side. The arc starts at 270 degrees, the top, and sweeps 360 * percent /
		 * 100 degrees clockwise in integer math, so 25 gives 90 and 100 gives a full disc.
		 */
		private Drawable createProgress(int percent) {
			GradientDrawable gdPercentOutline = new GradientDrawable();
			gdPercentOutline.setColor(Color.TRANSPARENT);
			gdPercentOutline.setShape(GradientDrawable.OVAL);
			gdPercentOutline.setStroke(2, Color.parseColor("#000000"));
			Shape shape = new ArcShape(270, (360 * percent / 100));
			ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
			int accentColor = LibsynApp.getContext().getResources().getColor(R.color.accent);
			shapeDrawable.getPaint().setColor(accentColor);
			InsetDrawable inner = new InsetDrawable(shapeDrawable, 2, 2, 2, 2);

			Drawable[] layers = new Drawable[2];
			layers[0] = gdPercentOutline;
			layers[1] = inner;

			return new LayerDrawable(layers);
		}

		private void setupFavoriteButton(final Context context, final Item item, ImageButton sb) {
			// Locked items hide the star. On click, if askToggle returns true the favorite flips
			// at once; otherwise the flip is left to the askToggleYes callback. The new state is
			// read from item.isStar() at click time.
			if (!item.locked()) {
				sb.setVisibility(View.VISIBLE);
				if (item.isStar()) {
					sb.setImageResource(R.drawable.ic_star_filled);
				} else {
					sb.setImageResource(R.drawable.ic_star);
				}
				sb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (FavoritesManager.get().askToggle(context, item.isStar(), item, new FavoritesManager.yesToggleListener() {
							@Override
							public void askToggleYes() {
								FavoritesManager.get().toggleFavorites(!item.isStar(), item);
							}
						})) {
							FavoritesManager.get().toggleFavorites(!item.isStar(), item);
						}
					}
				});
			} else {
				sb.setVisibility(View.GONE);
			}
		}

		private void setupDownloadButton(Context context, Item item, LibsynSmallDownloadButton sdb) {
			// The download button shows only for unlocked audio, video or pdf items and is bound
			// to the item through setItem; every other case hides it.
			if (!item.locked()) {
				sdb.setVisibility(View.VISIBLE);
				String fileClass = item.getFileClass();
				if (!item.locked() && (fileClass.equals("audio") || fileClass.equals("video") || fileClass.equals("pdf"))){
					sdb.setVisibility(View.VISIBLE);
					sdb.setItem(item);
				} else {
					sdb.setVisibility(View.GONE);
				}
			} else {
				sdb.setVisibility(View.GONE);
			}
		}

		private void setupPremiumButton(Context context, final Item item, ImageButton ib) {
			// The lock button shows only for locked items. A click has three outcomes. In a
			// catalog app with the show not installed (install position below 0), a dialog offers
			// to add the show and then opens login. If the user is logged in, a dialog offers to
			// resend activation instructions. Otherwise login opens directly.
			if (item.locked()) {
				ib.setVisibility(View.VISIBLE);
			} else {
				ib.setVisibility(View.GONE);
			}
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isCatalog is true when the app_dest_id resource counts as empty by
					// Utils.empty.
					boolean isCatalog = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
					// A list of several shows (favorites, a playlist) has no show; the item's own is used.
					final Show show = (mShow != null) ? mShow : ShowManager.get().getShow(item.getDestId());
					if (isCatalog && show.getInstallPosition() < 0) {
						new AlertDialog.Builder(getActivity())
								.setTitle("Add to My Shows")
								.setMessage("This will add \"" + show.getTitle() + "\" to My Shows\n\n" +
										"Do you still want to continue?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										show.installShow(getActivity());
										Intent mylibsynIntent = new Intent(getActivity(), LoginActivity.class);
										// The background URL and destination id extras are added
										// only when some parent implements BackgroundUrlCallback;
										// login opens either way.
										BackgroundUrlCallback listener = FragmentUtils.getParent(ItemListMainFragment.this, BackgroundUrlCallback.class);
										if (listener != null) {
											String backgroundUrl = listener.getBackgroundUrl();
											mylibsynIntent.putExtra("tv.wizzard.podcastapp.bg_url", backgroundUrl);
											mylibsynIntent.putExtra(LoginActivity.DEST_ID, "" + item.getDestId());
										}
										getActivity().startActivity(mylibsynIntent);
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								})
								.show();
					} else {
						if (LoginFragment.isLoggedIn()) {
							new AlertDialog.Builder(getActivity())
									.setTitle("No Access")
									.setMessage("This account does not have premium access activated.  Click \"Resend\" for activation instructions")
									.setPositiveButton("Resend", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Asks the backend to resend registration for the
											// logged-in email and this show, then reports it
											// through a SYSTEM_MESSAGE broadcast carrying a title
											// and message.
											MobileBackend backend = new MobileBackend();
											backend.sendRegistration(LoginFragment.getLoginEmail(), "" + show.getDestId());
											Bundle bundle = new Bundle();
											bundle.putString("title", "Resend Requested");
											bundle.putString("message", "Please check " + LoginFragment.getLoginEmail() + " for registration email.");
											new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
										}
									})
									.setNegativeButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									})
									.show();
						} else {
							Intent mylibsynIntent = new Intent(getActivity(), LoginActivity.class);
							BackgroundUrlCallback listener = FragmentUtils.getParent(ItemListMainFragment.this, BackgroundUrlCallback.class);
							if (listener != null) {
								String backgroundUrl = listener.getBackgroundUrl();
								mylibsynIntent.putExtra("tv.wizzard.podcastapp.bg_url", backgroundUrl);
								mylibsynIntent.putExtra(LoginActivity.DEST_ID, "" + item.getDestId());
							}
							getActivity().startActivity(mylibsynIntent);
						}
					}
				}
			});
		}

		private void setupTypeImage(Context context, Item item, ImageView iv) {
			// The type icon appears only when the list's show offers more than one of audio,
			// video, pdf and text; without a show the count stays 0 and the icon is hidden. Any
			// other file class gets the text icon.
			String fileClass = item.getFileClass();
			int fileTypes = 0;
			if (mShow != null) {
				if (mShow.hasAudio()) fileTypes++;
				if (mShow.hasVideo()) fileTypes++;
				if (mShow.hasPdf()) fileTypes++;
				if (mShow.hasText()) fileTypes++;
			}
			if (fileTypes <= 1) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setVisibility(View.VISIBLE);
				switch (fileClass) {
					case "audio":
						iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_audio));
						break;
					case "video":
						iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_video));
						break;
					case "pdf":
						iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_pdf));
						break;
					default:
						iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_text));
						break;
				}
			}
		}

		private void setupEditMode(final Context context, final Item item, ImageButton ib, ImageView iv) {
			// The remove button and drag handle are visible only in edit mode. The item is stored
			// as the button's tag so a click removes the item the recycled row now shows, through
			// the descriptor's requestItemRemove.
			if (mEditMode) {
				ib.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
			} else {
				ib.setVisibility(View.GONE);
				iv.setVisibility(View.GONE);
			}
			ib.setTag(item);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Item item = (Item) v.getTag();
					((ListDescriptor) mListDescriptor).requestItemRemove(context, item);
				}
			});
		}


		@Override
		public Object getObjectAtPosition(int position) {
			// Goes through the adapter's getItem, which returns the shared ItemCursor at that row,
			// so calling this moves mItemCursor.
			return ((ItemDatabase.ItemCursor) getItem(position)).getItem();
		}

		@Override
		public int getPositionWithLibsynId(long libsynId) {
			// Scans linearly from the first row comparing libsyn ids and returns the cursor
			// position without the header offset, or -1; the cursor is left wherever the scan
			// stopped.
			mItemCursor.moveToFirst();
			int position = 0;
			while (!mItemCursor.isAfterLast()) {
				BaseDBElem elem = (BaseDBElem) getObjectAtPosition(position);
				if (elem != null && elem.getLibsynId() == libsynId) {
					return position;
				}
				mItemCursor.moveToNext();
				++position;
			}
			return -1;
		}

		@Override
		public void drop(int startPosition, int endPosition) {
			// itemMapping maps each new position to the old position whose item lands there, and
			// missing keys default to the same position. Moving 1 to 3 gives 1->2, 2->3, 3->1;
			// moving 3 to 1 gives 3->2, 2->1, 1->3; rows outside the range keep their place.
			SparseIntArray itemMapping = new SparseIntArray();
			if (startPosition != endPosition) {
				int startMap = itemMapping.get(startPosition, startPosition);
				if (startPosition > endPosition) {
					for (int i = startPosition; i > endPosition; --i) {
						int m = itemMapping.get(i - 1, i - 1);
						itemMapping.put(i, m);
					}
				} else {
					for (int i = startPosition; i < endPosition; ++i) {
						int m = itemMapping.get(i + 1, i + 1);
						itemMapping.put(i, m);
					}
				}
				itemMapping.put(endPosition, startMap);
				mItemCursor.moveToFirst();
				int position = 0;
				// Write the new display order for every row after the move
				while (!mItemCursor.isAfterLast()) {
					// Display orders are written one-based. getObjectAtPosition moves the cursor
					// to the mapped row, so moveToPosition with the next index is used instead of
					// moveToNext to continue from the right row.
					BaseDBElem elem = (BaseDBElem) getObjectAtPosition(itemMapping.get(position,position));
					if (elem != null) {
						elem.setDisplayOrder(position + 1, mListDescriptor);
					}
					mItemCursor.moveToPosition(++position);
				}
			}
			// Reloads even when start and end are equal, so the list always redraws after a drop.
			reloadList();
		}

		@Override
		public void remove(int which) {

		}

		@Override
		public void drag(int from, int to) {

		}

	}



	@Override
	public void onPause() {
		super.onPause();
		// Marks the fragment as paused so playthrough selections are stored rather than applied.
		mFragmentPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mFragmentPaused = false;
		// A pending selection is cleared only when it succeeds; otherwise it is tried again on the
		// next resume.
		if (mPendingItemId != -1) {
			if (selectItemWithId(mPendingItemId)) {
				mPendingItemId = -1;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the four receivers from onCreate; without this, the application context
		// would keep this fragment referenced and keep delivering broadcasts to it.
		LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
		LibsynApp.getContext().unregisterReceiver(mOnDbNewAddedNotification);
		LibsynApp.getContext().unregisterReceiver(mOnDbItemUpdatedNotification);
		LibsynApp.getContext().unregisterReceiver(mOnDbPlaylistUpdatedNotification);
	}

	/**
	 * Each of the three database receivers only reloads the list, which re-runs the query with the
	 * current descriptor.
	 */
	private BroadcastReceiver mOnDbNewAddedNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadList();
		}
	};

	private BroadcastReceiver mOnDbItemUpdatedNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadList();
		}
	};

	private BroadcastReceiver mOnDbPlaylistUpdatedNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadList();
		}
	};

	private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored while hidden or before an adapter exists. The id defaults to 0 when the
			// extra is missing, and selection happens only if the id is in the current cursor.
			if (isHidden() || mAdapter == null) {
				return;
			}
			long itemId = intent.getLongExtra("playthroughItemId", 0);
			int position = ((ItemCursorAdapter) mAdapter).getPositionWithLibsynId(itemId);
			if (position != -1) {
				if (mFragmentPaused) {
					mPendingItemId = itemId;
				} else {
					selectItemWithId(itemId);
				}
			}
		}
	};

	@Override
	protected Loader<Cursor> getCursorLoader() {
		// The loader keeps this fragment so each load reads the descriptor as it stands.
		return new ItemListCursorLoader(getActivity(), this);
	}

	@Override
	protected LibsynCursorAdapter getCursorAdapter(Cursor cursor) {
		return new ItemCursorAdapter((ItemDatabase.ItemCursor) cursor);
	}

	@Override
	public void doScreenshot() {
		// Clicks list position 1; position 0 is the search header added in onCreateView, so this
		// is the first row when no other header comes before it. The log lines after 4 seconds
		// mark the end of the screenshot run.
		mElemList.performItemClick(mElemList.getChildAt(1), 1, mElemList.getAdapter().getItemId(1));
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
				Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
			}
		}, 4000);
	}

	/**
	 * Static, so it reaches the fragment only through mFragment; loadCursor queries ItemManager
	 * with whatever scope and search text the descriptor holds when the load runs.
	 */
	private static class ItemListCursorLoader extends SQLiteCursorLoader {

		private ItemListMainFragment mFragment;

		public ItemListCursorLoader(Context context, ItemListMainFragment fragment) {
			super(context);
			mFragment = fragment;
		}

		@Override
		protected Cursor loadCursor() {
			return ItemManager.get().queryItems((ListDescriptor) mFragment.mListDescriptor);
		}
	}
}
