// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.nav.constants;

public class ConfigurationConstants {
    /** The criteria a configured item can be filtered with. */
    public enum Criteria { UNITS, FEATURES, STATES, GLOBAL_DATE, CONTEXTUAL_DATE, MILESTONE }
}
