/*
 * Declares the authoring calls of a VPM modeler, each taking a PLMCoreModelerSession first.
 * Instances and representation instances are built from existing references and representations,
 * so those must be created first. Every method may throw any Exception.
 */
package com.calnera.vplmintegrationitf.itf;

import com.lanvebex.vplm.data.stream.PLMxByteData;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;

import java.util.Hashtable;
import java.util.List;

/**
 * Authoring of VPM references, instances and representations, implemented by the platform
 * modeler that VPLMIntegrationConstants.staticTypeModelerMapping names for a type.
 */
public interface IVPLMModelerAbstraction {

    /**
     * The type string selects the kind of reference; attributes are given as name to value
     * strings.
     */
    PLMxReferenceEntity createReference(PLMCoreModelerSession session, String type, Hashtable<String, String> attributes) throws Exception;

    /**
     * Here the attribute values may be any object, unlike the string maps of the create calls; the
     * two flags are passed through to the modeler as they stand.
     */
    PLMxReferenceEntity cloneReference(PLMCoreModelerSession session, PLMxReferenceEntity reference, Hashtable<String, Object> attributes,
            boolean autoName, boolean asNewEvolution) throws Exception;

    /**
     * Returns a boolean outcome, whereas deleteRefInstance returns nothing.
     */
    boolean deleteReference(PLMCoreModelerSession session, PLMxReferenceEntity reference) throws Exception;

    /**
     * Both parent and child must already be references of the session.
     */
    PLMxRefInstanceEntity createRefInstance(PLMCoreModelerSession session, PLMxReferenceEntity parent, PLMxReferenceEntity child,
            Hashtable<String, String> attributes) throws Exception;

    PLMxRefInstanceEntity cloneRefInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) throws Exception;

    /**
     * Takes the existing instance and the new child reference and returns an instance entity.
     */
    PLMxRefInstanceEntity replaceReference(PLMCoreModelerSession session, PLMxRefInstanceEntity instance, PLMxReferenceEntity newChild) throws Exception;

    void deleteRefInstance(PLMCoreModelerSession session, PLMxRefInstanceEntity instance) throws Exception;

    /**
     * Builds a representation from its byte streams; updateRepStreams later sets the streams of
     * one that already exists.
     */
    PLMxRepresentationEntity createRepReference(PLMCoreModelerSession session, List<PLMxByteData> streams, String type,
            Hashtable<String, String> attributes) throws Exception;

    /**
     * Connects an existing representation to an existing reference through a new representation
     * instance.
     */
    PLMxRepInstanceEntity createRepInstance(PLMCoreModelerSession session, PLMxReferenceEntity reference,
            PLMxRepresentationEntity representation, Hashtable<String, String> attributes) throws Exception;

    void updateRepStreams(PLMCoreModelerSession session, PLMxRepresentationEntity representation, List<PLMxByteData> streams) throws Exception;
}
