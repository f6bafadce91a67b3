/*
 * Mutable, serializable state of one search-result row. It reaches SearchTests inside an ArrayList
 * in the "tests" extra, so every field has to stay serializable. The download fields (progress,
 * downloading, showDownload, showAction, buttonText) are changed on these same objects while the
 * list is on screen. Getters and setters are plain field access with no checks.
 */
package com.lanteTec.android.lanteTec.models;

import java.io.Serializable;

/**
 * One search result: the test as the list shows it, and the row's download state.
 */
public class TestItem implements Serializable {
    /**
     * unlockStatus starts at "1" and commentCount and rating at "0", so an item built without them
     * reads as those strings rather than null; the other strings start as null.
     */
    private String testId, testName, takenId, unlockStatus = "1", commentCount = "0", rating = "0", link, date, duration, buttonText;
    /**
     * The ints default to 0; in the tests a type of 1 marks a downloadable test and an action of 1
     * leads to the Analysis button, while progress holds the last download percent shown.
     */
    private int type, action, isMock, language, sectionCount, progress, questionCount;
    /**
     * isHeader has a getter but no setter, so it keeps its default false for any item built
     * through these setters.
     */
    private boolean isHeader, showDownload, showAction, downloading;

    public String getTestId() {
        return testId;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTakenId() {
        return takenId;
    }

    public void setTakenId(String takenId) {
        this.takenId = takenId;
    }

    public String getUnlockStatus() {
        return unlockStatus;
    }

    public void setUnlockStatus(String unlockStatus) {
        this.unlockStatus = unlockStatus;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getIsMock() {
        return isMock;
    }

    public void setIsMock(int isMock) {
        this.isMock = isMock;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getSectionCount() {
        return sectionCount;
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public boolean getIsHeader() {
        return isHeader;
    }

    public boolean isShowDownload() {
        return showDownload;
    }

    public void setShowDownload(boolean showDownload) {
        this.showDownload = showDownload;
    }

    public boolean isShowAction() {
        return showAction;
    }

    public void setShowAction(boolean showAction) {
        this.showAction = showAction;
    }

    /**
     * This per-row flag is separate from the static SearchTestAdapter.isDownloading lock that the
     * tests poll.
     */
    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}
