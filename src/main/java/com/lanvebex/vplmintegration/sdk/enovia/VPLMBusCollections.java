package com.lanvebex.vplmintegration.sdk.enovia;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import matrix.db.Context;

/**
 * Filters and sorts collections of entities: the selectables are read for all the entities first,
 * then the filter or the sorter works on the values read.
 */
public final class VPLMBusCollections
{
    private VPLMBusCollections()
    {
    }

    public static Set<VPLMBusConnection> getConnectionFilteredSet(Context context, Collection<VPLMBusConnection> connections, VPLMBusEntityFilter filter) throws VPLMIntegException
    {
        return filter(connections, filter);
    }

    public static Set<VPLMBusObject> getObjectFilteredSet(Context context, Collection<VPLMBusObject> objects, VPLMBusEntityFilter filter) throws VPLMIntegException
    {
        return filter(objects, filter);
    }

    /** The entries of the map whose key object passes the filter. */
    public static <V> Map<VPLMBusObject, V> getObjectFilteredMap(Context context, Map<VPLMBusObject, V> objects, VPLMBusEntityFilter filter) throws VPLMIntegException
    {
        Set<VPLMBusObject> kept = filter(objects.keySet(), filter);
        Map<VPLMBusObject, V> result = new LinkedHashMap<>();
        for (Map.Entry<VPLMBusObject, V> entry : objects.entrySet())
        {
            if (kept.contains(entry.getKey()))
            {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static SortedSet<VPLMBusConnection> getConnectionSortedSet(Context context, Collection<VPLMBusConnection> connections, VPLMBusEntitySorter sorter) throws VPLMIntegException
    {
        return sort(connections, sorter);
    }

    public static SortedSet<VPLMBusObject> getObjectSortedSet(Context context, Collection<VPLMBusObject> objects, VPLMBusEntitySorter sorter) throws VPLMIntegException
    {
        return sort(objects, sorter);
    }

    private static <E extends VPLMBusEntity> Set<E> filter(Collection<E> entities, VPLMBusEntityFilter filter) throws VPLMIntegException
    {
        Set<E> result = new LinkedHashSet<>();
        for (Map.Entry<E, Map<String, String>> entry : VPLMBusEntity.readSelectables(entities, filter.getSelects()).entrySet())
        {
            if (filter.accept(entry.getValue()))
            {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /** Sorted on the selectable; entities with equal values are ordered by id so none is lost. */
    private static <E extends VPLMBusEntity> SortedSet<E> sort(Collection<E> entities, VPLMBusEntitySorter sorter) throws VPLMIntegException
    {
        Collection<E> input = entities == null ? Collections.<E>emptySet() : entities;
        String select = sorter.getSelect();
        Map<E, Map<String, String>> values = VPLMBusEntity.readSelectables(input, Collections.singletonList(select));
        SortedSet<E> result = new TreeSet<>((e1, e2) ->
        {
            int order = sorter.compare(valueOf(values, e1, select), valueOf(values, e2, select));
            return order != 0 ? order : e1.getIdForADK().compareTo(e2.getIdForADK());
        });
        result.addAll(input);
        return result;
    }

    /** The value read beforehand, or read now for an entity added to the sorted set later ("" when it cannot be read). */
    private static <E extends VPLMBusEntity> String valueOf(Map<E, Map<String, String>> values, E entity, String select)
    {
        Map<String, String> read = values.get(entity);
        if (read != null)
        {
            return read.get(select);
        }
        try
        {
            return entity.getSelectableValue(select);
        }
        catch (VPLMIntegException e)
        {
            return "";
        }
    }
}
