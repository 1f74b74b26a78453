package com.teltetro.great.gadgets.common.ws.beans;

import com.teltetro.great.gadgets.common.ws.enums.MergeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONObject;

/**
 * The Class CumulativeFlowChartCacheBean.
 */
public class CumulativeFlowChartCacheBean implements Serializable
{
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**  The data series displayed in the CFD chart (each serie representing the data of a specific column). */
	private List<SerieBean> listSeriesInDisplayOrder;
	
	/** The encoded string formed with the issues IDs */
	private String issuesIDsEncoded; 
	
	/** Flag that specifies whether the data was transformed from being relative to the origin of the axes to being differences relative to the first element */
	private boolean wasTransformedToDifferenceRelativeToFirstElement = false;
	
	/** The Json string representation of the Chart data that is used for data tables. */
	private String chartDataForDataTableAsJsonString = "";
	
	/** The date when the cache data was stored, in milliseconds since the epoch. */
	long dateWhenCacheDataWasStoredInMilliseconds = -1;
	
	/**
	 * The copy constructor.
	 */
	public CumulativeFlowChartCacheBean(CumulativeFlowChartCacheBean bean)
	{
		// Each serie is rebuilt with the SerieBean copy constructor, so merge and transform calls
		// on the copy leave the source bean's serie objects untouched. A null list in the source
		// makes this loop throw.
		this.listSeriesInDisplayOrder = new ArrayList<SerieBean>();
		for(SerieBean serie: bean.getListSeriesInDisplayOrder())
		{
			this.listSeriesInDisplayOrder.add(new SerieBean(serie));
		}
		
		// Strings are immutable, so sharing the reference is enough; the flag and timestamp are
		// copied so the copy does not transform its data twice.
		this.chartDataForDataTableAsJsonString = bean.chartDataForDataTableAsJsonString;
		
		this.issuesIDsEncoded = bean.getIssuesIDsEncoded();
		this.wasTransformedToDifferenceRelativeToFirstElement = bean.wasTransformedToDifferenceRelativeToFirstElement;
		this.dateWhenCacheDataWasStoredInMilliseconds = bean.dateWhenCacheDataWasStoredInMilliseconds;
	}
	
	/**
	 * The constructor.
	 */
	public CumulativeFlowChartCacheBean()
	{
		
	}
	
	/**
	 * Gets the list series in display order.
	 *
	 * @return the list series in display order
	 */
	public List<SerieBean> getListSeriesInDisplayOrder()
	{
		return listSeriesInDisplayOrder;
	}
	
	/**
	 * Sets the list series in display order.
	 *
	 * @param listSeriesInDisplayOrder the new list series in display order
	 */
	public void setListSeriesInDisplayOrder(List<SerieBean> listSeriesInDisplayOrder)
	{
		this.listSeriesInDisplayOrder = listSeriesInDisplayOrder;
	}
	
	/**
	 * Gets the issues i ds encoded.
	 *
	 * @return the issues i ds encoded
	 */
	public String getIssuesIDsEncoded()
	{
		return issuesIDsEncoded;
	}

