/*
 * Share-page row for Twitter: each share builds a fresh LibsynShareTwitterManager with HTML turned
 * off, before ShareItem attaches the element and sends.
 */
package tv.wizzard.podcastapp.MainViews;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareTwitterManager;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;

public class ShareTwitter extends ShareItem {

    public ShareTwitter(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    protected LibsynShareManager createShareManager() {
        LibsynShareTwitterManager manager = new LibsynShareTwitterManager();
        manager.setUseHtml(false);
        return manager;
    }
}
