/*
 * Holds the cacheable part of a burn chart (scope and burned series, encoded issue IDs, data-table
 * JSON, time-logged JSON, JQL strings and a storage timestamp) and does arithmetic on its series,
 * whose points are numbers kept as strings. Instances are built from a BurnChartBean or copied
 * from another cached bean, then combined point by point with mergeWith, rebased with
 * transformDataSeriesInDifferenceRelativeToTheFirstElement, joined end to end with
 * concatenateBeanSeries, and compared with hasSameContentAs. mergeWith, the transform and
 * concatenateBeanSeries always use the burned series and touch the scope series only when this
 * bean has one. They change the lists returned by SerieBean.getData rather than building new
 * series.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.ws.enums.MergeType;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONObject;

public class BurnChartCachedBean implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private SerieBean serieCurrentScope;
	private SerieBean serieBurned;
	
	private String issuesIDsEncoded;
	
	/**
	 * Makes the transform run at most once per instance; each run drops the first point and
	 * rebases the rest, so a second run would shift the data again. A copy made with the copy
	 * constructor starts with this flag false.
	 */
	private boolean wasTransformedToDifferenceRelativeToFirstElement=false;
	
	/**
	 * The empty-string defaults let hasSameContentAs call equals on these fields even when their
	 * setters were never called.
	 */
	private String chartDataForDataTableAsJsonString="";
	
	private String mapIssuesWithTimeLoggedBeforeSprintStartAsJSONString="";
	
	private String jqlForScopeClickableLink="";
	private String jqlForBurnedClickableLink="";
	private String jqlForRemainingClickableLink="";
	
	/**
	 * Stays -1 until setDateWhenCacheDataWasStoredInMilliseconds is called.
	 */
	long dateWhenCacheDataWasStoredInMilliseconds=-1;

	/**
	 * Takes over the SerieBean objects themselves, since BurnChartBean's getters return its
	 * fields, so both beans share those series until one is replaced; the JSON strings, JQL
	 * strings and timestamp keep their defaults.
	 */
	public BurnChartCachedBean (BurnChartBean other){
		this.serieCurrentScope = other.getSerieCurrentScope();
		this.serieBurned = other.getSerieBurned();
		this.issuesIDsEncoded = other.getIssuesIDsEncoded();
	}
	
	public BurnChartCachedBean (){
	}
	
	/**
	 * Builds new SerieBean objects from the other bean's names and data; the scope series may be
	 * null but the burned series must not be, or this throws NullPointerException. JQL strings,
	 * the timestamp and the transformed flag are not copied and keep their defaults.
	 */
	public BurnChartCachedBean (BurnChartCachedBean other){
		
		if ((other.getSerieCurrentScope()!=null)){
			this.serieCurrentScope = new SerieBean(other.getSerieCurrentScope().getName(), other.getSerieCurrentScope().getData());
		}
		this.serieBurned = new SerieBean (other.getSerieBurned().getName(), other.getSerieBurned().getData());
		
		this.chartDataForDataTableAsJsonString  = other.chartDataForDataTableAsJsonString;
		this.mapIssuesWithTimeLoggedBeforeSprintStartAsJSONString = other.mapIssuesWithTimeLoggedBeforeSprintStartAsJSONString;
				
		this.issuesIDsEncoded=other.getIssuesIDsEncoded();
	}
	
	public SerieBean getSerieCurrentScope() {
		return serieCurrentScope;
	}
	
	public void setSerieCurrentScope(SerieBean serieCurrentScope) {
		this.serieCurrentScope = serieCurrentScope;
	}
	
	public SerieBean getSerieBurned() {
		return serieBurned;
	}
	
	public void setSerieBurned(SerieBean serieBurned) {
		this.serieBurned = serieBurned;
	}

	//issue IDs

	public String getIssuesIDsEncoded() {
		return issuesIDsEncoded;
	}
	
	public void setIssuesIDsEncoded(String issuesIDsEncoded) {
		this.issuesIDsEncoded = issuesIDsEncoded;
	}
	
	@Override
	public String toString(){
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("serieCurrentScope",serieCurrentScope);
		builder.append("serieBurned",serieBurned);
		builder.append("issuesIDsEncoded",issuesIDsEncoded);
		
		return builder.toString();
	}

	/**
	 * Uses mergeSeriesData, which subtracts for MergeType.MINUS and adds for any other type; when
	 * this bean has a scope series, toMerge must have one too.
	 */
	public void mergeWith(BurnChartCachedBean toMerge, MergeType type){
		if (this.getSerieCurrentScope()!=null){
			this.mergeSeriesData(this.getSerieCurrentScope().getData(), toMerge.getSerieCurrentScope().getData(), type);	
		}
		this.mergeSeriesData(this.getSerieBurned().getData(), toMerge.getSerieBurned().getData(), type);
	}

	public void transformDataSeriesInDifferenceRelativeToTheFirstElement(){

		if (wasTransformedToDifferenceRelativeToFirstElement){
			return;
		}
		
		transformDataSerieInDifferenceRelativeToTheFirstElement(this.getSerieBurned().getData());
		if (this.getSerieCurrentScope()!=null){
			transformDataSerieInDifferenceRelativeToTheFirstElement(this.getSerieCurrentScope().getData());
		}

		wasTransformedToDifferenceRelativeToFirstElement=true;
	}
	
	/**
	 * Replaces each point from index 1 on with its difference from point 0, then removes point 0,
	 * so the list gets one shorter. Example ["5","7","10"]: first is 5, giving "2.0" and "5.0",
	 * and removing "5" leaves ["2.0","5.0"]. A list with fewer than two points is left as it is.
	 * Every point must parse with Double.valueOf or NumberFormatException is thrown.
	 */
	protected void transformDataSerieInDifferenceRelativeToTheFirstElement(ArrayList<String> dataSerie){

		if (dataSerie.size()<2){
			return;
		}
		
		Double firstElem = Double.valueOf(dataSerie.get(0));
		
		for (int i=1; i<dataSerie.size(); i++){
			Double elem = Double.valueOf(dataSerie.get(i));
			elem = elem - firstElem;
			dataSerie.set(i, elem.toString());
		}
		
		// The removal comes after the loop so the indices used there still point at the original
		// elements.
		dataSerie.remove(0);
		
	}
	
	/**
	 * Only the common prefix, up to the shorter length, is combined: extra base points stay
	 * unchanged and extra toMerge points are ignored. Example base ["3","4","5"], toMerge
	 * ["1","1"], MINUS gives ["2.0","3.0","5"], with results written back as Double.toString text.
	 */
	protected void mergeSeriesData(ArrayList <String> baseSerie, ArrayList<String> toMergeSerie, MergeType type){
		
		int noOfCommonElems = 0;
		
		if (baseSerie.size() < toMergeSerie.size()){
			noOfCommonElems = baseSerie.size();
		} else {
			noOfCommonElems = toMergeSerie.size();
		}
		
		for (int i=0; i < noOfCommonElems; i++){
			
			Double newElem = null;
			
			if (type == MergeType.MINUS){
				newElem = Double.valueOf(baseSerie.get(i)) - Double.valueOf(toMergeSerie.get(i));
			} else {
				newElem = Double.valueOf(baseSerie.get(i)) + Double.valueOf(toMergeSerie.get(i));
			}
			
			baseSerie.set(i, newElem.toString());
		}
	}

	/**
	 * When this bean has a scope series, toConcatenate must have one as well.
	 */
	public void concatenateBeanSeries(BurnChartCachedBean toConcatenate){
		
		this.concatenateSeriesDataFromBeforeLastElement(this.getSerieBurned().getData(), toConcatenate.getSerieBurned().getData());
		
		if (this.getSerieCurrentScope() != null){
			this.concatenateSeriesDataFromBeforeLastElement(this.getSerieCurrentScope().getData(), toConcatenate.getSerieCurrentScope().getData());
		}
	}
	
	/**
	 * Drops the base's last point, takes the new last point as an offset (0 if the base is then
	 * empty) and appends each toConcatenate value plus that offset. Example base ["0","2","4"],
	 * toConcatenate ["1","3"]: "4" is removed, the offset is 2, and the result is
	 * ["0","2","3.0","5.0"]. This suits series made by the transform above, whose values are
	 * offsets rather than totals. If either list is null or empty nothing changes, not even the
	 * removal.
	 */
	protected void concatenateSeriesDataFromBeforeLastElement(ArrayList<String> baseSerie, ArrayList<String> toConcatenateSerie){
	
		if ((toConcatenateSerie == null) || (toConcatenateSerie.size()<1) ){
			return;
		}
		
		if ((baseSerie == null) || (baseSerie.size()<1) ){
			return;
		}
		
		baseSerie.remove(baseSerie.size()-1);
		
		Double baseElem = (baseSerie.isEmpty()) ?  0 : Double.valueOf(baseSerie.get(baseSerie.size()-1));
		
		for (int i=0; i < toConcatenateSerie.size(); i++){
			Double newElem = baseElem + (Double.parseDouble(toConcatenateSerie.get(i)));
			
			baseSerie.add(newElem.toString());
		}
	}
	
	/**
	 * Returns false at the first difference, in this order: burned series, scope series (only when
	 * this bean has one), data-table JSON and time-logged JSON (each only when its flag is true),
	 * then issue IDs, which match when both are null or both are equal strings. The timestamp, JQL
	 * strings and transformed flag are never compared.
	 */
	public boolean hasSameContentAs(BurnChartCachedBean other, 
				boolean compareDataForDataTable,
				boolean compareDataForTimeSpentBeforeSprintStart){
		
		if (!doSeriesContainSameData(this.getSerieBurned(), other.getSerieBurned())){
			return false;
		}
		
		if ((this.getSerieCurrentScope()!=null) && (!doSeriesContainSameData(this.getSerieCurrentScope(), other.getSerieCurrentScope()))){
			return false;
		}
		
		if (compareDataForDataTable && !this.chartDataForDataTableAsJsonString.equals(other.getChartDataForDataTableAsJsonString())){
			return false;
		}
		
		if (compareDataForTimeSpentBeforeSprintStart && 
				(!this.mapIssuesWithTimeLoggedBeforeSprintStartAsJSONString
					.equals(other.getIssuesWithTimeLoggedBeforeSprintStartAsJSONString()))){
			
			return false;
		}
		
		if ((other.getIssuesIDsEncoded() == null) && (this.getIssuesIDsEncoded() == null)){
			return true;
		}
			
		if ((other.getIssuesIDsEncoded() == null) || (this.getIssuesIDsEncoded() == null)){
			return false;
		}
		
		return other.getIssuesIDsEncoded().equals(this.getIssuesIDsEncoded());
	}

	/**
	 * Two nulls count as equal and exactly one null as different; otherwise it compares sizes and
	 * then each point as text, so "2" and "2.0" differ even though their values are equal. Series
	 * names are not compared.
	 */
	protected boolean doSeriesContainSameData(SerieBean firstSerie, SerieBean secondSerie){
		
		if ((firstSerie == null) && (secondSerie == null)){
			return true;
		} else if ((firstSerie != null) && (secondSerie == null)){
			return false;
		} else if ((firstSerie == null) && (secondSerie != null)){
			return false;
		}
		
		if (firstSerie.getData().size() != secondSerie.getData().size()){
			return false;
		}
		
		for (int i=0; i < firstSerie.getData().size(); i++){
			
			if (! firstSerie.getData().get(i).equals(secondSerie.getData().get(i))){
				return false;
			}
		}
		
		return true;
	}
	
	public String getChartDataForDataTableAsJsonString() {
		return chartDataForDataTableAsJsonString;
	}

	/**
	 * Keeps obj.toString() so hasSameContentAs can compare the content as text; a null obj throws
	 * NullPointerException.
	 */
	public void setChartDataForDataTableAsJsonString(JSONObject obj) {
		this.chartDataForDataTableAsJsonString = obj.toString();
	}
	
	public long getDateWhenCacheDataWasStoredInMilliseconds() {
		return dateWhenCacheDataWasStoredInMilliseconds;
	}

	public void setDateWhenCacheDataWasStoredInMilliseconds(long dateWhenCacheDataWasStoredInMilliseconds) {
		this.dateWhenCacheDataWasStoredInMilliseconds = dateWhenCacheDataWasStoredInMilliseconds;
	}

	public String getIssuesWithTimeLoggedBeforeSprintStartAsJSONString() {
		return mapIssuesWithTimeLoggedBeforeSprintStartAsJSONString;
	}

	/**
	 * Kept as text that hasSameContentAs compares when compareDataForTimeSpentBeforeSprintStart is
	 * true; a null obj throws NullPointerException.
	 */
	public void setIssuesMapIssuesWithTimeLoggedBeforeSprintStartAsJSONString(JSONObject obj) {
		this.mapIssuesWithTimeLoggedBeforeSprintStartAsJSONString = obj.toString();
	}

	/**
	 * Stored as given, with no JiraUtil.cleanJQL call, unlike the matching setters in
	 * BurnChartBean.
	 */
	public void setJqlForScopeClickableLink(String jqlForScopeClickableLink) {
		this.jqlForScopeClickableLink = jqlForScopeClickableLink;
	}
	
	public String getJqlForScopeClickableLink() {
		return jqlForScopeClickableLink;
	}

	public void setJqlForBurnedClickableLink(String jqlForBurnedClickableLink) {
		this.jqlForBurnedClickableLink = jqlForBurnedClickableLink;
	}
	
	public String getJqlForBurnedClickableLink() {
		return jqlForBurnedClickableLink;
	}

	public void setJqlForRemainingClickableLink(String jqlForRemainingClickableLink) {
		this.jqlForRemainingClickableLink = jqlForRemainingClickableLink;
	}
	
	public String getJqlForRemainingClickableLink() {
		return jqlForRemainingClickableLink;
	}

}
