/*
 * Singleton over PodcastAppDatabaseHelper for show categories. getCategory copies the first
 * matching row and closes its cursor, while queryCategories and queryUnupdatedCategories hand back
 * open cursors. Update and remove calls pass their results straight through.
 */
package tv.wizzard.podcastapp.Managers;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Lazily created singleton for the catalog's show categories.
 */
public class CategoryManager {

    /**
     * Created on the first get() call; get() is not synchronized.
     */
    private static CategoryManager sCategoryManager;

    public static CategoryManager get() {
        if (sCategoryManager == null) {
            sCategoryManager = new CategoryManager();
        }
        return sCategoryManager;
    }

    private CategoryManager() {
    }

    public long updateCategory(Category category) {
        return PodcastAppDatabaseHelper.get().updateCategory(category);
    }

    /**
     * Returns null when no category has this id.
     */
    public Category getCategory(long catId) {
        Category category = null;
        CategoryDatabase.CategoryCursor cursor = PodcastAppDatabaseHelper.get().queryCategory(catId);
        // No row for catId leaves category null; the cursor is closed either way.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            category = cursor.getCategory();
        }
        cursor.close();
        return category;
    }

    /**
     * The cursor is returned open; the caller must close it.
     */
    public CategoryDatabase.CategoryCursor queryCategories() {
        return PodcastAppDatabaseHelper.get().queryCategories();
    }

    /**
     * cutoffDate is passed unchanged to the helper's query, and the cursor is returned open for
     * the caller to close.
     */
    public CategoryDatabase.CategoryCursor queryUnupdatedCategories(Date cutoffDate) {
        return PodcastAppDatabaseHelper.get().queryUnupdatedCategories(cutoffDate);
    }

    public boolean removeCategory(long catId) {
        return PodcastAppDatabaseHelper.get().removeCategory(catId);
    }
}
