/*
 * Arithmetic node that returns left minus right in double arithmetic, so "9-4" gives 5.0 as a
 * Double. It is not logical and reads as false.
 */
package com.allatra.commons.expressions;

import java.util.Map;

public class SubtractNode extends ExpressionNode {
    public SubtractNode(ExpressionNode left, ExpressionNode right) {
        super(left, right);
    }

    @Override
    public boolean isLogicalExpression() {
        return false;
    }


    @Override
    public boolean evalAsBool(Map<String, Object> data) {
        return false;
    }

    @Override
    public Number evalAsNumber(Map<String, Object> data) {
        return left.evalAsNumber(data).doubleValue() - right.evalAsNumber(data).doubleValue();
    }
}
