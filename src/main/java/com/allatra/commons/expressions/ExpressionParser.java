/*
 * Builds a tree of ExpressionNode objects from an infix string by recursive splitting. After
 * spaces are removed, each step strips one pair of parentheses that wraps the whole text and
 * records each character's parenthesis depth. It then splits at the first depth-zero operator,
 * trying operators in the order of the operators array. Text with no such operator becomes a
 * NumberNode when it reads as a decimal, and a ValueNode key otherwise.
 */
package com.allatra.commons.expressions;

import com.allatra.commons.expressions.exceptions.ExpressionFormatException;
import com.allatra.commons.expressions.exceptions.ParenthesesException;

public class ExpressionParser {
    /**
     * This order sets precedence: findNextIndex tries the operators first to last, so '|' binds
     * loosest and '/' binds tightest. For "a+b*c", '+' is found first, giving a+(b*c).
     */
    public static char[] operators = {'|', '&', '=', '<', '>', '+', '-', '*', '/'};

    public static ExpressionNode parseExpressionNode(String expression) throws ExpressionFormatException {
        return parse(preProcess(expression));
    }

    private static ExpressionNode parse(String expression) throws ExpressionFormatException {
        // The wrapping parentheses must go before depths are computed. Otherwise every operator
        // inside "(a+b)" would sit at depth 1 and none could be split.
        String workingExpression = removeRedundantParentheses(expression);
        byte[] values = generateValues(workingExpression);
        int index = findNextIndex(workingExpression, values);

        // findNextIndex never returns 0, so this branch catches only -1: the text is a single
        // operand.
        if (index <= 0) {
            // Allows a leading minus and a fractional part, so "-5" and "2.5" become numbers. Text
            // such as ".5", "1e3" or "-x" becomes a ValueNode key.
            if (isNumber(workingExpression)) {
                return new NumberNode(Double.parseDouble(workingExpression));
            } else {
                return new ValueNode(workingExpression);
            }
        }

        String leftStr = workingExpression.substring(0, index);
        String rightStr;

        char operator = workingExpression.charAt(index);

        // "||", "&&" and "==" are two characters long, the rest one
        switch (operator) {
            case '|':
                // For "a||b", index starts at 1. index++ makes it 2 and ++index makes it 3, so the
                // right side is "b" with both pipes skipped.
                index++;
                rightStr = workingExpression.substring(++index);
                return new OrNode(parse(leftStr), parse(rightStr));

            case '&':
                index++;
                rightStr = workingExpression.substring(++index);
                return new AndNode(parse(leftStr), parse(rightStr));

            case '=':
                index++;
                rightStr = workingExpression.substring(++index);
                return new EqualsNode(parse(leftStr), parse(rightStr));

            case '<':
                // A one-character operator skips only itself: in "a<b", index 1 gives the right
                // side "b".
                rightStr = workingExpression.substring(++index);
                return new LessNode(parse(leftStr), parse(rightStr));

            case '>':
                rightStr = workingExpression.substring(++index);
                return new MoreNode(parse(leftStr), parse(rightStr));

            case '+':
                rightStr = workingExpression.substring(++index);
                return new SumNode(parse(leftStr), parse(rightStr));

            case '-':
                rightStr = workingExpression.substring(++index);
                return new SubtractNode(parse(leftStr), parse(rightStr));

            case '*':
                rightStr = workingExpression.substring(++index);
                return new MultiplyNode(parse(leftStr), parse(rightStr));

            case '/':
                rightStr = workingExpression.substring(++index);
                return new DivideNode(parse(leftStr), parse(rightStr));

            default:
                throw new ExpressionFormatException("Something wrong on index [" + index + "]=" + workingExpression.charAt(index));
        }
    }

    /**
     * Only the space character is removed. Tabs and line breaks stay in the text and become part
     * of operand names.
     */
    private static String preProcess(String expression) {
        return expression.replaceAll(" ", "");
    }

    private static boolean isNumber(String expression) {
        return expression.matches("^-?\\d+(\\.\\d+)?$");
    }

    private static boolean isOperator(char c) {
        for (char operator : operators) {
            if (operator == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the depth at each character, counting a '(' at its own position and a ')' as already
     * closed. For example, "(a)+b" maps to 1,1,0,0,0, which leaves the '+' at depth 0.
     */
    private static byte[] generateValues(String expression) {
        byte[] values = new byte[expression.length()];
        byte current = 0;

        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            switch (c) {
                case '(':
                    current++;
                    break;

                case ')':
                    current--;
                    break;

                default:
                    break;
            }

            values[i] = current;
        }

        return values;
    }

    /**
     * A candidate must be past position 0, at depth 0 and not right after another operator. This
     * stops the '-' in "-5" or "3*-2" from being taken as subtraction, so "3*-2" splits at '*'.
     */
    private static int findNextIndex(String expression, byte[] values) {
        for (int j = 0; j < operators.length; j++) {
            char c = operators[j];
            // '-' and '/' group to the left, so "10-2-3" splits at its last '-': (10-2)-3.
            boolean fromEnd = c == '-' || c == '/';
            int index = fromEnd ? expression.length() - 1 : 0;

            while (true) {
                index = fromEnd ? expression.lastIndexOf(c, index) : expression.indexOf(c, index);

                if (index > 0 && values[index] == 0 && !isOperator(expression.charAt(index - 1))) {
                    return index;
                } else if (index == -1 || fromEnd && index == 0) {
                    break;
                } else {
                    // Resume the search past this occurrence, since it sits inside parentheses.
                    index += fromEnd ? -1 : 1;
                }
            }
        }
        // No depth-zero operator was found anywhere in the text.
        return -1;
    }

    /**
     * Strips a pair only when the opening '(' closes at the last character. "(a+b)" becomes "a+b",
     * but "(a+b)*(c+d)" is returned unchanged because the depth reaches 0 at position 4, before
     * the end.
     */
    private static String removeRedundantParentheses(String expression) throws ExpressionFormatException {
        // An empty operand, such as the right side of "a+", makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        if (expression.charAt(0) != '(' && expression.charAt(expression.length() - 1) != ')') {
            return expression;
        }

        int level = 0;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            switch (c) {
                case '(':
                    level++;
                    break;

                case ')':
                    level--;
                    break;

                default:
                    break;
            }

            // A depth of -1 is tolerated while scanning. A second unmatched ')' throws at once.
            if (level < -1) {
                throw new ParenthesesException();
            }
            if (level == 0 && i != expression.length() - 1) {
                return expression;
            }
        }

        // Text left unbalanced, such as "(a+b", ends with a nonzero depth and throws.
        if (level != 0) {
            throw new ParenthesesException();
        }
        return expression.substring(1, expression.length() - 1);
    }
}
