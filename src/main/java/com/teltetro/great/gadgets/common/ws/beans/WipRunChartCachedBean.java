/*
 * Extends the burn-chart cached bean with a list of named split series and keeps that list in step
 * with the parent's series when beans are copied, merged, concatenated, transformed or compared.
 * Each of these operations first calls the matching parent method, then applies the same step to
 * the split series. Series are paired by name, using the first same-named match in the other bean.
 * Series data are lists of numeric strings, and unmatched series are padded with "0.0" or with
 * their last known value so their lengths line up with the matched ones.
 */
package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.ws.enums.MergeType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class WipRunChartCachedBean extends BurnChartCachedBean {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null means the bean has no split data at all. Merge, concatenate and compare treat null
	 * differently from an empty list.
	 */
	private List<SerieBean> splitSeries;
	
	public WipRunChartCachedBean() {
		super();
	}
	
	/**
	 * Copy constructor: the outer list and every SerieBean are new objects, so adding or removing
	 * series on the copy leaves the source's list unchanged. A null source list stays null.
	 */
	public WipRunChartCachedBean(WipRunChartCachedBean bean) {
		super(bean);
		if (bean.getSplitSeries() != null) {
			splitSeries = new ArrayList<>();
			for (SerieBean serie: bean.getSplitSeries()) {
				splitSeries.add(new SerieBean(serie.getName(), serie.getData()));
			}
		}
	}
	/**
	 * @return the splitSeries
	 */
	public List<SerieBean> getSplitSeries() {
		return splitSeries;
	}

	/**
	 * @param splitSeries the splitSeries to set
	 */
	public void setSplitSeries(List<SerieBean> splitSeries) {
		this.splitSeries = splitSeries;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.appendSuper(super.toString());
		builder.append("splitSeries", splitSeries);
		return builder.toString();
	}
	
	/**
	 * After the parent merge, each series of this bean is merged with the first same-named series
	 * of the other bean through mergeSeriesData, and series found only here stay as they are. With
	 * PLUS, series found only in the other bean are appended, so this {A,B} merged with other
	 * {B,C} gives A unchanged, B merged and C added. With other merge types, the other bean's
	 * unmatched series are dropped.
	 */
	public void mergeWith(WipRunChartCachedBean bean, MergeType mergeType) {
		super.mergeWith(bean, mergeType);
		if (splitSeries != null && bean.getSplitSeries() != null) {
			// Collects the other bean's names that found a partner, so the PLUS step below does
			// not append them a second time.
			List<String> seriesThatWereMerged = new ArrayList<>();
			for (SerieBean mySerie: this.splitSeries) {
				for (SerieBean otherSerie: bean.getSplitSeries()) {
					if (mySerie.getName().equals(otherSerie.getName())) {
						mergeSeriesData(mySerie.getData(), otherSerie.getData(), mergeType);
						seriesThatWereMerged.add(otherSerie.getName());
						break;
					}
				}
			}
			if (mergeType.equals(MergeType.PLUS)) {
				for (SerieBean otherSerie: bean.getSplitSeries()) {
					if (!seriesThatWereMerged.contains(otherSerie.getName())) {
						splitSeries.add(new SerieBean(otherSerie.getName(), otherSerie.getData()));
					}
				}
			}
		}
		else if (mergeType.equals(MergeType.PLUS) && bean.getSplitSeries() != null) {
			// Reached when this bean's list is null but the other bean has split series: PLUS
			// adopts rebuilt copies of them, and other merge types leave the list null.
			this.splitSeries = new ArrayList<>();
			for (SerieBean serie: bean.getSplitSeries()) {
				this.splitSeries.add(new SerieBean(serie.getName(), serie.getData()));
			}
		}
	}
	
	/**
	 * After the parent converts its own series, each split series gets the same
	 * difference-from-first-element conversion through the inherited helper. A null list is
	 * skipped.
	 */
	@Override
	public void transformDataSeriesInDifferenceRelativeToTheFirstElement() {
		super.transformDataSeriesInDifferenceRelativeToTheFirstElement();
		if (splitSeries != null) {
			for (SerieBean serie: splitSeries) {
				transformDataSerieInDifferenceRelativeToTheFirstElement(serie.getData());
			}
		}
	}
	
	/**
	 * Appends toConcatenate's data after this bean's data once the parent has joined its own
	 * series. Same-named series are joined with concatenateSeriesDataFromBeforeLastElement. Series
	 * found only here are trimmed, then extended by repeating their last value. Series found only
	 * in toConcatenate get a run of "0.0" as long as this bean's original data, then are joined
	 * the same way.
	 */
	public void concatenateBeanSeries(WipRunChartCachedBean toConcatenate) {
		super.concatenateBeanSeries(toConcatenate);
		if (this.splitSeries != null && toConcatenate.getSplitSeries() != null) {
			
			// Name of the series that were concatenated
			// In the end we will take those that were not, and append "0" to the main splitSeries + last
			// element to the toConcatenate splitSeries
			List<String> seriesThatWereConcatenated = new ArrayList<>();
			
			// Length of this bean's split data before joining, read from the first split series.
			// It is 0 when the list is empty or the first series has null data.
			int sizeOfTheSeriesBeforeConcatenation = 0;
			if(this.splitSeries != null &&
					!this.splitSeries.isEmpty() &&
					this.splitSeries.get(0).getData() != null) {
				sizeOfTheSeriesBeforeConcatenation = this.splitSeries.get(0).getData().size();
			}
			
			// Number of points the other bean contributes, taken from its burned series. It sets
			// how many times an unmatched series here is padded.
			int sizeOfTheSeriesToConcatenate = toConcatenate.getSerieBurned().getData().size();
					
			for (SerieBean mySerie: this.splitSeries) {
				for (SerieBean otherSerie: toConcatenate.getSplitSeries()) {
					if (mySerie.getName().equals(otherSerie.getName())) {
						concatenateSeriesDataFromBeforeLastElement(mySerie.getData(), otherSerie.getData());
						seriesThatWereConcatenated.add(otherSerie.getName());
						break;
					}
				}
			}
			
			// For series with no partner, the loop removes indexes from the end down to
			// sizeBefore-1, then repeats the new last value (or "0.0" if nothing is left).
			// Example: [1,2,3] with sizeBefore 3 and 4 points to join: index 2 is removed, leaving
			// [1,2], and "2" is added four times, giving [1,2,2,2,2,2]. The i >= 0 bound stops the
			// loop when sizeBefore is 0.
			for(SerieBean existingSerie : splitSeries) {
				if(!seriesThatWereConcatenated.contains(existingSerie.getName())) {
					// Remove any extra elements
					for(int i = existingSerie.getData().size() - 1; 
							i >= sizeOfTheSeriesBeforeConcatenation - 1 && i >= 0; i--) {
						existingSerie.getData().remove(i);
					}
					
					String prevElem = existingSerie.getData().isEmpty() ? "0.0" : 
								existingSerie.getData().get(existingSerie.getData().size()-1);
					
					for(int i = 0; i < sizeOfTheSeriesToConcatenate; i++) {
						existingSerie.getData().add(prevElem);
					}
				}
			}
			
			// For the split series in the toConcatenate that don't match any in our splitSeries
			// Create a new serie with the same name, and concatenate the data with a series that 
			// has "0"+last elem of the toConcatenate 
			for(SerieBean serieToConcatenate : toConcatenate.getSplitSeries()) {
				// Names found only in toConcatenate get a new series of sizeBefore "0.0" values,
				// which is then joined with the same helper used for matched series so its length
				// matches theirs.
				if(!seriesThatWereConcatenated.contains(serieToConcatenate.getName())) {
					ArrayList<String> data = new ArrayList<>();
					for(int i = 0; i < sizeOfTheSeriesBeforeConcatenation; i++) {
						data.add("0.0");
					}
					SerieBean serieToAdd = new SerieBean(serieToConcatenate.getName(), data);
					concatenateSeriesDataFromBeforeLastElement(serieToAdd.getData(), serieToConcatenate.getData());
					this.splitSeries.add(serieToAdd);
				}
			}
		}
		else if(toConcatenate.getSplitSeries() != null) {
			// Reached when this bean has no split series but the other has. The zero prefix is the
			// burned length after the parent call minus the other's burned length: for example, 10
			// minus 4 gives six "0.0" values before the other's data is joined.
			this.splitSeries = new ArrayList<>();
			
			int sizeOfMainSeries = this.getSerieBurned().getData().size() - 
					toConcatenate.getSerieBurned().getData().size();
			
			for(SerieBean serieToConcatenate : toConcatenate.getSplitSeries()) {
				// Create a new serie that has sizeOfTheSeries "0" and concatenate the toConcatenate serie
				// to it
				ArrayList<String> data = new ArrayList<>();
				for(int i = 0; i < sizeOfMainSeries; i++) {
					data.add("0.0");
				}
				SerieBean newSerie = new SerieBean(serieToConcatenate.getName(), data);
				concatenateSeriesDataFromBeforeLastElement(newSerie.getData(), 
						serieToConcatenate.getData());
				this.splitSeries.add(newSerie);
			}
		}
	}
	
	/**
	 * Runs the parent comparison with its third argument set to false, then compares split series.
	 * Both lists must be null, or they must have equal sizes, and each series here must find a
	 * same-named series whose data matches according to doSeriesContainSameData. When names
	 * repeat, only the first match is compared.
	 */
	public boolean hasSameContentAs(WipRunChartCachedBean bean, boolean compareDataForDataTable) {
		if (!super.hasSameContentAs(bean, compareDataForDataTable, false)) {
			return false;
		}
		
		if (this.splitSeries != null && bean.getSplitSeries() != null) {
			if (this.splitSeries.size() != bean.getSplitSeries().size()) {
				return false;
			}
			
			for (SerieBean mySerie: this.splitSeries) {
				boolean found = false;
				for (SerieBean otherSerie: bean.getSplitSeries()) {
					if (mySerie.getName().equals(otherSerie.getName())) {
						found = true;
						if (!this.doSeriesContainSameData(mySerie, otherSerie)) {
							return false;
						}
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
		}
		else if (!(this.splitSeries == null && bean.getSplitSeries() == null)) {
			// One list null while the other is not counts as different, even when the non-null
			// list is empty.
			return false;
		}
		
		return true;
	}
}
