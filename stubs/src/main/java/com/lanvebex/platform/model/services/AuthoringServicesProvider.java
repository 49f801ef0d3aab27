// Stand-in for the host PLM platform API (navigation): plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.platform.model.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.platform.model.itf.IMdBusinessObjectInputParameters;
import com.lanvebex.platform.model.itf.IMdBusinessObjectInputParametersFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class AuthoringServicesProvider {
    private AuthoringServicesProvider() { }

    public static IMdBusinessObjectInputParametersFactory getMdBOInputParametersFactoryFactory() {
        return (type, variant, interfaces, policy, attributes, inputs) ->
                new BusinessObjectInputs(type, variant, interfaces, policy, attributes, inputs);
    }

    /** What is needed to create one business object: type, interfaces, policy (null: the type's default), attribute values. */
    public static final class BusinessObjectInputs implements IMdBusinessObjectInputParameters {
        public final IPLMDictionaryPublicClassItf type;
        public final String policy;
        public final List<IPLMDictionaryPublicInterfaceItf> interfaces;
        public final Hashtable<IPLMDictionaryPublicAttributeItf, Object> attributes;

        BusinessObjectInputs(IPLMDictionaryPublicClassItf type, String typeVariant, List<IPLMDictionaryPublicInterfaceItf> interfaces,
                             String policy, Hashtable<IPLMDictionaryPublicAttributeItf, Object> attributes,
                             List<IMdBusinessObjectInputParameters> inputs) {
            this.type = type; this.policy = policy;
            this.interfaces = interfaces == null ? new ArrayList<>() : interfaces;
            this.attributes = attributes == null ? new Hashtable<>() : attributes;
        }
    }
}
