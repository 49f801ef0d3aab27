package com.lanvebex.vplmintegration.util.phantom;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusCollections;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import matrix.db.Context;

/**
 * Class to manage phantom chains traversal and reporting
 *
 */
public class VPLMIntegPhantomChainsInfoManager {
	
	/**
	 * Map to keep Parent / Child Phantom relationships. All parents in this structure could be Phantom or not Phantom.
	 */
	private final Map</* parent */VPLMBusObject, Map</* child */VPLMBusObject, /* Set of relationships between parent and child*/ Set<VPLMBusConnection>>> parentChildrenNavRelsMap = new HashMap<>();
	
	/**
	 * Not Phantom parents only
	 */
	private final Set<VPLMBusObject> nonPhantomParents = new HashSet<>();

	/**
	 * Not Phantom children only
	 */
	private final Set<VPLMBusObject> nonPhantomChildren = new HashSet<>();

	/**
	 * Map to keep for each nonPhantomChild all Phantom Chains that leads to it. 
	 * Each chain is organized in List of entries, one entry for every parent / child pair and starting from Not Phantom Parent.
	 */
	private final Map</* non Phantom child */ VPLMBusObject,
						/* List of phantom Chains. List of pairs parent/child together with links for this pair */
						List<List<Map.Entry</* node */ VPLMBusObject, /* relationships leading to node */ Set<VPLMBusConnection>>>>> lastChildAndListOfPhantomChainsMap = new HashMap<>();

	// To print some debug information
	boolean _debug = false;
	
	/**
	 * Update underlying map of Phantom information with information for given parent / child
	 * 
	 * @param parent
	 * @param isParentPhantom 
	 * @param child
	 * @param isChildPhantom
	 * @param relationship 
	 */
	public void updatePhantomInformation(VPLMBusObject parent,
										boolean isParentPhantom,
										VPLMBusObject child,
										boolean isChildPhantom,
										VPLMBusConnection relationship) {

		// These checks run only when assertions are enabled.
		assert(isParentPhantom || isChildPhantom); // At least one of them should be phantom
		assert(parent != null && child != null);
		assert(! parent.equals(child)); // Prohibit cyclic relations at this stage, when nodes linked by navigation links should be not the same

		Map</* child */VPLMBusObject, /* Set of relationships between parent and child*/ Set<VPLMBusConnection>> childrenRelationsMap = parentChildrenNavRelsMap.get(parent);
		if (null == childrenRelationsMap) {
			// The new map is seeded with an empty set for this child, which the lookup below finds
			// and fills.
			childrenRelationsMap = new HashMap<>(1);
			childrenRelationsMap.put(child, new HashSet<>(0));
			parentChildrenNavRelsMap.put(parent, childrenRelationsMap);
		}
		
		Set<VPLMBusConnection> relationships = childrenRelationsMap.get(child);
		if (null == relationships) {
			relationships = new HashSet<>(1);
			childrenRelationsMap.put(child, relationships);
		}
		
		relationships.add(relationship);
		
		if (!isChildPhantom) {
			nonPhantomChildren.add(child);
		}
		
		if (!isParentPhantom) {
			nonPhantomParents.add(parent);
		}
	}

	/**
	 * Return true if this object is 'Parent of Phantom Chain' kind
	 * 
	 * @param mqlObject
	 * @return
	 */
	public boolean isParentOfAPhantomChain(VPLMBusObject mqlObject) {
		// True for any recorded parent, phantom or not, since every recorded parent has at least
		// one child.
		Map navRels = parentChildrenNavRelsMap.get(mqlObject);
		if ((null != navRels) && (!navRels.isEmpty())) {
			// If we have at least one navigation relationship then we have at least one pair of (parent / child)
			return true;
		}
		
		return false;
	}

