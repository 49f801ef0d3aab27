// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.itf;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;

import java.util.Hashtable;
import java.util.List;

public interface IMdBusinessObjectInputParametersFactory {
    IMdBusinessObjectInputParameters createBusinessObjectsInputParametersFromType(IPLMDictionaryPublicClassItf type,
            String typeVariant, List<IPLMDictionaryPublicInterfaceItf> interfaces, String policy,
            Hashtable<IPLMDictionaryPublicAttributeItf, Object> attributes, List<IMdBusinessObjectInputParameters> inputs);
}
