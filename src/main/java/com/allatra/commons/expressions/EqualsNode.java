package com.allatra.commons.expressions;

import java.util.Map;

/**
 * Equality test with "==" between two numeric subtrees.
 */
public class EqualsNode extends ExpressionNode {
    public EqualsNode(ExpressionNode left, ExpressionNode right) {
        super(left, right);
    }

    @Override
    public boolean isLogicalExpression() {
        return true;
    }

    @Override
    public boolean evalAsBool(Map<String, Object> data) {
        // Uses Number.equals, so both sides must have the same boxed type. Literals parse to
        // Double, so "x==2" holds only when x maps to a Double.
        return left.evalAsNumber(data).equals(right.evalAsNumber(data));
    }

    @Override
    public Number evalAsNumber(Map<String, Object> data) {
        return 0;
    }
}
