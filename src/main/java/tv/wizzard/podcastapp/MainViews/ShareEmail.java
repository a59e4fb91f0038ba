/*
 * Share-page row for email: each share builds a fresh LibsynShareEmailManager, with no options
 * set, for ShareItem to send through.
 */
package tv.wizzard.podcastapp.MainViews;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareEmailManager;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;

public class ShareEmail extends ShareItem {

    public ShareEmail(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    protected LibsynShareManager createShareManager() {
        return new LibsynShareEmailManager();
    }
}
