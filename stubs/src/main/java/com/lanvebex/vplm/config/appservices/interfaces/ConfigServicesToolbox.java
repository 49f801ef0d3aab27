// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.appservices.interfaces;

public class ConfigServicesToolbox {

    /** Expression services; this stand-in compares expressions as text and needs no schema. */
    public static IConfigExpressionServices getExpressionAnalysisServices(String xsdPath) {
        return (e1, e2, v1, v2) -> normalized(e1).equals(normalized(e2));
    }

    private static String normalized(String expression) {
        return expression == null ? "" : expression.trim().replaceAll(">\\s+<", "><").replaceAll("\\s+", " ");
    }
}
