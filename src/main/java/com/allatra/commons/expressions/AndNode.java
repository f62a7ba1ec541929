/*
 * Logical AND node that short-circuits: the right side is evaluated only when the left side is
 * true. Its numeric value is always 0.
 */
package com.allatra.commons.expressions;

import java.util.Map;

public class AndNode extends ExpressionNode {
    public AndNode(ExpressionNode left, ExpressionNode right) {
        super(left, right);
    }

    @Override
    public boolean isLogicalExpression() {
        return true;
    }

    @Override
    public boolean evalAsBool(Map<String, Object> data) {
        return left.evalAsBool(data) && right.evalAsBool(data);
    }

    @Override
    public Number evalAsNumber(Map<String, Object> data) {
        return 0;
    }
}