	/**
	 * Get information from already accumulated parent / child Phantom relations that is needed to detect Phantom cases
	 * 
	 * @param context
	 * @param isBomView
	 * @return Prepare all data needed for PLM sync of Phantom chains
	 * @throws VPLMIntegException
	 */
	public Map</* non-phantom parent*/VPLMBusObject,
				Map</* non-phantom child */VPLMBusObject,
						/* List of Entries with Multiplier and set of connections. More than single entry in the list could happen when single pair of physical instances share more navigation links */
						List<Map.Entry<Integer, Set<VPLMBusConnection>>>
					>
				> getPhantomDataToSync(Context context, boolean isBomView) throws VPLMIntegException {
		
		// Get phantom chains leading to each non-phantom child
		List<List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>>> chains = getAllPhantomChains();
		
		// Get map of maps to provide fast lookup.
		// First level is parent->children
		// Second level is child->multipliers/links for every multiplier
		Map</* non-phantom parent*/VPLMBusObject,
				Map</* non-phantom child */VPLMBusObject,
						/* List of Entries with Multiplier and set of connections. More than single entry in the list could happen when single pair of physical instances share more navigation links */
						List<Map.Entry<Integer, Set<VPLMBusConnection>>>
					>
				> nonPhantomParentNonPhantomChildMaps = getNonPhantomParentNonPhantomChildMaps(context, chains, isBomView);
		
		if (_debug) {
			DebugInformationPrinter.printLastChildAndListOfPhantomChainsMapInfo(context,nonPhantomChildren, lastChildAndListOfPhantomChainsMap);
			DebugInformationPrinter.printNonPhantomParentNonPhantomChildMapsInfo(context, nonPhantomParentNonPhantomChildMaps);
		}

		return nonPhantomParentNonPhantomChildMaps;
	}


	/**
	 * Return list of Phantom chains that starts from non phantom parent and ends at non phantom child.
	 * Each chain itself is an ordered List of entries.
	 * Every entry contain information about parent, child and link between them.
	 * Listed in this way chain is as path, describing all cuts from non phantom product to next non phantom product
	 * @return
	 */
	private List<List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>>> getAllPhantomChains() {
		// Chains are built on the first call only. While the map is non-empty, links added
		// afterwards by updatePhantomInformation are not reflected.
		if (null == lastChildAndListOfPhantomChainsMap || lastChildAndListOfPhantomChainsMap.isEmpty()) {
			createPhantomChainInformation();
		}
		
		List<List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>>> chainsList = new ArrayList<>();
		
		for (VPLMBusObject nonPhantomChild : nonPhantomChildren) {
			// A non-phantom child not reachable through phantom nodes from any non-phantom parent
			// has no entry here and is skipped.
			List<List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>>> childPhantomChainList = lastChildAndListOfPhantomChainsMap.get(nonPhantomChild);
			if (null != childPhantomChainList) {
				chainsList.addAll(childPhantomChainList);
			}
		}
		
		return chainsList;
	}

