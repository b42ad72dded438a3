/*
 * Returns the arc cosine, in radians from 0 to π, of its single parameter as a DOUBLE; inputs
 * outside -1 to 1 give NaN.
 */
package com.hg.sql.func;

import com.hg.sql.FuncParam;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

public class FuncAcos extends Function {

    public FuncAcos() {
        minParam = maxParam = 1;
        defParams.add( new FuncParam( "ITEM", Types.DOUBLE ) );
    }

    protected Object calculate( HashMap vars ) throws HgException {
        resDataType = Types.DOUBLE;
        double val = ValueConverter.toDoubleOrZero( vars.get( "ITEM" ) );
        return new Double( Math.acos( val ) );
    }
}
