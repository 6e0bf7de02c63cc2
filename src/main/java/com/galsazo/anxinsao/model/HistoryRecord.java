/*
 * In-memory form of one history table row. Its fields match HistoryDbHelper's columns, with
 * similarUrls stored in similar_urls and childRate in childrate. The table declares phish,
 * trustworthiness, childrate and rate as TEXT, and ResultInfo keeps them as Strings, but here they
 * are ints, so values moving between these forms need converting. The barcode format is kept as
 * its name string.
 */
package com.galsazo.anxinsao.model;

import com.google.zxing.BarcodeFormat;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.history.BarcodeFormats;

/**
 * History record entity class
 */
public final class HistoryRecord {
    /**
     * String fields start as null until set.
     */
    private String title = null;
    private String text = null;
    private String display = null;
    private String details = null;
    private String similarUrls = null;
    private String company = null;
    /**
     * Numeric ratings start at 0.
     */
    private int trustworthiness = 0;
    private int childRate = 0;
    private int rate = 0;
    private int phish = 0;
    private long timestamp;
    /**
     * Defaults to RISK_HIGH (3), the highest risk level.
     */
    private int urlState = AppConstants.RISK_HIGH;
    private String format;

    /**
     * A default record holds the QR_CODE format name and timestamp 0.
     */
    public HistoryRecord() {
        format = BarcodeFormat.QR_CODE.toString();
        timestamp = 0;
    }

    /**
     * Argument order differs from field order: phish comes before similarUrls, and then
     * trustworthiness, childRate and rate, all ints. Swapping two of these ints still compiles, so
     * call sites need checking by position.
     */
    public HistoryRecord(String title, String text, String display, String details,
                         int phish, String similarUrls, String company, int trustworthiness,
                         int childRate, int rate, long timestamp, int urlState, String format) {
        this.title = title;
        this.text = text;
        this.display = display;
        this.details = details;
        this.phish = phish;
        this.similarUrls = similarUrls;
        this.company = company;
        this.trustworthiness = trustworthiness;
        this.childRate = childRate;
        this.rate = rate;
        this.timestamp = timestamp;
        this.urlState = urlState;
        this.format = format;
    }

    /**
     * Same as the constructor above except that the format is converted to its name. A null format
     * throws NullPointerException.
     */
    public HistoryRecord(String title, String text, String display, String details,
                         int phish, String similarUrls, String company, int trustworthiness,
                         int childRate, int rate, long timestamp, int urlState,
                         BarcodeFormat format) {
        this.title = title;
        this.text = text;
        this.display = display;
        this.details = details;
        this.phish = phish;
        this.similarUrls = similarUrls;
        this.company = company;
        this.trustworthiness = trustworthiness;
        this.childRate = childRate;
        this.rate = rate;
        this.timestamp = timestamp;
        this.urlState = urlState;
        this.format = format.toString();
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDisplay() {
        return display;
    }

    public String getDetails() {
        return details;
    }

    public int getPhish() {
        return phish;
    }

    public String getSimilarUrls() {
        return similarUrls;
    }

    public String getCompany() {
        return company;
    }

    public int getTrustworthiness() {
        return trustworthiness;
    }

    public int getChildRate() {
        return childRate;
    }

    public int getRate() {
        return rate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getUrlState() {
        return urlState;
    }

    /**
     * Parses the stored name on every call, while getFormat returns the raw string.
     */
    public BarcodeFormat getBarcodeFormat() {
        return BarcodeFormats.parseBarcodeFormat(format);
    }

    public String getFormat() {
        return format;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setPhish(int phish) {
        this.phish = phish;
    }

    public void setSimilarUrls(String similarUrls) {
        this.similarUrls = similarUrls;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setTrustworthiness(int trustworthiness) {
        this.trustworthiness = trustworthiness;
    }

    public void setChildRate(int childRate) {
        this.childRate = childRate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrlState(int urlState) {
        this.urlState = urlState;
    }

    /**
     * Stores the enum's name; setFormat stores any string without checking it.
     */
    public void setBarcodeFormat(BarcodeFormat format) {
        this.format = format.toString();
    }

    public void setFormat(String format) {
        this.format = format;
    }

}
