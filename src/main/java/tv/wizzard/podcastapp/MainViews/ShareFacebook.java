/*
 * Share-page row for Facebook: each share builds a fresh LibsynShareFacebookManager with HTML
 * turned off, before ShareItem attaches the element and sends.
 */
package tv.wizzard.podcastapp.MainViews;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareFacebookManager;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;

public class ShareFacebook extends ShareItem {

    public ShareFacebook(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    protected LibsynShareManager createShareManager() {
        LibsynShareFacebookManager manager = new LibsynShareFacebookManager();
        manager.setUseHtml(false);
        return manager;
    }
}
