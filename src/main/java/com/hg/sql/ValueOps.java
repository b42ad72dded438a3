/*
 * Compares and combines SQL values for a given java.sql.Types code: numeric types go through
 * doubles or longs, other types through their text form. maxValue and minValue build on
 * compareValues, and typeOf maps a Java value back to a type code.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.Date;
import java.sql.Types;

/**
 * SQL值的辅助运算操作类。
 */

public class ValueOps
{
    /**
     * 比较两个SQL值。
     */
    public static int compareValues(Object value1, Object value2, int dataType) throws HgException
    {
        if (dataType == Types.INTEGER || dataType == Types.BIGINT || dataType == Types.DOUBLE)
        {
            double number1 = ValueConverter.toDoubleOrZero(value1);
            double number2 = ValueConverter.toDoubleOrZero(value2);
            if (number1 > number2)
            {
                return 1;
            }
            if (number1 < number2)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
        // Other types compare as text, with null treated as an empty string. String.compareTo may
        // return any negative or positive int and orders by character, so "10" sorts before "9".
        if (value1 == null)
        {
            value1 = "";
        }
        if (value2 == null)
        {
            value2 = "";
        }
        String string1 = ValueConverter.toText(value1);
        String string2 = ValueConverter.toText(value2);
        return (string1.compareTo(string2));
    }

    public static Object addValues(Object value1, Object value2, int dataType)
    {
        // Integer types add as long and wrap on overflow; every other type, including unknown
        // codes, adds as double.
        if (dataType == Types.INTEGER || dataType == Types.BIGINT)
        {
            long number1 = ValueConverter.toLongOrZero(value1);
            long number2 = ValueConverter.toLongOrZero(value2);
            return (new Long(number1 + number2));
        }
        else
        {
            double number1 = ValueConverter.toDoubleOrZero(value1);
            double number2 = ValueConverter.toDoubleOrZero(value2);
            return (new Double(number1 + number2));
        }
    }

    public static Object divideValues(Object value1, Object value2) throws HgException
    {
        double number1 = ValueConverter.toDoubleOrZero(value1);
        double number2 = ValueConverter.toDoubleOrZero(value2);
        // Double division: a zero divisor gives Infinity or NaN rather than an exception.
        return (new Double(number1 / number2));
    }

    public static Object averageValues(Object value1, Object value2)
    {
        double number1 = ValueConverter.toDoubleOrZero(value1);
        double number2 = ValueConverter.toDoubleOrZero(value2);
        return (new Double((number1 + number2) / 2.0));
    }

    public static Object maxValue(Object value1, Object value2, int dataType) throws HgException
    {
        // On a tie, value2 is returned.
        if (compareValues(value1, value2, dataType) > 0)
        {
            return value1;
        }
        else
        {
            return value2;
        }
    }

    public static Object minValue(Object value1, Object value2, int dataType) throws HgException
    {
        // On a tie, value2 is returned here too.
        if (compareValues(value1, value2, dataType) < 0)
        {
            return value1;
        }
        else
        {
            return value2;
        }
    }

    public static int typeOf(Object v)
    {
        // Codes follow java.sql.Types (BOOLEAN 16, INTEGER 4, BIGINT -5, DOUBLE 8, DATE 91,
        // VARCHAR 12); 9000 and 9001 mark Row and RowSet. null or any other object falls through
        // to 12.
        if (v instanceof Boolean)
        {
            return 16;
        }
        else if (v instanceof Integer)
        {
            return 4;
        }
        else if (v instanceof Long)
        {
            return -5;
        }
        else if (v instanceof Double)
        {
            return 8;
        }
        else if (v instanceof Date)
        {
            return 91;
        }
        else if (v instanceof Row)
        {
            return 9000;
        }
        else if (v instanceof RowSet)
        {
            return 9001;
        }
        else
        {
            return 12;
        }
    }
}
