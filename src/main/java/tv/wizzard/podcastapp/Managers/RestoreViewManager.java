/*
 * Rebuilds activity back stacks so the app can reopen on an item detail screen with its list and
 * main screens beneath it, after a new boot or from an alert. On a new boot with a saved
 * descriptor, mainStart reads the last played descriptor (JSON decoded by Gson) and item id from
 * preferences, builds the stack and starts it. The builder helpers each make one Intent per
 * screen, and intents are stacked in the order added, so the last one is on top. The same
 * descriptor object is changed (restoring flag, last selected id) before it is attached, so it
 * travels through every intent in a stack.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailActivity;

public class RestoreViewManager {

    ///////////////////////////////////////////////////////////
    // RestoreViewManager is a singleton class that manages app
    // stack data for displaying nested view backstacks
    ///////////////////////////////////////////////////////////
    private static RestoreViewManager sRestoreViewManager;

    /**
     * Created on the first get() call and reused afterwards.
     */
    public static RestoreViewManager get() {

        if (sRestoreViewManager == null) {
            sRestoreViewManager = new RestoreViewManager();
        }

        return sRestoreViewManager;
    }

    public void mainStart() {

        // check if we need to rebuild the backstack for this view
        String json = Utils.readStringPreference("LibsynLastPlayedDescriptor");

        // Restores only on the first start after a new boot and only when a descriptor was saved;
        // an empty string means nothing was saved.
        if (LibsynApp.isNewBoot() && !json.equals("")) {

            Gson gson = new GsonBuilder().create();

            ListDescriptor listDescriptor = gson.fromJson(json, ListDescriptor.class);
            long itemId = Utils.readLongPreference("LibsynLastPlayedItemId");

            TaskStackBuilder stackBuilder = buildBackStackFromList(listDescriptor, itemId);

            if (stackBuilder != null)
                stackBuilder.startActivities();
        }

        // Cleared whether or not a stack was built, so later calls in the same process skip the
        // restore.
        LibsynApp.setNewBoot(false);
    }

    /**
     * Returns null only when listDescriptor is null. Catalog mode here is chosen by a non-empty
     * app_catalog_id, and a positive dest id adds the show detail screen between main and
     * category.
     */
    public TaskStackBuilder buildBackStackFromList(ListDescriptor listDescriptor, long listElementId) {

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(LibsynApp.getContext());

        if (listDescriptor == null)
            return null;
        // Set before any intent is built, so every screen in the stack receives the descriptor
        // with the restoring flag on.
        listDescriptor.setRestoring(true);

        if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
            // catalog case
            if (listDescriptor.getDestId() > 0) {
                // remember the navigation drawer position
                Utils.saveIntPreference(listDescriptor.getDrawerSelectedIdx(), "selected_navigation_drawer_position");

                // Example: dest id 42 and item 7 give MainActivity, CatalogShowDetailActivity with
                // show_destid 42, CatalogMainActivity with the descriptor's last selected id set
                // to 7, and ItemDetailActivity with id 7 on top.
                stackBuilder.addNextIntent(buildCatalogMainIntent());
                stackBuilder.addNextIntent(buildCatalogShowIntentforShow(listDescriptor.getDestId()));
                stackBuilder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(listDescriptor, listElementId));
                stackBuilder.addNextIntent(buildDetailIntentforItemId(listElementId, listDescriptor));


            } else {
                // Without a dest id the show detail screen is skipped, leaving three screens.
                Utils.saveIntPreference(listDescriptor.getDrawerSelectedIdx(), "selected_navigation_drawer_position");
                stackBuilder.addNextIntent(buildCatalogMainIntent());
                stackBuilder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(listDescriptor, listElementId));
                stackBuilder.addNextIntent(buildDetailIntentforItemId(listElementId, listDescriptor));
            }
        } else {

            // show or category
            if (listDescriptor != null && listDescriptor.getType() == LibsynListDescriptor.TYPE_CATEGORY) {
                // A category list gets the main screen on a categories descriptor, then the
                // category list, then the item.
                stackBuilder.addNextIntent(buildMainIntentWithDescriptor(new ItemCategoriesDescriptor()));
                stackBuilder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(listDescriptor, listElementId));
                stackBuilder.addNextIntent(buildDetailIntentforItemId(listElementId, listDescriptor));
            } else {
                // Any other list type gives two screens: the main list with the item preselected,
                // then its detail.
                stackBuilder.addNextIntent(buildMainListIntentFromDescriptorAndItemId(listDescriptor, listElementId));
                stackBuilder.addNextIntent(buildDetailIntentforItemId(listElementId, listDescriptor));
            }
        }

        // Every branch above adds intents, so this check never turns the result to null.
        if (stackBuilder.getIntentCount() == 0) {
            stackBuilder = null;
        }

        return stackBuilder;
    }

    private Intent buildCatalogMainIntent() {

        // Opens MainActivity with no extras.
        return new Intent(LibsynApp.getContext(), MainActivity.class);
    }

    private Intent buildCatalogShowIntentforShow(long destId) {

        Intent i = new Intent(LibsynApp.getContext(), CatalogShowDetailActivity.class);

        i.putExtra("tv.wizzard.podcastapp.show_destid", destId);

        return i;
    }

    /**
     * Main screen opened with an alerts descriptor, then the alert's detail with no list
     * descriptor.
     */
    public TaskStackBuilder buildBackStackForAlerts(long alertItemId) {

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(LibsynApp.getContext());
        stackBuilder.addNextIntent(buildMainIntentWithDescriptor(new AlertsDescriptor()));
        stackBuilder.addNextIntent(buildDetailIntentforItemId(alertItemId, null));

        return stackBuilder;
    }

    private Intent buildDetailIntentforItemId(long listElementId, ListDescriptor listDescriptor) {

        Intent i = new Intent(LibsynApp.getContext(), ItemDetailActivity.class);

        // The item id is always added; the descriptor only when one is given.
        i.putExtra("tv.wizzard.podcastapp.list_element_id", listElementId);

        if (listDescriptor != null)
            i.putExtra("tv.wizzard.podcastapp.list_descriptor", listDescriptor);

        return i;
    }

    private Intent buildCategoryIntentFromDescriptorAndItemId(ListDescriptor listDescriptor, long listElementId) {

        Intent i = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);

        if (listDescriptor != null) {
            // Changes the caller's descriptor, so intents built later from it carry the same last
            // selected id.
            listDescriptor.setLastSelectedLibsynId(listElementId);
            // Uses a different key prefix from the detail intent's descriptor extra; the receiving
            // activity must read this exact key.
            i.putExtra("tv.wizzard.android.list_descriptor", listDescriptor);
        }

        return i;
    }

    private Intent buildMainListIntentFromDescriptorAndItemId(ListDescriptor listDescriptor, long listElementId) {

        Intent i = new Intent(LibsynApp.getContext(), MainActivity.class);

        i.putExtra("tv.wizzard.podcastapp.list_element_id", listElementId);

        if (listDescriptor != null) {
            listDescriptor.setLastSelectedLibsynId(listElementId);
            // Stored under "pageDescriptor", the same key buildMainIntentWithDescriptor uses.
            i.putExtra("pageDescriptor", listDescriptor);
        }

        return i;
    }

    private Intent buildMainIntentWithDescriptor(LibsynListDescriptor libsynListDescriptor) {

        Intent i = new Intent(LibsynApp.getContext(), MainActivity.class);

        i.putExtra("pageDescriptor", libsynListDescriptor);

        return i;
    }
}
