// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data;

/** The maturity of an entity: its current state and the transitions it may take from there. */
public class PLMxObjectMaturity {
    private final String currentState;
    private final String[] maturityStates;

    public PLMxObjectMaturity(String currentState, String[] maturityStates) {
        this.currentState = currentState;
        this.maturityStates = maturityStates;
    }

    public String getCurrentState() { return currentState; }

    /** Names of the transitions available from the current state. */
    public String[] getMaturityStates() { return maturityStates.clone(); }

    @Override
    public String toString() { return currentState + " -> " + String.join(",", maturityStates); }
}
