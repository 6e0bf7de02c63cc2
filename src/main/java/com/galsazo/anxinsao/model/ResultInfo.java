/*
 * Plain holder for one URL test result. Every field is a String, including phish and the three
 * ratings that HistoryRecord keeps as ints. With no constructor setting values, each field stays
 * null until its setter is called.
 */
package com.galsazo.anxinsao.model;

/**
 * Test result entity class
 */
public class ResultInfo {
    private String title;
    private String company;
    private String trustworthiness;
    private String childRate;
    private String rate;
    /**
     * Kept as text, so it must be converted before it can go into HistoryRecord.setPhish.
     */
    private String phish;
    private String details;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getPhish() {
        return phish;
    }

    public void setPhish(String phish) {
        this.phish = phish;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTrustworthiness() {
        return trustworthiness;
    }

    public void setTrustworthiness(String trustworthiness) {
        this.trustworthiness = trustworthiness;
    }

    public String getChildRate() {
        return childRate;
    }

    public void setChildRate(String childRate) {
        this.childRate = childRate;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}
