/*
 * Share-page row for text messages: each share builds a LibsynShareMessageManager with HTML turned
 * off and Bitly turned on, before ShareItem attaches the element and sends.
 */
package tv.wizzard.podcastapp.MainViews;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareMessageManager;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;

public class ShareMessage extends ShareItem {

    public ShareMessage(String title, BaseContactElem elem) {
        super(title, elem);
    }

    @Override
    protected LibsynShareManager createShareManager() {
        LibsynShareMessageManager manager = new LibsynShareMessageManager();
        manager.setUseHtml(false);
        manager.setUseBitly(true);
        return manager;
    }
}
