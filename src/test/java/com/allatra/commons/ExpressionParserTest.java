package com.allatra.commons;

import com.allatra.commons.expressions.ExpressionParser;
import com.allatra.commons.utils.CalendarUtils;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules the commons jobs rest on: expression evaluation and calendar arithmetic.
 */
public class ExpressionParserTest {

    private static double eval(String expression) throws Exception {
        return ExpressionParser.parseExpressionNode(expression).evalAsNumber(new HashMap<>()).doubleValue();
    }

    @Test
    public void arithmeticGroupsLeftAndKeepsPrecedence() throws Exception {
        assertEquals(5, eval("10-2-3"), 0);
        assertEquals(1, eval("8/4/2"), 0);
        assertEquals(0, eval("2-3-4+5"), 0);
        assertEquals(7, eval("1+2*3"), 0);
        assertEquals(9, eval("(1+2)*3"), 0);
    }

    @Test
    public void comparisonsAndLogicReadVariables() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("x", 4.0);
        data.put("y", 5.0);
        assertTrue(ExpressionParser.parseExpressionNode("x<y && y==5").evalAsBool(data));
        assertFalse(ExpressionParser.parseExpressionNode("x>y || x==5").evalAsBool(data));
    }

    @Test
    public void februaryFollowsTheGregorianLeapRule() {
        assertEquals(29, CalendarUtils.getDaysInMonth(Calendar.FEBRUARY, 2024));
        assertEquals(28, CalendarUtils.getDaysInMonth(Calendar.FEBRUARY, 2100));
        assertEquals(29, CalendarUtils.getDaysInMonth(Calendar.FEBRUARY, 2000));
    }
}
