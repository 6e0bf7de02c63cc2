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
    private long id = 12345678;
    private int level = AppConstants.RISK_HIGH;
    private String formatName = BarcodeFormat.QR_CODE.toString();
    private boolean saved = false;

    public CodeSettings() {
    }

    public CodeSettings(String title, String content, long id, int level, BarcodeFormat format) {
        this.title = title;
        this.content = content;
        this.id = id;
        this.level = level;
        this.formatName = format.toString();
        this.saved = false;
    }

    public CodeSettings(String title, String content, long id, int level, String formatName) {
        this.title = title;
        this.content = content;
        this.id = id;
        this.level = level;
        this.formatName = formatName;
        this.saved = false;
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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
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

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
