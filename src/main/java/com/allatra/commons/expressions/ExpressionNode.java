/*
 * Base of the expression tree. Binary nodes keep two children and leaves use the empty
 * constructor. Each node answers as a boolean or as a number against a map of named values.
 */
package com.allatra.commons.expressions;

import java.util.Map;

public abstract class ExpressionNode {
    protected ExpressionNode left;
    protected ExpressionNode right;

    public ExpressionNode() {
    }

    public ExpressionNode(ExpressionNode left, ExpressionNode right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Passes a null map, so only trees with no named values can be evaluated this way.
     */
    public boolean evalAsBool() {
        return evalAsBool(null);
    }

    public Number evalAsNumber() {
        return evalAsNumber(null);

    }

    public abstract  boolean isLogicalExpression();

    public abstract boolean evalAsBool(Map<String, Object> data);

    public abstract Number evalAsNumber(Map<String, Object> data);
}
