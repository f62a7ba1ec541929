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
        // Compares the double values, so the boxed types of the two sides need not match.
        // Literals parse to Double, so "x==2" holds for any numeric x equal to 2.
        return left.evalAsNumber(data).doubleValue() == right.evalAsNumber(data).doubleValue();
    }

    @Override
    public Number evalAsNumber(Map<String, Object> data) {
        return 0;
    }
}
