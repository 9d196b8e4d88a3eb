package com.fennenex.lib.stats;

/**
 * The statistical report provides all data for displaying the statistics in the
 * GUI. The data is displayed in form of a status message.
 * 
 */
public class StatsReport {
    /**
     * Levels run 0..3 with 4 meaning no value, trend levels 0..2 with 3 meaning nothing to
     * compare. The defaults are these "no value" codes, and the texts start as null.
     */
    private String extraText;
    private String spreadText;
    private int averageLevel = 4;
    private int averageTrendLevel = 3;
    private int peakLevel = 4;
    private int peakTrendLevel = 3;
    private int spreadLevel = 4;
    private int spreadTrendLevel = 3;
    private String summaryText;
    private String peakText;
    private int extraLevel = 4;
    private int extraTrendLevel = 3;

    /**
     * Constructs a new object.
     */
    public StatsReport() {
    }

    /**
     * Returns the level of the peaks
     * 
     * @return peak level is 0..3 (or 4 = no value)
     */
    public int getPeakLevel() {
        // Set from the estimated HbA1c band.
        return peakLevel;
    }

    /**
     * Returns the trend of the peaks
     * 
     * @return peak trend level is 0..3
     */
    public int getPeakTrendLevel() {
        // 0 is better, 1 about the same, 2 worse and 3 nothing to compare.
        return peakTrendLevel;
    }

    /**
     * Returns the text for the peaks
     * 
     * @return peak text
     */
    public String getPeakText() {
        return peakText;
    }

    /**
     * Returns the level of the average
     * 
     * @return average level is 0..3 (or 4 = no value)
     */
    public int getAverageLevel() {
        // Set from the measurement frequency band.
        return averageLevel;
    }

    /**
     * Returns the trend of the average
     * 
     * @return average trend level is 0..3
     */
    public int getAverageTrendLevel() {
        return averageTrendLevel;
    }

    /**
     * Returns the summary text
     * 
     * @return summary text
     */
    public String getSummaryText() {
        return summaryText;
    }

    /**
     * Returns the level of the extra line
     * 
     * @return extra level is 0..3 (or 4 = no value)
     */
    public int getExtraLevel() {
        // Set from the mean postprandial rise band.
        return extraLevel;
    }

    /**
     * Returns the trend of the extra line
     * 
     * @return extra trend level is 0..3
     */
    public int getExtraTrendLevel() {
        return extraTrendLevel;
    }

    /**
     * Returns the text for the extra line
     * 
     * @return extra text
     */
    public String getExtraText() {
        return extraText;
    }

    /**
     * Returns the level of the spread
     * 
     * @return spread level is 0..3 (or 4 = no value)
     */
    public int getSpreadLevel() {
        // Set from the standard deviation band.
        return spreadLevel;
    }

    /**
     * Returns the trend of the spread
     * 
     * @return spread trend level is 0..3
     */
    public int getSpreadTrendLevel() {
        return spreadTrendLevel;
    }

    /**
     * Returns the text for the spread
     * 
     * @return spread text
     */
    public String getSpreadText() {
        return spreadText;
    }

    /**
     * Sets the peak level
     * 
     * @param quality
     *            peak level is 0..3 (or 4 = no value)
     */
    public void setPeakLevel(int quality) {
        this.peakLevel = quality;
    }

    /**
     * Sets the peak trend level
     * 
     * @param quality
     *            peak trend level is 0..3
     */
    public void setPeakTrendLevel(int quality) {
        this.peakTrendLevel = quality;
    }

    /**
     * Sets the peak text
     * 
     * @param msg
     *            peak text
     */
    public void setPeakText(String msg) {
        this.peakText = msg;
    }

    /**
     * Sets the average level
     * 
     * @param quality
     *            average level is 0..3 (or 4 = no value)
     */
    public void setAverageLevel(int quality) {
        this.averageLevel = quality;
    }

    /**
     * Sets the average trend level
     * 
     * @param quality
     *            average trend level is 0..3
     */
    public void setAverageTrendLevel(int quality) {
        this.averageTrendLevel = quality;
    }

    /**
     * Sets the summary text
     * 
     * @param msg
     *            summary text
     */
    public void setSummaryText(String msg) {
        this.summaryText = msg;
    }

    /**
     * Sets the extra level
     * 
     * @param quality
     *            extra level is 0..3 (or 4 = no value)
     */
    public void setExtraLevel(int quality) {
        this.extraLevel = quality;
    }

    /**
     * Sets the extra trend level
     * 
     * @param quality
     *            extra trend level is 0..3
     */
    public void setExtraTrendLevel(int quality) {
        this.extraTrendLevel = quality;
    }

    /**
     * Sets the extra text
     * 
     * @param msg
     *            extra text
     */
    public void setExtraText(String msg) {
        this.extraText = msg;
    }

    /**
     * Sets the spread level
     * 
     * @param quality
     *            spread level is 0..3 (or 4 = no value)
     */
    public void setSpreadLevel(int quality) {
        this.spreadLevel = quality;
    }

    /**
     * Sets the spread trend level
     * 
     * @param quality
     *            spread trend level is 0..3
     */
    public void setSpreadTrendLevel(int quality) {
        this.spreadTrendLevel = quality;
    }

    /**
     * Sets the spread text
     * 
     * @param msg
     *            spread text
     */
    public void setSpreadText(String msg) {
        this.spreadText = msg;
    }
}
