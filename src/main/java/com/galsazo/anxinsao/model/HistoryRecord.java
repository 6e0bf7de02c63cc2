package com.galsazo.anxinsao.model;

import com.google.zxing.BarcodeFormat;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.history.BarcodeFormats;

/**
 * History record entity class
 */
public final class HistoryRecord {
    private String text = null;
    private String display = null;
    private String details = null;
    private String phish = null;
    private String similarUrls = null;
    private String company = null;
    private int childRate = 0;
    private int rate = 0;
    private int score = 0;
    private int urlState = 0;
    private long timestamp;
    private int riskLevel = AppConstants.RISK_HIGH;
    private String format;

    public HistoryRecord() {
        format = BarcodeFormat.QR_CODE.toString();
        timestamp = 0;
    }

    public HistoryRecord(String text, String display, String details, String phish,
                         int urlState, String similarUrls, String company, int childRate,
                         int rate, int score, long timestamp, int riskLevel, String format) {
        this.text = text;
        this.display = display;
        this.details = details;
        this.phish = phish;
        this.urlState = urlState;
        this.similarUrls = similarUrls;
        this.company = company;
        this.childRate = childRate;
        this.rate = rate;
        this.score = score;
        this.timestamp = timestamp;
        this.riskLevel = riskLevel;
        this.format = format;
    }

    public HistoryRecord(String text, String display, String details, String phish,
                         int urlState, String similarUrls, String company, int childRate,
                         int rate, int score, long timestamp, int riskLevel,
                         BarcodeFormat format) {
        this.text = text;
        this.display = display;
        this.details = details;
        this.phish = phish;
        this.urlState = urlState;
        this.similarUrls = similarUrls;
        this.company = company;
        this.childRate = childRate;
        this.rate = rate;
        this.score = score;
        this.timestamp = timestamp;
        this.riskLevel = riskLevel;
        this.format = format.toString();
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

    public String getPhish() {
        return phish;
    }

    public int getUrlState() {
        return urlState;
    }

    public String getSimilarUrls() {
        return similarUrls;
    }

    public String getCompany() {
        return company;
    }

    public int getChildRate() {
        return childRate;
    }

    public int getRate() {
        return rate;
    }

    public int getScore() {
        return score;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    public BarcodeFormat getBarcodeFormat() {
        return BarcodeFormats.parseBarcodeFormat(format);
    }

    public String getFormat() {
        return format;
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

    public void setPhish(String phish) {
        this.phish = phish;
    }

    public void setUrlState(int urlState) {
        this.urlState = urlState;
    }

    public void setSimilarUrls(String similarUrls) {
        this.similarUrls = similarUrls;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setChildRate(int childRate) {
        this.childRate = childRate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRiskLevel(int riskLevel) {
        this.riskLevel = riskLevel;
    }

    public void setBarcodeFormat(BarcodeFormat format) {
        this.format = format.toString();
    }

    public void setFormat(String format) {
        this.format = format;
    }

}
