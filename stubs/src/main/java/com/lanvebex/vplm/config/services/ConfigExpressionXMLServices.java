// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.services;

import matrix.db.Context;
import matrix.db.Store;

public class ConfigExpressionXMLServices {

    public static final String SETTING_XSD_PATH = "CONFIG_EXPRESSION_XSD_PATH";

    /** Path of the schema of configuration expressions: the platform setting CONFIG_EXPRESSION_XSD_PATH, "" when unset. */
    public static String getXSDPath(Context context) {
        return Store.db().settings.getOrDefault(SETTING_XSD_PATH, "");
    }
}
