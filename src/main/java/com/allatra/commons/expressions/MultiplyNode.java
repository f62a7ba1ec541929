/*
 * Arithmetic node that multiplies both sides' double values, so whole-number inputs still return a
 * Double. It is not logical and reads as false.
 */
package com.allatra.commons.expressions;

import java.util.Map;

public class MultiplyNode extends ExpressionNode {
    public MultiplyNode(ExpressionNode left, ExpressionNode right) {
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
        return left.evalAsNumber(data).doubleValue() * right.evalAsNumber(data).doubleValue();
    }
}
