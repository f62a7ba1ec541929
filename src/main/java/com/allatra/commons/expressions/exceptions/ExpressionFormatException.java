/*
 * Checked exception for badly formatted expressions; its four constructors pass the message and
 * cause unchanged to Exception's matching constructors.
 */
package com.allatra.commons.expressions.exceptions;

public class ExpressionFormatException extends Exception {
    public ExpressionFormatException(){
        super();
    }

    public ExpressionFormatException(String detailMessage){
        super(detailMessage);
    }

    public ExpressionFormatException(String detailMessage, Throwable throwable){
        super(detailMessage, throwable);
    }

    public ExpressionFormatException(Throwable throwable){
        super(throwable);
    }
}