	/**
	 * Main method to create information about Phantom Chains. 
	 * Information could be traversed/initialized only starting from Not Phantom node and ended then by Not Phantom node
	 */
	private void createPhantomChainInformation() {
		
		// Starting from each non-phantom parent loop/go deep into children
		for (VPLMBusObject parent : nonPhantomParents) {
			List<VPLMBusObject> levelChildren = new ArrayList<>(1);
			levelChildren.add(parent);
			
			// Loop through all children again and again until we have not children left. This way we travers BOM level by level using breadth-first approach
			while (!levelChildren.isEmpty()) {
				List<VPLMBusObject> allChildrenOnNextLevel = new ArrayList<>();
				
				for (VPLMBusObject high : levelChildren) {
					Map</* child */VPLMBusObject, /* Set of relationships between parent and child*/ Set<VPLMBusConnection>> currentLevelChildren = parentChildrenNavRelsMap.get(high);
					if (null == currentLevelChildren) {
						continue; //  No parent / child relationships starting from this high-level,
					}
					
					for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> entry : currentLevelChildren.entrySet()) {
						VPLMBusObject low = entry.getKey();
						
						// A non-phantom child ends the chain, so it is not expanded. If it is also
						// a non-phantom parent, the outer loop starts a separate traversal from
						// it.
						if (!nonPhantomChildren.contains(low)) {
							// If find deeper children , we would need to go deeper then
							allChildrenOnNextLevel.add(low);
						}
						updatePhantomChainInformation(high, low, entry);
					}
						
					// Non-phantom nodes keep their entries because chains end at them and
					// getAllPhantomChains reads them back. An intermediate phantom node's chains
					// have already been copied onto each of its children on this pass.
					if (!(this.nonPhantomChildren.contains(high) || this.nonPhantomParents.contains(high))) {
						// Chains leading to an intermediate phantom node are no longer needed once they were passed on to its children
						lastChildAndListOfPhantomChainsMap.remove(high);
					}
				}
				
				// If phantom nodes form a cycle, the level never empties and this loop does not
				// end.
				levelChildren = allChildrenOnNextLevel;
			}
		}
	}

	/**
	 * Update the main map keeping information about Phantom chains leading to the given child
	 * 
	 * @param parent
	 * @param child
	 * @param relations
	 */
	private void updatePhantomChainInformation(VPLMBusObject parent, VPLMBusObject child, Entry<VPLMBusObject, Set<VPLMBusConnection>> relations) {
		List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> chainsLeadingToParent = lastChildAndListOfPhantomChainsMap.get(parent);
		List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> chainsLeadingToChild = null;

		// Branch order matters. A non-phantom parent with no chains yet starts a chain. A node
		// that is a non-phantom child also starts a fresh chain, even when chains already end at
		// it, so no chain passes through a non-phantom node. Only a phantom node extends the
		// chains that reach it. A phantom node that no chain has reached yet adds nothing.
		if (null == chainsLeadingToParent && nonPhantomParents.contains(parent)) {
			// First parent, means Phantom chain starts from parent
			List<Entry<VPLMBusObject, Set<VPLMBusConnection>>> parentToChildRelation = new ArrayList<>();
			
			// The single-entry map only serves to obtain a map entry of start node and empty link
			// set to head the chain. The loop picks that one entry.
			Map<VPLMBusObject, Set<VPLMBusConnection>> connection = new HashMap<>(1);
			connection.put(parent, new HashSet<>(0));
			Entry<VPLMBusObject, Set<VPLMBusConnection>> entry = null;
			for (Entry<VPLMBusObject, Set<VPLMBusConnection>> element : connection.entrySet()) {
				entry = element;
			}
			parentToChildRelation.add(entry); 
			parentToChildRelation.add(relations);

			chainsLeadingToChild = new ArrayList<>();
			chainsLeadingToChild.add(parentToChildRelation);
		}
		else if (nonPhantomChildren.contains(parent)) {
			// A non phantom child starts a new chain of its own
			List<Entry<VPLMBusObject, Set<VPLMBusConnection>>> parentToChildRelation = new ArrayList<>();
			
			Map<VPLMBusObject, Set<VPLMBusConnection>> connection = new HashMap<>(1);
			connection.put(parent, new HashSet<>(0));
			Entry<VPLMBusObject, Set<VPLMBusConnection>> entry = null;
			for (Entry<VPLMBusObject, Set<VPLMBusConnection>> element : connection.entrySet()) {
				entry = element;
			}
			parentToChildRelation.add(entry); 
			parentToChildRelation.add(relations);

			chainsLeadingToChild = new ArrayList<>();
			chainsLeadingToChild.add(parentToChildRelation);
		} else if (null != chainsLeadingToParent) {
			chainsLeadingToChild = new ArrayList<>();
			// Phantom chain already exists for parent
			for (List<Entry<VPLMBusObject, Set<VPLMBusConnection>>> parentRelation : chainsLeadingToParent) {
				// Each chain is copied before it is extended, so the parent's chains stay
				// unchanged for its other children. The entries themselves are the entries of
				// parentChildrenNavRelsMap, so their link sets are shared.
				List<Entry<VPLMBusObject, Set<VPLMBusConnection>>> parentToChildRelation = new ArrayList<>(parentRelation);
				parentToChildRelation.add(relations);
				chainsLeadingToChild.add(parentToChildRelation);
			}
		}

		if (null != chainsLeadingToChild) {
			List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> childChains = lastChildAndListOfPhantomChainsMap.get(child);
							
			if (null == childChains) {
				// This is first Phantom chain for this child
				lastChildAndListOfPhantomChainsMap.put(child, chainsLeadingToChild);
			}
			else {
				// Merge phantom chains leading to single parent to already retrieved phantom Chains
				childChains.addAll(chainsLeadingToChild);
			}
		}
	}

	/**
	 * Get information from already accumulated parent / child Phantom relations that is needed to detect Phantom cases
	 * 
	 * @param context
	 * @param allLeadingToNonPhantomChain
	 * @param isBomView
	 * @return Preparing information needed for PLM
	 * @throws VPLMIntegException
	 */
	private static Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> getNonPhantomParentNonPhantomChildMaps(Context context,
						List<List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>>> allLeadingToNonPhantomChain, boolean isBomView) throws VPLMIntegException {
		
		Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> nonPhantomParentNonPhantomChildRelationsMap = new HashMap<>(allLeadingToNonPhantomChain.size());
		Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> nonPhantomChildNonPhantomParentRelationsMap = new HashMap<>(allLeadingToNonPhantomChain.size());
		
		// Get map of relationships (single or multiple links per instances),
		// between non-phantom parent and non-phantom child next
		for(List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> oneOfChains : allLeadingToNonPhantomChain) {
			// The first entry of every chain is the non-phantom parent with an empty link set.
			VPLMBusObject nonPhantomParent = oneOfChains.get(0).getKey();
			
			/* Multiplier of instances */
			int multiplier = 1;

			// Get Multiplier of non-phantom parent considering all bypassed instances.
			// In case of Phantom chains, with more than one Phantom part, it is impossible to get non-phantom / non-phantom relations without analyzing nodes between non-phantom parent\child
			Stack<Entry<VPLMBusObject, Set<VPLMBusConnection>>> stack = new Stack<>();
			stack.addAll(oneOfChains);
			// The last entry is the non-phantom child with the links from its phantom parent.
			// Those links become the result connections and are not multiplied in.
			Entry<VPLMBusObject, Set<VPLMBusConnection>> nonPhantomChild = stack.pop();
			
			// Traverse list of Phantom Chains (each one is an ordered list), starting from the end and take multiplier of all parts between last node and first node
			while (multiplier != 0 && stack.size() > 1) {
				Entry<VPLMBusObject, Set<VPLMBusConnection>> phantomChildEntry = stack.pop();
				multiplier *= findFactor(context, phantomChildEntry.getValue(), isBomView);
			}
			
			VPLMBusObject nonPhantomChildBus = nonPhantomChild.getKey();
			Set<VPLMBusConnection> connections = nonPhantomChild.getValue();
			
			// Update a first map: parent -> children (with related from map above)
			Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>> childrenMap = nonPhantomParentNonPhantomChildRelationsMap.get(nonPhantomParent);
			if (null == childrenMap) {
				childrenMap = new HashMap<>(allLeadingToNonPhantomChain.size());
				nonPhantomParentNonPhantomChildRelationsMap.put(nonPhantomParent, childrenMap);
			}

			Entry<Integer/*Mult.*/, Set<VPLMBusConnection>>mappingRelationsEntry = null;
			List<Entry<Integer, Set<VPLMBusConnection>>> mappingRelationsList = childrenMap.get(nonPhantomChildBus);
			if (null == mappingRelationsList) {
				mappingRelationsList = new ArrayList<>(allLeadingToNonPhantomChain.size());
				childrenMap.put(nonPhantomChildBus, mappingRelationsList);
			}
			else {
				// With multiple same links set particular multiplier
				multiplier = getMultiplierToUpdate(multiplier, mappingRelationsList, connections);
			}
			// The connection set is the same object stored in parentChildrenNavRelsMap, so
			// changing it in the result changes this manager's data.
			mappingRelationsEntry = new AbstractMap.SimpleEntry<>(multiplier, connections);
			mappingRelationsList.add(mappingRelationsEntry);

			// Update second map: children -> parents (with related from map above)
			Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>> parentsMap = nonPhantomChildNonPhantomParentRelationsMap.get(nonPhantomChildBus);
			if (null == parentsMap) {
				parentsMap = new HashMap<>();
				nonPhantomChildNonPhantomParentRelationsMap.put(nonPhantomChildBus, parentsMap);
			}
			
			List<Entry<Integer, Set<VPLMBusConnection>>> multiplicitiesList = parentsMap.get(nonPhantomParent);
			if (null == multiplicitiesList) {
				multiplicitiesList = new ArrayList<>();
				parentsMap.put(nonPhantomParent, multiplicitiesList);
			}
			multiplicitiesList.add(mappingRelationsEntry);
		}
		
		return nonPhantomParentNonPhantomChildRelationsMap;
	}

	/**
	 * Find norm factor to calculate occurrences for single link between 2 instances
	 * 
	 * @param context
	 * @param intermediateConnections
	 * @param isBomView
	 * @return
	 * @throws VPLMIntegException
	 */
	private static int findFactor(Context context, Set<VPLMBusConnection> intermediateConnections, boolean isBomView)	throws VPLMIntegException {
		int factor = 0;
		if (isBomView) {			
			Set<VPLMBusConnection> visibleIntermediate = VPLMBusCollections.getConnectionFilteredSet(context, intermediateConnections,
						VPMUtil.VPMEntityFilters.isVPMEntityVisibleInBOM(false));
			// In BOM view the factor is the number of connections the filter rejects, not a
			// quantity sum. An empty set, or one where every connection passes, gives 0 and zeroes
			// the whole chain.
			factor = intermediateConnections.size() - visibleIntermediate.size();
		}
		else {
			Set<VPLMBusConnection> visibleIntermediate = VPLMBusCollections.getConnectionFilteredSet(context, intermediateConnections,
					MatrixUtil.ENOEntityFilters.isENOEntityVisibleInVPM(true));
			for (VPLMBusConnection connection : visibleIntermediate) {
				// Outside BOM view the factor is the sum of the quantities of the connections the
				// filter keeps, so two kept links of quantity 2 and 3 give 5.
				factor += MatrixUtil.getQuantityFromRelation(connection);
			}
		}
		return factor;
	}

	/**
	 * Get norm factor for particular case of matrix rows
	 * 
	 * @param factor calculated multiplier
	 * @param cachedConnectionRelationshipsList Cached list from map (exactly from a value in a map). Make force changes in this list
	 * @param intermediateConnections etalon
	 * @return multiplier to set
	 */
	private static int getMultiplierToUpdate(int factor, List<Map.Entry<Integer, Set<VPLMBusConnection>>> cachedConnectionRelationshipsList, Set<VPLMBusConnection> intermediateConnections) {
		int searchIdx = -1;
		boolean relationFound = false;
		int result = factor;
		
		for (Entry<Integer, Set<VPLMBusConnection>> cachedRelations : cachedConnectionRelationshipsList) {
			searchIdx++;

			// Sets of same size match when the first cached relation is among the current ones
			Set<VPLMBusConnection> cachedIntermediateConnections = cachedRelations.getValue();
			// Two link sets count as the same when their sizes agree and the first element of the
			// cached set occurs in the current one. Only the first match is merged. Cached sets
			// are never empty, because updatePhantomInformation always adds a link before a chain
			// can end at the child.
			if (intermediateConnections.size() == cachedIntermediateConnections.size()) {
				VPLMBusConnection cachedIntermediateConnection = cachedIntermediateConnections.iterator().next();
				for (VPLMBusConnection intermediateConnection : intermediateConnections) {
					if (cachedIntermediateConnection.equals(intermediateConnection)) {
						relationFound = true;
						break;
					}
				}
			}
			
			// previous particular item matches to current ones
			if (relationFound) {
				result = factor + cachedRelations.getKey();
				break; // break immediately cause we surly have exactly what we need
			}
		}
		
		// The matched entry is removed here, and the caller appends a new entry carrying the
		// summed multiplier, so a merged pair is not listed twice.
		if (relationFound && searchIdx > -1) {
			// Found the relationship entry to update. Reset the current entry
			cachedConnectionRelationshipsList.remove(searchIdx);
		}
		
		return result;
	}
	
	private static class DebugInformationPrinter {
		/**
		 * Print debug information for phantom cuts using VPLMINteg debug
		 * 
		 * @param context
		 * @param nonPhantomChildren
		 * @param map
		 * @throws VPLMIntegException
		 */
		static void printLastChildAndListOfPhantomChainsMapInfo(Context context, Set<VPLMBusObject> nonPhantomChildren,
				Map<VPLMBusObject, List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>>> map) throws VPLMIntegException {
			
			for (VPLMBusObject nonPhantomChild : nonPhantomChildren) {
				List<List<Entry<VPLMBusObject, Set<VPLMBusConnection>>>> chains = map.get(nonPhantomChild);
				for (List<Map.Entry<VPLMBusObject, Set<VPLMBusConnection>>> chain : chains) {
					VPLMIntegTraceUtil.trace(context, "*****" + "Phantom Chain Start");
					
					for (Map.Entry<VPLMBusObject, Set<VPLMBusConnection>> element : chain) {
						VPLMBusObject parent0 = element.getKey();
						Object objectName = parent0.getSelectableValue("name");
						Object objectRevision = parent0.getSelectableValue("revision");
						VPLMIntegTraceUtil.trace(context, "Object Name: " + objectName + "  Object Revision: " + objectRevision );
						Set<VPLMBusConnection> rels = element.getValue();
						VPLMIntegTraceUtil.trace(context, "--------Relationships: " + rels);
					}
					VPLMIntegTraceUtil.trace(context, "*****" + "Phantom Chain End");
					VPLMIntegTraceUtil.trace(context, "+++++++++++++++++++++++++++++++");
				}
			}
		}

		/**
		 * Print debug information for non phantom parent / non phantom child relationships using VPLMInteg debug
		 * 
		 * @param context
		 * @param nonPhantomParentNonPhantomChildRelationshipsMap
		 * @throws VPLMIntegException
		 */
		static void printNonPhantomParentNonPhantomChildMapsInfo(Context context,
						Map<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> nonPhantomParentNonPhantomChildRelationshipsMap)
				throws VPLMIntegException {
			
			Iterator<Entry<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>>> firstParamRelationsMapIterator = nonPhantomParentNonPhantomChildRelationshipsMap.entrySet().iterator();
			
			// Loop through parent list
			while (firstParamRelationsMapIterator.hasNext()) {
				VPLMIntegTraceUtil.trace(context, "*****" + "Phantom Chain Start");
				Entry<VPLMBusObject, Map<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> nextParentEntry = firstParamRelationsMapIterator.next();
				VPLMBusObject parent = nextParentEntry.getKey();

				Object parentName = parent.getSelectableValue("name");
				Object parentRevision = parent.getSelectableValue("revision");
				VPLMIntegTraceUtil.trace(context, "Parent Name: " + parentName + " " + "Parent Revision: " + parentRevision);
					
				Iterator<Entry<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>>> secondParamRelationsMapIterator = nextParentEntry.getValue().entrySet().iterator();

				// Loop through related to parent child list
				while (secondParamRelationsMapIterator.hasNext()) {

					Entry<VPLMBusObject, List<Entry<Integer, Set<VPLMBusConnection>>>> nextChildEntry = secondParamRelationsMapIterator.next();
					VPLMBusObject child03 = nextChildEntry.getKey();
					Object child03Name = child03.getSelectableValue("name");
					Object child03Rev = child03.getSelectableValue("revision");
					VPLMIntegTraceUtil.trace(context, "Child Name: " + child03Name + " " + "Child Revision: " + child03Rev);

					List<Entry<Integer, Set<VPLMBusConnection>>> mappingRelationsList = nextChildEntry.getValue();					

					// Loop through mapping relations list for given parent / child pair
					for (Entry<Integer, Set<VPLMBusConnection>> mappingRelationsEntry : mappingRelationsList) {
						VPLMIntegTraceUtil.trace(context, "--------Multiplier: " + mappingRelationsEntry.getKey());
						Set<VPLMBusConnection> conns = mappingRelationsEntry.getValue();
						VPLMIntegTraceUtil.trace(context, "--------Relationships: " + conns);
					}
				}
				
				VPLMIntegTraceUtil.trace(context, "*****" + "Phantom Chain End");
				VPLMIntegTraceUtil.trace(context, "+++++++++++++++++++++++++++++++");
			}
		}
	}
}
