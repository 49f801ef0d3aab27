// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.lanvebex.vplm.config.appservices.interfaces;

public interface IConfigExpressionServices {

    enum CfgExpressionView { CFG_EXPRVIEW_SOURCE, CFG_EXPRVIEW_CURRENT }

    enum CfgDomain { CFG_DOMAIN_CONFIG_CHANGE_VARIANT }

    /** An expression of one domain. */
    final class CfgExpressionDomain {
        private final String expression;
        private final CfgDomain domain;

        private CfgExpressionDomain(String expression, CfgDomain domain) {
            this.expression = expression;
            this.domain = domain;
        }

        public static CfgExpressionDomain set(String expression, CfgDomain domain) {
            return new CfgExpressionDomain(expression, domain);
        }

        public String getExpression() { return expression; }
    }

    /** True when both expressions are the same, whitespace between their parts aside. */
    boolean isStrictlyEqual(String expression1, String expression2, CfgExpressionView view1, CfgExpressionView view2);
}
