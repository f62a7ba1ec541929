/*
 * ExpressionFormatException subtype that always carries one fixed parentheses message.
 */
package com.allatra.commons.expressions.exceptions;

public class ParenthesesException extends ExpressionFormatException {
    public ParenthesesException() {
        super("Something wrong with parentheses!");
    }
}
