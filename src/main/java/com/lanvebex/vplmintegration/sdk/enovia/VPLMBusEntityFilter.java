package com.lanvebex.vplmintegration.sdk.enovia;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps or drops entities on the values of their selectables. VPLMBusCollections reads the
 * selectables of all entities first, then asks the filter.
 */
public abstract class VPLMBusEntityFilter
{
	/** The selectables the filter reads. */
	abstract List<String> getSelects();

	/** True when the entity with these selectable values is kept. */
	abstract boolean accept(Map<String, String> values);

	/** Filter on one selectable: an entity is kept when keep(value) gives the expected answer. */
	public abstract static class SingleSelectFilter extends VPLMBusEntityFilter
	{
		private final String select;
		private final boolean expected;

		public SingleSelectFilter(String select, boolean expected)
		{
			this.select = select;
			this.expected = expected;
		}

		protected abstract boolean keep(String value);

		@Override
		List<String> getSelects()
		{
			return Collections.singletonList(select);
		}

		@Override
		boolean accept(Map<String, String> values)
		{
			String value = values.get(select);
			return keep(value == null ? "" : value) == expected;
		}
	}

	/** Filter on several selectables at once. */
	public abstract static class MultiSelectsFilter extends VPLMBusEntityFilter
	{
		private final List<String> selects;

		public MultiSelectsFilter(String... selects)
		{
			this.selects = Arrays.asList(selects);
		}

		public abstract boolean keep(Map<String, String> values);

		@Override
		List<String> getSelects()
		{
			return selects;
		}

		@Override
		boolean accept(Map<String, String> values)
		{
			return keep(values);
		}
	}
}
