/*
 * Leaf that looks up its text as a key in the data map. evalAsBool throws on a missing key or a
 * non-Boolean value. evalAsNumber returns null for a missing key, and that null fails when a
 * parent calls doubleValue.
 */
package com.allatra.commons.expressions;

import java.util.Map;

public class ValueNode extends ExpressionNode {
    private String value;

    public ValueNode(String value) {
        this.value = value;
    }


    @Override
    public boolean isLogicalExpression() {
        return false;
    }

    @Override
    public boolean evalAsBool(Map<String, Object> data) {
        return (boolean) data.get(value);
    }

    @Override
    public Number evalAsNumber(Map<String, Object> data) {
        return (Number) data.get(value);
    }
}