	/**
	 * Sets the issues i ds encoded.
	 *
	 * @param issuesIDsEncoded the new issues i ds encoded
	 */
	public void setIssuesIDsEncoded(String issuesIDsEncoded) 
	{
		this.issuesIDsEncoded = issuesIDsEncoded;
	}
	
	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("issuesIDsEncoded", issuesIDsEncoded);
		return builder.toString();
	}
	
	/**
	 * Merges the current bean with the input bean using the specified merge algorithm provided as parameter.
	 *
	 * @param bean the bean
	 * @param mergeType the merge type
	 */
	public void mergeWith(CumulativeFlowChartCacheBean bean, MergeType mergeType)
	{
		List<String> seriesThatWereMerged = new ArrayList<String>();
		
		// Series are paired by name, and each base serie takes only the first match. Series found
		// only in this bean stay unchanged.
		for(SerieBean serieBase: getListSeriesInDisplayOrder())
		{
			for(SerieBean serieToMerge: bean.getListSeriesInDisplayOrder())
			{
				if(serieBase.getName().equals(serieToMerge.getName()))
				{
					// The data is changed in place, so any other holder of the same serie list
					// sees the merged values.
					mergeSeriesData(serieBase.getData(), serieToMerge.getData(), mergeType);
					seriesThatWereMerged.add(serieToMerge.getName());
					break;
				}
			}
		}
		
		//if the merge type is plus
		//we add the series that were not merged (so were not common to both in the current view).
		if(mergeType.equals(MergeType.PLUS))
		{
			for(SerieBean serieToMerge: bean.getListSeriesInDisplayOrder())
			{
				if(!seriesThatWereMerged.contains(serieToMerge.getName()))
				{
					this.getListSeriesInDisplayOrder().add(new SerieBean(serieToMerge));
				}
			}
		}
	}
	
	/**
	 * Transforms all of the series data in differences relative to the first element.
	 * This operation is done only once (a marker prevents the difference transformation
	 * from being executed again on the already transformed data).
	 */
	public void transformDataSeriesInDifferenceRelativeToTheFirstElement()
	{
		if(wasTransformedToDifferenceRelativeToFirstElement)
		{
			return;
		}
		
		// This runs at most once per instance. A second run would subtract again and drop another
		// element from every serie.
		for(int i=0; i<getListSeriesInDisplayOrder().size(); i++)
		{
			transformDataSerieInDifferenceRelativeToTheFirstElement(getListSeriesInDisplayOrder().get(i).getData());
		}
		
		wasTransformedToDifferenceRelativeToFirstElement = true;
	}
	
	/**
	 * Transforms a data serie in differences relative to the first element.
	 * N.B. It modifies the initial size of the list removing the first element.
	 *
	 * @param dataSerie the data serie
	 */
	private void transformDataSerieInDifferenceRelativeToTheFirstElement(ArrayList<String> dataSerie)
	{
		// A serie with 0 or 1 elements is left as it is, so its length does not shrink the way
		// longer series do.
		if(dataSerie.size() < 2)
		{
			return;
		}
		
		Double firstElem = Double.valueOf(dataSerie.get(0));
		Double elem = null;
		// Example: [5, 7, 12] gives [2.0, 7.0] once the first element is removed. Values must
		// parse as doubles, otherwise NumberFormatException is thrown.
		for(int i=1; i<dataSerie.size(); i++)
		{
			elem = Double.valueOf(dataSerie.get(i));
			elem = elem - firstElem;
			dataSerie.set(i, elem.toString());
		}
		
		//remove the first element from the serie
		dataSerie.remove(0);
	}
	
	/**
	 * Merges the bean series into the current instance series using the specified merge algorithm provided as parameter.
	 * All of the values that cannot be merged are not taken into consideration.
	 * The current instance series are receiving as result the aggregated values.
	 * 
	 * @param baseSerie
	 * @param toMergeSerie
	 * @param mergeType
	 */
	private void mergeSeriesData(ArrayList<String> baseSerie, ArrayList<String> toMergeSerie, MergeType mergeType)
	{
		// Only the common prefix is merged. Extra elements in the base are kept unchanged, and
		// extra elements in the input are ignored.
		int noOfCommonElems = (baseSerie.size()<toMergeSerie.size()) ? baseSerie.size() : toMergeSerie.size();
		Double newElem = null;
		
		for(int i=0; i<noOfCommonElems; i++)
		{
			newElem = null;
			
			if(mergeType == MergeType.MINUS)
			{
				newElem = Double.valueOf(baseSerie.get(i)) - Double.valueOf(toMergeSerie.get(i));
			}
			else
			{
				newElem = Double.valueOf(baseSerie.get(i)) + Double.valueOf(toMergeSerie.get(i));
			}
			
			// Results are stored in Double.toString form, for example "3.0". This matters because
			// hasSameContentAs compares series as strings.
			baseSerie.set(i, newElem.toString());
		}
	}
	
	/**
	 * It concatenates the input bean to the current bean. 
	 * If there are data series with the same name, in the current bean, the second series will be concatenated to it.
	 * If there is no such series, a new series will be added to the current bean list.
	 * 
	 * @param bean
	 */
	public void concatenateBeanSeries(CumulativeFlowChartCacheBean bean)
	{
		List<String> seriesThatWereConcatenated = new ArrayList<String>();
		
		// The length is read from the first serie only, so all series are assumed to have the same
		// length. It is taken before concatenation changes them.
		int sizeOfTheSeriesBeforeConcatenation = 0;
		if((getListSeriesInDisplayOrder().size() > 0) &&
		   (getListSeriesInDisplayOrder().get(0).getData() != null))
		{
			sizeOfTheSeriesBeforeConcatenation = getListSeriesInDisplayOrder().get(0).getData().size();
		}
		
		for(SerieBean serieBase: getListSeriesInDisplayOrder())
		{
			for(SerieBean serieToConcatenate: bean.getListSeriesInDisplayOrder())
			{
				if(serieBase.getName().equals(serieToConcatenate.getName()))
				{
					concatenateSeriesDataFromBeforeLastElement(serieBase.getData(), serieToConcatenate.getData());
					seriesThatWereConcatenated.add(serieToConcatenate.getName());
					break;
				}
			}
		}
		
		//we concatenate the last elem of the series from the first bean, if the second bean (and hence its series) is not empty
		if(!bean.getListSeriesInDisplayOrder().isEmpty())
		{
			//for the series of the first bean that have no counterpart in the second bean,
			//repeat their last element once for each element of the second bean's series.
			for(SerieBean existingSerie: getListSeriesInDisplayOrder())
			{
				if(!seriesThatWereConcatenated.contains(existingSerie.getName()))
				{
					//remove the trailing elements of the existing series,
					//starting with the last position of the size before concatenation
					if(existingSerie.getData().size() >= sizeOfTheSeriesBeforeConcatenation)
					{
						// Removing while moving forward skips every other element, so this loop
						// does not always trim down to the starting size.
						for(int i=sizeOfTheSeriesBeforeConcatenation-1; i<existingSerie.getData().size(); i++)
						{
							existingSerie.getData().remove(i);
						}
					}
					
					// This throws if the serie has become empty. The padding count comes from the
					// length of the input bean's first serie.
					String prevElem = existingSerie.getData().get(existingSerie.getData().size() - 1);
					for(int i=0; i<bean.getListSeriesInDisplayOrder().get(0).getData().size(); i++)
					{
						existingSerie.getData().add(prevElem);
					}
				}
			}
		}
		
		//we now add to the current list of series the serie that were not concatenated from the second bean
		for(SerieBean serieToConcatenate: bean.getListSeriesInDisplayOrder())
		{
			if(!seriesThatWereConcatenated.contains(serieToConcatenate.getName()))
			{
				//we add to the serie that will be added to the series list as many zeros as there are elements in the current series
				ArrayList<String> data = new ArrayList<String>();
				// A new serie is padded with "0.0" for the earlier length (at least one). Its last zero is then
				// replaced by the concatenated values, each offset by 0.
				for(int i=0; i<Math.max(sizeOfTheSeriesBeforeConcatenation, 1); i++)
				{
					data.add("0.0");
				}
				
				SerieBean serieToAdd = new SerieBean(serieToConcatenate.getName(), data);
				concatenateSeriesDataFromBeforeLastElement(serieToAdd.getData(), serieToConcatenate.getData());
				getListSeriesInDisplayOrder().add(serieToAdd);
			}
		}
	}
	
	/**
	 * Removes the last element of the base series and then appends, for each value in the second series,
	 * the sum of that value and the new last element of the base series (0 if the base series became empty).
	 * Nothing is done if either series is null or empty.
	 * The result of the concatenation is returned in the base serie provided as parameter.
	 * 
	 * @param baseSerie
	 * @param toConcatenateSerie
	 */
	private void concatenateSeriesDataFromBeforeLastElement(ArrayList<String> baseSerie, ArrayList<String> toConcatenateSerie)
	{
		if((toConcatenateSerie == null) || (toConcatenateSerie.size()<1))
		{
			return;
		}
		if((baseSerie == null) || (baseSerie.size()<1))
		{
			return;
		}
		
		// The last base element is dropped and the new values are offset by the element before it.
		// Example: base [1, 3, 4] plus [2, 5] gives [1, 3, 5.0, 8.0].
		baseSerie.remove(baseSerie.size() - 1);
		
		Double newElem = null;
		// If only one element was present, the offset falls back to 0. That int is boxed through
		// the conditional as a double.
		Double baseElem = (baseSerie.isEmpty()) ? 0 : Double.valueOf(baseSerie.get(baseSerie.size() - 1));
		
		for(int i=0; i<toConcatenateSerie.size(); i++)
		{
			newElem = 0.0;
			newElem = baseElem + Double.parseDouble(toConcatenateSerie.get(i));
			baseSerie.add(newElem.toString());
		}
	}
	
	/**
	 * This method is comparing the content of the current bean instance/this bean with another instance of the 
	 * CumulativeFlowChartCacheBean.
	 * The series are compared element by element, followed by the encoded issues IDs.
	 * The boolean argument specifies if the data for the chart data table will be compared too.
	 * 
	 * @param bean
	 * @param compareDataForDataTable
	 * @return true, if both beans have the same content
	 */
	public boolean hasSameContentAs(CumulativeFlowChartCacheBean bean, boolean compareDataForDataTable)
	{
		// Series are compared by position, not by name, so the same series in a different order
		// count as different content.
		if(getListSeriesInDisplayOrder().size() != bean.getListSeriesInDisplayOrder().size())
		{
			return false;
		}
		
		for(int i=0; i<getListSeriesInDisplayOrder().size(); i++)
		{
			if(!doSeriesContainSameData(getListSeriesInDisplayOrder().get(i), bean.getListSeriesInDisplayOrder().get(i)))
			{
				return false;
			}
		}
		
		if(compareDataForDataTable)
		{
			// This throws if the input bean's JSON string is null; both default to "".
			if(!chartDataForDataTableAsJsonString.equals(bean.getChartDataForDataTableAsJsonString()))
			{
				return false;
			}
		}
		
		// Both IDs null count as equal here, while only one null counts as different.
		if((bean.getIssuesIDsEncoded() == null) && (getIssuesIDsEncoded() == null))
		{
			return true;
		}
		else
		{
			if((bean.getIssuesIDsEncoded() == null) || (getIssuesIDsEncoded() == null))
			{
				return false;
			}
		}
		
		return bean.getIssuesIDsEncoded().equals(getIssuesIDsEncoded());
	}
	
	
	/**
	 * Do series contain same data.
	 *
	 * @param firstSerie the first serie
	 * @param secondSerie the second serie
	 * @return true, if successful
	 */
	private boolean doSeriesContainSameData(SerieBean firstSerie, SerieBean secondSerie)
	{
		if((firstSerie == null) && (secondSerie == null))
		{
			return true;
		}
		
		if((firstSerie != null) && (secondSerie == null))
		{
			return false;
		}
		
		if((firstSerie == null) && (secondSerie != null))
		{
			return false;
		}
		
		if(firstSerie.getData().size() != secondSerie.getData().size())
		{
			return false;
		}
		
		for(int i=0; i<firstSerie.getData().size(); i++)
		{
			// The comparison is by string, so "1" and "1.0" differ even though they are the same
			// number.
			if(!firstSerie.getData().get(i).equals(secondSerie.getData().get(i)))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Gets the chart data for data table as json string.
	 *
	 * @return the chart data for data table as json string
	 */
	public String getChartDataForDataTableAsJsonString() 
	{
		return chartDataForDataTableAsJsonString;
	}

	/**
	 * Sets the chart data for data table as json string.
	 *
	 * @param obj the new chart data for data table as json string
	 */
	public void setChartDataForDataTableAsJsonString(JSONObject obj) 
	{
		this.chartDataForDataTableAsJsonString = obj.toString();
	}

	/**
	 * Gets the date when cache data was stored in milliseconds.
	 *
	 * @return the date when cache data was stored in milliseconds
	 */
	public long getDateWhenCacheDataWasStoredInMilliseconds() 
	{
		return dateWhenCacheDataWasStoredInMilliseconds;
	}

	/**
	 * Sets the date when cache data was stored in milliseconds.
	 *
	 * @param dateWhenCacheDataWasStoredInMilliseconds the new date when cache data was stored in milliseconds
	 */
	public void setDateWhenCacheDataWasStoredInMilliseconds(long dateWhenCacheDataWasStoredInMilliseconds) 
	{
		this.dateWhenCacheDataWasStoredInMilliseconds = dateWhenCacheDataWasStoredInMilliseconds;
	}
	
	/**
	 * Removes the series that have no non-zero elements.
	 */
	public void removeSeriesWithAllElementsZero()
	{
		List<SerieBean> foundAsZero = new ArrayList<SerieBean>();
		
		for(SerieBean serie: listSeriesInDisplayOrder)
		{
			if(!serie.hasNonZeroElements())
			{
				foundAsZero.add(serie);
			}
		}
		
		// removeAll relies on SerieBean equality. Any serie equal to a zero serie is removed too.
		listSeriesInDisplayOrder.removeAll(foundAsZero);
	}
}
