/*
 * Logical node that holds when the left number is strictly below the right one, compared as
 * doubles. Its numeric value is always 0.
 */
package com.allatra.commons.expressions;

import java.util.Map;

public class LessNode extends ExpressionNode {
    public LessNode(ExpressionNode left, ExpressionNode right) {
        super(left, right);
    }

    @Override
    public boolean isLogicalExpression() {
        return true;
    }

    @Override
    public boolean evalAsBool(Map<String, Object> data) {
        return left.evalAsNumber(data).doubleValue() < right.evalAsNumber(data).doubleValue();
    }

    @Override
    public Number evalAsNumber(Map<String, Object> data) {
        return 0;
    }
}
