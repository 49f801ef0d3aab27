// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.platform.model.Authoring;
import com.lanvebex.platform.model.NavBus;
import com.lanvebex.platform.model.itf.IAttributesAccess;

import java.util.Map;

public final class BrowseServicesProvider {
    private static final IAttributesAccess ATTRIBUTES = (ctx, object, values) -> {
        matrix.db.Store.Elem e = NavBus.find(object.getOxid().getPhysicalid());
        for (Object en : values.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) en;
            Object key = entry.getKey();
            String name = key instanceof IPLMDictionaryPublicAttributeItf
                    ? ((IPLMDictionaryPublicAttributeItf) key).getFullName(ctx) : String.valueOf(key);
            e.attrs.put(Authoring.attributeKey(e, name), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        Authoring.touched(ctx, e);
    };

    private BrowseServicesProvider() { }

    public static IAttributesAccess getAttributesAccessServices() { return ATTRIBUTES; }
}
