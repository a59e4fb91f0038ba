/*
 * Abstract base for database records that carry contact details: phone, twitter, website,
 * facebook, email, troubleshooting URL, title, url and topbar image. Apart from plain accessors,
 * it builds the share and contact menu entries for a record. It decides which entries appear from
 * which fields are non-empty, labels each entry with a localized string from the app context, and
 * passes this element to each entry. Application is one subclass; it sets mId to -1 until a save
 * assigns the row id.
 */
package tv.wizzard.podcastapp.DB;

import java.util.ArrayList;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.ContactEmail;
import tv.wizzard.podcastapp.MainViews.ContactFacebook;
import tv.wizzard.podcastapp.MainViews.ContactItem;
import tv.wizzard.podcastapp.MainViews.ContactPhone;
import tv.wizzard.podcastapp.MainViews.ContactRate;
import tv.wizzard.podcastapp.MainViews.ContactTroubleshooting;
import tv.wizzard.podcastapp.MainViews.ContactTwitter;
import tv.wizzard.podcastapp.MainViews.ContactWebsite;
import tv.wizzard.podcastapp.MainViews.ShareEmail;
import tv.wizzard.podcastapp.MainViews.ShareFacebook;
import tv.wizzard.podcastapp.MainViews.ShareItem;
import tv.wizzard.podcastapp.MainViews.ShareMessage;
import tv.wizzard.podcastapp.MainViews.ShareTwitter;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class BaseContactElem extends BaseDBElem {

    /**
     * Row id of the stored record; Application uses -1 for a record that has not been saved yet.
     */
    protected long mId;
    protected String mPhone;
    protected String mTwitter;
    protected String mWebsite;
    protected String mFacebook;
    protected String mEmail;
    protected String mTroubleshootingUrl;
    protected String mTitle;
    protected String mUrl;
    protected String mTopbarMainImageUrl;

    public long getId() {
        return this.mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public void setTwitter(String twitter) {
        this.mTwitter = twitter;
    }

    public String getWebsite() {
        return this.mWebsite;
    }

    public void setWebsite(String website) {
        this.mWebsite = website;
    }

    public String getFacebook() {
        return this.mFacebook;
    }

    public void setFacebook(String facebook) {
        this.mFacebook = facebook;
    }

    public String getEmail() {
        return this.mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getTroubleshootingUrl() {
        return mTroubleshootingUrl;
    }

    public void setTroubleshootingUrl(String troubleshootingUrl) {
        this.mTroubleshootingUrl = troubleshootingUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getTopbarMainImageUrl() {
        return mTopbarMainImageUrl;
    }

    public void setTopbarMainImageUrl(String topbarMainImageUrl) {
        this.mTopbarMainImageUrl = topbarMainImageUrl;
    }

    /**
     * All or nothing: if any of email, twitter or website is non-empty, all four share options are
     * added, and otherwise the list is empty. Phone and facebook do not count here. For example, a
     * record with only a phone number gets no share items.
     */
    public ArrayList<ShareItem> getShareItems() {
        ArrayList<ShareItem> items = new ArrayList<ShareItem>();

        if (!Utils.empty(this.getEmail()) ||
                !Utils.empty(this.getTwitter()) ||
                !Utils.empty(this.getWebsite())) {
            items.add(new ShareEmail(LibsynApp.getContext().getString(R.string.show_share_email), this));
            items.add(new ShareMessage(LibsynApp.getContext().getString(R.string.show_share_message), this));
            items.add(new ShareTwitter(LibsynApp.getContext().getString(R.string.show_share_twitter), this));
            items.add(new ShareFacebook(LibsynApp.getContext().getString(R.string.show_share_facebook), this));
        }

        return items;
    }

    /**
     * Entries are added in a fixed order: email, facebook, phone, twitter, website, rate, then
     * troubleshooting. The first five are added only for non-empty fields, and rate only when
     * ContactRate.rateValid() holds. Troubleshooting is always added, even with an empty URL, so
     * the list is never empty. For example, with email and phone set and rate invalid, the result
     * is email, phone, troubleshooting.
     */
    public ArrayList<ContactItem> getContactItems() {
        ArrayList<ContactItem> items = new ArrayList<ContactItem>();

        if (!Utils.empty(this.getEmail())) {
            items.add(new ContactEmail(LibsynApp.getContext().getString(R.string.show_contact_email), this));
        }
        if (!Utils.empty(this.getFacebook())) {
            items.add(new ContactFacebook(LibsynApp.getContext().getString(R.string.show_contact_facebook), this));
        }
        if (!Utils.empty(this.getPhone())) {
            items.add(new ContactPhone(LibsynApp.getContext().getString(R.string.show_contact_phone), this));
        }
        if (!Utils.empty(this.getTwitter())) {
            items.add(new ContactTwitter(LibsynApp.getContext().getString(R.string.show_contact_twitter), this));
        }
        if (!Utils.empty(this.getWebsite())) {
            items.add(new ContactWebsite(LibsynApp.getContext().getString(R.string.show_contact_website), this));
        }
        if (ContactRate.rateValid()) {
            items.add(new ContactRate(LibsynApp.getContext().getString(R.string.show_contact_rate), this));
        }
        items.add(new ContactTroubleshooting(LibsynApp.getContext().getString(R.string.show_contact_troubleshoot), this));
        return items;
    }
}
