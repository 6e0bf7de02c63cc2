/*
 * Mutable holder for one code entry: title, content, timestamp, risk state, barcode format and a
 * selection flag. The format is stored as its name string. getFormat parses it back through
 * BarcodeFormats.parseBarcodeFormat on each call, and either setFormat or setFormatName can write
 * it. Both full constructors reset the selection flag to false.
 */
package com.galsazo.anxinsao.model;

import com.google.zxing.BarcodeFormat;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.history.BarcodeFormats;

/**
 * Code settings entity class
 */
public class CodeSettings {
    private String title = "";
    private String content = "";
    private long timestamp = 12345678;
    /**
     * Defaults to RISK_HIGH (3), so an entry whose risk was never assessed reads as the highest
     * level.
     */
    private int urlState = AppConstants.RISK_HIGH;
    /**
     * The no-argument constructor leaves the format as QR_CODE.
     */
    private String formatName = BarcodeFormat.QR_CODE.toString();
    private boolean selected = false;

    public CodeSettings() {
    }

    /**
     * format.toString() throws NullPointerException when format is null; the String overload below
     * stores the name without checking it.
     */
    public CodeSettings(String title, String content, long timestamp, int urlState, BarcodeFormat format) {
        this.title = title;
        this.content = content;
        this.timestamp = timestamp;
        this.urlState = urlState;
        this.formatName = format.toString();
        this.selected = false;
    }

    public CodeSettings(String title, String content, long timestamp, int urlState, String formatName) {
        this.title = title;
        this.content = content;
        this.timestamp = timestamp;
        this.urlState = urlState;
        this.formatName = formatName;
        this.selected = false;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getUrlState() {
        return urlState;
    }

    public void setUrlState(int urlState) {
        this.urlState = urlState;
    }

    public String getFormatName() {
        return formatName;
    }

    public BarcodeFormat getFormat() {
        return BarcodeFormats.parseBarcodeFormat(formatName);
    }

    public void setFormat(BarcodeFormat format) {
        this.formatName = format.toString();
    }

    /**
     * Stored as given. Whether the name can be parsed only shows when getFormat is called.
     */
    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
