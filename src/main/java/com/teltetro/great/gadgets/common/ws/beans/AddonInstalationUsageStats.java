/*
 * Keeps usage statistics for one add-on installation, identified by the base URL passed to the
 * constructor. Each gadget has a two-slot AtomicInteger array: slot 0 counts calls made with
 * isJira true and slot 1 counts all other calls. The increment methods pick a slot and return its
 * new value, and the matching getters return a fresh int[] copy of both slots. An errors counter,
 * a long web-service request counter and an add-on license sit beside the gadget counters.
 * Increments are atomic, so calls from several threads do not lose updates, but nothing locks the
 * object as a whole.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.connect.base.services.beans.AddonLicense;
import com.teltetro.connect.base.services.beans.IAddonInstalationUsageStats;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public class AddonInstalationUsageStats implements IAddonInstalationUsageStats {
	
    /**
     * Assigned only in the constructor, because no setter exists, so the installation key stays
     * fixed for the object's lifetime.
     */
    private String instalationBaseUrl;

    /**
     * Each gadget array follows the same layout: exactly two elements, both starting at zero, with
     * index 0 for isJira true and index 1 for false. The increment and getter methods hard-code
     * these two indexes, so a new gadget needs its own array field, an increment method and a
     * getter written the same way.
     */
    private AtomicInteger[] clockGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    private AtomicInteger[]countdownGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};

    private AtomicInteger[]sprintBurnupBurndownGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    private AtomicInteger[]releaseBurnupBurndownGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};

    private AtomicInteger[]filterBasedFormulaGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    private AtomicInteger[]advancedFilterBasedFormulaGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};

    private AtomicInteger[]teamVelocityGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};

    private AtomicInteger[]wbsGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    
    private AtomicInteger[]kanbanVelocityGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
	
    private AtomicInteger[]cycleTimeTrendGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
	
    private AtomicInteger[]cycleTimeControlChartGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    
    private AtomicInteger[]wipAgingChartGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
   
    private AtomicInteger[]wipRunChartGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    
    private AtomicInteger[]histogramChartGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};

    private AtomicInteger[]cumulativeFlowDiagramGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};

    private AtomicInteger[]cumulativeWallboardGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    
    private AtomicInteger[]pivotTableGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    
    private AtomicInteger[]timeInStatusGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    
    private AtomicInteger[]worklogStatisticsGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};
    
    private AtomicInteger[]gadgetControllerGadgetCounter = new AtomicInteger[]{new AtomicInteger(0), new AtomicInteger(0)};

    /**
     * Unlike the gadget counters, the errors counter is a single value with no split by isJira.
     */
    private AtomicInteger errorsCounter = new AtomicInteger(0);

    /**
     * A long is used here while the gadget counters are int, so this counter reaches its
     * wrap-around point much later.
     */
    private AtomicLong wsRequestCount = new AtomicLong(0);

    /**
     * This is a plain field with no synchronization. It is null until setAddonLicense is called,
     * and the getter returns whatever object was last stored.
     */
    private AddonLicense addonLicense;

    public AddonLicense getAddonLicense() {
        return addonLicense;
    }    
	public void setAddonLicense(AddonLicense addonLicense) {
		this.addonLicense = addonLicense;
	}

	/**
	 * All counters begin at zero when the object is created, and the license stays null. Only the
	 * base URL comes from the caller, and it may be null or blank (see
	 * getEncodedInstalationBaseUrl).
	 */
	public AddonInstalationUsageStats(String instalationBaseUrl) {
        this.instalationBaseUrl = instalationBaseUrl;
    }

    /**
     * Returns the value after the increment, so the first call on a new object returns 1.
     */
    public int incrementErrorsCounter(){
        return errorsCounter.incrementAndGet();
    }

    /**
     * Each increment method has this form: the ternary selects slot 0 when isJira is true and slot
     * 1 otherwise, then returns the new value of that slot only. For example, calls with true,
     * true, false return 1, 2, 1 and leave the slots at {2, 1}. AtomicInteger wraps past
     * Integer.MAX_VALUE to a negative number.
     */
    public int incrementKanbanVelocityGadgetCounter(boolean isJira){
        return isJira ? kanbanVelocityGadgetCounter[0].incrementAndGet() : kanbanVelocityGadgetCounter[1].incrementAndGet();
    }
    public int incrementCycleTimeTrendGadgetCounter(boolean isJira){
        return isJira ? cycleTimeTrendGadgetCounter[0].incrementAndGet() : cycleTimeTrendGadgetCounter[1].incrementAndGet();
    }
    public int incrementCycleTimeControlChartGadgetCounter(boolean isJira){
        return isJira ? cycleTimeControlChartGadgetCounter[0].incrementAndGet() : cycleTimeControlChartGadgetCounter[1].incrementAndGet();
    }
    public int incrementWipAgingChartGadgetCounter(boolean isJira){
        return isJira ? wipAgingChartGadgetCounter[0].incrementAndGet() : wipAgingChartGadgetCounter[1].incrementAndGet();
    }
    public int incrementWipRunChartGadgetCounter(boolean isJira){
        return isJira ? wipRunChartGadgetCounter[0].incrementAndGet() : wipRunChartGadgetCounter[1].incrementAndGet();
    }
    public int incrementWorklogStatisticsGadgetCounter(boolean isJira){
        return isJira ? worklogStatisticsGadgetCounter[0].incrementAndGet() : worklogStatisticsGadgetCounter[1].incrementAndGet();
    }
    public int incrementHistogramChartGadgetCounter(boolean isJira){
        return isJira ? histogramChartGadgetCounter[0].incrementAndGet() : histogramChartGadgetCounter[1].incrementAndGet();
    }
    public int incrementCumulativeFlowDiagramGadgetCounter(boolean isJira){
        return isJira ? cumulativeFlowDiagramGadgetCounter[0].incrementAndGet() : cumulativeFlowDiagramGadgetCounter[1].incrementAndGet();
    }
    public int incrementCumulativeWallboardGadgetCounter(boolean isJira){
        return isJira ? cumulativeWallboardGadgetCounter[0].incrementAndGet() : cumulativeWallboardGadgetCounter[1].incrementAndGet();
    }
    public int incrementPivotTableGadgetCounter(boolean isJira){
        return isJira ? pivotTableGadgetCounter[0].incrementAndGet() : pivotTableGadgetCounter[1].incrementAndGet();
    }
    public int incrementTimeInStatusGadgetCounter(boolean isJira){
        return isJira ? timeInStatusGadgetCounter[0].incrementAndGet() : timeInStatusGadgetCounter[1].incrementAndGet();
    }
    public int incrementClockGadgetCounter(boolean isJira){
        return isJira ? clockGadgetCounter[0].incrementAndGet() : clockGadgetCounter[1].incrementAndGet();
    }

    public int incrementCountdownGadgetCounter(boolean isJira){
        return isJira ? countdownGadgetCounter[0].incrementAndGet() : countdownGadgetCounter[1].incrementAndGet();
    }

    public int incrementSprintBurnupBurndownGadgetCounter(boolean isJira){
        return isJira ? sprintBurnupBurndownGadgetCounter[0].incrementAndGet() : sprintBurnupBurndownGadgetCounter[1].incrementAndGet();
    }

    public int incrementReleaseBurnupBurndownGadgetCounter(boolean isJira){
        return isJira ? releaseBurnupBurndownGadgetCounter[0].incrementAndGet() : releaseBurnupBurndownGadgetCounter[1].incrementAndGet();
    }

    public int incrementFilterBasedFormulaGadgetCounter(boolean isJira){
        return isJira ? filterBasedFormulaGadgetCounter[0].incrementAndGet() : filterBasedFormulaGadgetCounter[1].incrementAndGet();
    }

    public int incrementAdvancedFilterBasedFormulaGadgetCounter(boolean isJira){
        return isJira ? advancedFilterBasedFormulaGadgetCounter[0].incrementAndGet() : advancedFilterBasedFormulaGadgetCounter[1].incrementAndGet();
    }

    public int incrementTeamVelocityGadgetCounter(boolean isJira){
        return isJira ? teamVelocityGadgetCounter[0].incrementAndGet() : teamVelocityGadgetCounter[1].incrementAndGet();
    }

    public int incrementWbsGadgetCounter(boolean isJira){
        return isJira ? wbsGadgetCounter[0].incrementAndGet() : wbsGadgetCounter[1].incrementAndGet();
    }
    
    /**
     * This counter is split by isJira in the same way as the chart gadgets.
     */
    public int incrementGadgetControllerGadgetCounter(boolean isJira){
        return isJira ? gadgetControllerGadgetCounter[0].incrementAndGet() : gadgetControllerGadgetCounter[1].incrementAndGet();
    }

    public String getInstalationBaseUrl() {
        return instalationBaseUrl;
    }

    /**
     * Each getter of this form builds a new array on every call, so writing to the returned array
     * never changes the counters. The two get() calls are separate reads, so under concurrent
     * increments the pair can reflect slightly different moments.
     */
    public int[] getClockGadgetCounter() {
        return new int[]{this.clockGadgetCounter[0].get(), this.clockGadgetCounter[1].get()};
    }

    public int[] getCountdownGadgetCounter() {
        return new int[]{this.countdownGadgetCounter[0].get(), this.countdownGadgetCounter[1].get()};
    }

    public int[] getSprintBurnupBurndownGadgetCounter() {
        return new int[]{this.sprintBurnupBurndownGadgetCounter[0].get(), this.sprintBurnupBurndownGadgetCounter[1].get()};
    }

    public int[] getReleaseBurnupBurndownGadgetCounter() {
        return new int[]{this.releaseBurnupBurndownGadgetCounter[0].get(), this.releaseBurnupBurndownGadgetCounter[1].get()};
    }

    public int[] getFilterBasedFormulaGadgetCounter() {
        return new int[]{this.filterBasedFormulaGadgetCounter[0].get(), this.filterBasedFormulaGadgetCounter[1].get()};
    }

    public int[] getAdvancedFilterBasedFormulaGadgetCounter() {
        return new int[]{this.advancedFilterBasedFormulaGadgetCounter[0].get(), this.advancedFilterBasedFormulaGadgetCounter[1].get()};
    }

    public int[] getTeamVelocityGadgetCounter() {
        return new int[]{this.teamVelocityGadgetCounter[0].get(), this.teamVelocityGadgetCounter[1].get()};
    }

    public int[] getWbsGadgetCounter() {
        return new int[]{this.wbsGadgetCounter[0].get(), this.wbsGadgetCounter[1].get()};
    }
    
    public int[] getHistogramChartGadgetCounter(){
        return new int[]{this.histogramChartGadgetCounter[0].get(), this.histogramChartGadgetCounter[1].get()};
    }
    
    public int[] getCumulativeFlowDiagramGadgetCounter(){
        return new int[]{this.cumulativeFlowDiagramGadgetCounter[0].get(), this.cumulativeFlowDiagramGadgetCounter[1].get()};
    }
    
    public int[] getCumulativeWallboardGadgetCounter(){
        return new int[]{this.cumulativeWallboardGadgetCounter[0].get(), this.cumulativeWallboardGadgetCounter[1].get()};
    }
    
    public int[] getKanbanVelocityGadgetCounter(){
        return new int[]{this.kanbanVelocityGadgetCounter[0].get(), this.kanbanVelocityGadgetCounter[1].get()};
    }

    public int[] getCycleTimeTrendGadgetCounter(){
        return new int[]{this.cycleTimeTrendGadgetCounter[0].get(), this.cycleTimeTrendGadgetCounter[1].get()};
    }
    
    public int[] getCycleTimeControlChartGadgetCounter(){
        return new int[]{this.cycleTimeControlChartGadgetCounter[0].get(), this.cycleTimeControlChartGadgetCounter[1].get()};
    }

    public int[] getWipAgingChartGadgetCounter(){
        return new int[]{this.wipAgingChartGadgetCounter[0].get(), this.wipAgingChartGadgetCounter[1].get()};
    }

    public int[] getWipRunChartGadgetCounter(){
        return new int[]{this.wipRunChartGadgetCounter[0].get(), this.wipRunChartGadgetCounter[1].get()};
    }

    public int[] getPivotTableGadgetCounter(){
        return new int[]{this.pivotTableGadgetCounter[0].get(), this.pivotTableGadgetCounter[1].get()};
    }

    public int[] getTimeInStatusGadgetCounter(){
        return new int[]{this.timeInStatusGadgetCounter[0].get(), this.timeInStatusGadgetCounter[1].get()};
    }

    public int[] getWorklogStatisticsGadgetCounter(){
        return new int[]{this.worklogStatisticsGadgetCounter[0].get(), this.worklogStatisticsGadgetCounter[1].get()};
    }
    
    /**
     * Uses the same snapshot approach as the other counter getters.
     */
    public int[] getGadgetControllerGadgetCounter() {
    	return new int[]{gadgetControllerGadgetCounter[0].get(), gadgetControllerGadgetCounter[1].get()};
    }

    /**
     * Returns the live AtomicInteger rather than a copy, so a caller can also increment or reset
     * it through this reference.
     */
    public AtomicInteger getErrorsCounter() {
        return errorsCounter;
    }

    /**
     * A blank URL (null, empty or whitespace only) is returned unchanged, so null stays null and "
     * " stays "  ". Any other value is URL-encoded as UTF-8; for example, "a b/c" becomes
     * "a+b%2Fc". If encoding throws, the stack trace is printed and "none" is returned. The early
     * return skips that default, so "none" only appears after a failure.
     */
    public String getEncodedInstalationBaseUrl(){
        String encodedVal = "none";
        if(StringUtils.isBlank(instalationBaseUrl)){
            return instalationBaseUrl;
        } else {
            try {
                encodedVal = URLEncoder.encode(instalationBaseUrl, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return encodedVal;
        }
    }

    /**
     * Returns the live AtomicLong, so a caller holding it sees later increments and can change it
     * directly.
     */
    public AtomicLong getWsRequestCount() {
        return wsRequestCount;
    }
    /**
     * Returns the count after the increment. For example, the third call on a new object returns
     * 3.
     */
    public long incrementWsRequestCount(){
        return wsRequestCount.incrementAndGet();
    }
}
