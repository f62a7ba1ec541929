/*
 * Leaf holding a constant, which the parser supplies as a Double. It ignores the data map and
 * reads as false when used as a boolean.
 */
package com.allatra.commons.expressions;

import java.util.Map;

public class NumberNode extends ExpressionNode {
    private Number value;

    public NumberNode(Number value) {
        this.value = value;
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
        return value;
    }
}
