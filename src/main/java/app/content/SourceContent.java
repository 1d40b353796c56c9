/*
 * Holds what was gathered about a fetched source page, such as its HTML, title, description,
 * requested and final URL, site name, images and meta tags, behind plain getters and setters, with
 * toString printing every field.
 */
package app.content;

import java.util.Arrays;
import java.util.HashMap;

/**
 * SourceContent is a class that represents the content of a source.
 */
public class SourceContent {

    /**
     * Starts false, so a new instance reads as unsuccessful until a caller sets it.
     */
    private boolean success = false;
    private String htmlCode;
    private String raw;
    private String title;
    private String description;
    private String url;
    private String finalUrl;
    private String canonicalUrl;
    private String siteName;
    /**
     * Starts as an empty string rather than null, so getImages returns "" on a fresh instance
     * while the other string getters return null.
     */
    private String images = "";
    /**
     * Starts as an empty map; setMetaTags stores the caller's map reference itself, so later
     * changes to that map show here.
     */
    private HashMap<String, String> metaTags = new HashMap<>();
    /**
     * A fresh two-slot array, which toString prints as [null, null] until its slots are filled.
     */
    private String[] urlData = new String[2];

    public String getDescription() {
        return description;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public String getHtmlCode() {
        return htmlCode;
    }

    public String getImages() {
        return images;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setCanonicalUrl(String canonicalUrl) {
        this.canonicalUrl = canonicalUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public void setHtmlCode(String htmlCode) {
        this.htmlCode = htmlCode;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setMetaTags(HashMap<String, String> metaTags) {
        this.metaTags = metaTags;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Concatenates every field, including those without getters; a null string shows inside
        // quotes, for example title='null'.
        return "SourceContent{" +
                "success=" + success +
                ", htmlCode='" + htmlCode + '\'' +
                ", raw='" + raw + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                ", finalUrl='" + finalUrl + '\'' +
                ", canonicalUrl='" + canonicalUrl + '\'' +
                ", siteName='" + siteName + '\'' +
                ", images='" + images + '\'' +
                ", metaTags=" + metaTags +
                ", urlData=" + Arrays.toString(urlData) +
                '}';
    }
}
