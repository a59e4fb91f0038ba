/*
 * Single instance, created on the first get() call, that hands category lookups by name, listing,
 * updates and removal straight to the shared database helper and returns its results unchanged.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

public class ItemCategoryManager {

    private static ItemCategoryManager sItemCategoryManager;

    public static ItemCategoryManager get() {
        if (sItemCategoryManager == null) {
            sItemCategoryManager = new ItemCategoryManager();
        }
        return sItemCategoryManager;
    }

    private ItemCategoryManager() {

    }


    /**
     * The returned cursor belongs to the caller, who must close it; the same holds for
     * queryItemCategories.
     */
    public ItemCategoryDatabase.ItemCategoryCursor queryItemCategoryByName(String name) {
        return PodcastAppDatabaseHelper.get().queryCategoryByName(name);
    }

    public long updateItemCategory(ItemCategory newCategory) {
        return PodcastAppDatabaseHelper.get().updateItemCategory(newCategory);
    }

        public ItemCategoryDatabase.ItemCategoryCursor queryItemCategories() {
        return PodcastAppDatabaseHelper.get().queryItemCategories();
    }

    public boolean removeItemCategory(long id) {
        return PodcastAppDatabaseHelper.get().removeItemCategory(id);
    }

}
