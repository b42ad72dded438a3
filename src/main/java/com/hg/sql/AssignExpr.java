package com.hg.sql;

import com.hg.sql.func.FuncBlkVar;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * expression that assigns a value to a block variable.
 */
public class AssignExpr extends Statement2 {

    /**
     * assigned expression
     */
    private SqlExpression valueExpr;

    /**
     * block variable to receive value
     */
    private FuncBlkVar varRef;

    /**
     * name of variable
     */
    public String varName;

    public AssignExpr( ParseContext s, String varName, String varValue ) {
        super( s, "" );
        this.varName = varName;
        // A leading ':' is dropped so the name matches block variable keys.
        if ( this.varName.startsWith( ":" ) ) this.varName = this.varName.substring( 1 );
        valueExpr = new SqlExpression( s, varValue );

        // A fixed type code for the value expression before it runs; execute then copies its
        // dataType over this expression's own.
        valueExpr.dataType = 9001;
    }

    public void execute( Session conn ) throws HgException {
        super.execute( conn );

        valueExpr.execute( conn );

        style = valueExpr.style;
        dataType = valueExpr.dataType;
        value = valueExpr.value;

        if ( scope != null ) {
            if ( varRef == null ) {
                // Without an indexed target, an existing variable in an enclosing scope is
                // updated, otherwise a new one is created in this scope.
                if ( !scope.setExisting( varName, value ) ) {
                    scope.variables.put( varName, value );
                }
            } else {
                varRef.setVar( conn, value );
            }
        }
    }

    public void prepare() throws HgException {
        // A target like v(1) is parsed as a call; its parameters address the element set through
        // the block variable.
        if ( varName.indexOf( '(' ) > 0 ) {
            FuncExpr func = new FuncExpr( scope, varName );
            func.prepare();
            varRef = new FuncBlkVar( func.name );
            varRef.params = func.params;
            varRef.blkExp = scope;
        }

        valueExpr.prepare();

        prepared = true;
    }

    public ArrayList getChildren( Session conn ) throws HgException {
        ArrayList ex = new ArrayList();
        if ( !prepared ) prepare();
        ex.add( valueExpr );
        return ex;
    }

    public String getSql() {
        return varName + ":=" + valueExpr.getSql();
    }

}
