/*
 * Division node that computes in double arithmetic, so a zero divisor gives Infinity or NaN
 * instead of throwing. It is not logical and reads as false.
 */
package com.allatra.commons.expressions;

import java.util.Map;

public class DivideNode extends ExpressionNode {
    public DivideNode(ExpressionNode left, ExpressionNode right) {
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
        return left.evalAsNumber(data).doubleValue() / right.evalAsNumber(data).doubleValue();
    }
}
