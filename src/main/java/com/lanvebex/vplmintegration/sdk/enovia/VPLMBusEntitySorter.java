package com.lanvebex.vplmintegration.sdk.enovia;

/**
 * Orders entities on the value of one selectable. VPLMBusCollections reads the selectable of all
 * entities first, then sorts them with the sorter.
 */
public abstract class VPLMBusEntitySorter
{
	private final String select;
	private final boolean ascending;

	protected VPLMBusEntitySorter(String select, boolean ascending)
	{
		this.select = select;
		this.ascending = ascending;
	}

	String getSelect()
	{
		return select;
	}

	/** Compares two selectable values in the order asked for. */
	int compare(String value1, String value2)
	{
		int result = compareValues(value1 == null ? "" : value1, value2 == null ? "" : value2);
		return ascending ? result : -result;
	}

	abstract int compareValues(String value1, String value2);

	/** Orders on the selectable read as a whole number; a value that is not a number comes first. */
	public static class SingleSorterAsInteger extends VPLMBusEntitySorter
	{
		public SingleSorterAsInteger(String select, boolean ascending)
		{
			super(select, ascending);
		}

		@Override
		int compareValues(String value1, String value2)
		{
			return Long.compare(toNumber(value1), toNumber(value2));
		}

		private static long toNumber(String value)
		{
			try
			{
				return Long.parseLong(value.trim());
			}
			catch (NumberFormatException e)
			{
				return Long.MIN_VALUE;
			}
		}
	}

	/** Orders on the selectable read as text. */
	public static class SingleSorterAsString extends VPLMBusEntitySorter
	{
		public SingleSorterAsString(String select, boolean ascending)
		{
			super(select, ascending);
		}

		@Override
		int compareValues(String value1, String value2)
		{
			return value1.compareTo(value2);
		}
	}
}
