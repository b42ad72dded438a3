/*
 * Parses a function call such as "SUM(a, b)" into a name and a list of SqlExpression parameters,
 * then binds that name to an implementation and evaluates it. Names listed in the func.conf
 * resource become built-in Function objects when prepare runs. Any other name is resolved by
 * initFunction once a Session is available: a remote call, a stored procedure, or a block
 * variable. prepare must run before execute, getChildren, initChildren and containsAggregate; each
 * of them calls it when the prepared flag is still false. The shared Function object receives the
 * parameters at every execute and hands back its result.
 */
package com.hg.sql;

import com.hg.sql.func.FuncBlkVar;
import com.hg.sql.func.DbCallFunction;
import com.hg.sql.func.FuncProcedure;
import com.hg.sql.func.Function;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * expression that calls a system or user-defined function
 */
public class FuncExpr extends Statement2 {

    /**
     * function to be called
     */
    private Function function;

    /**
     * parameters of the function
     */
    public ArrayList params = new ArrayList();

    /**
     * function name.
     */
    public String name = "";
    /**
     * Set only when the call resolves to a stored procedure or a remote call; a non-empty value
     * switches on the EXECUTE_PROCEDURE privilege check in execute.
     */
    private String procOwner = "";
    private String procName = "";

    /**
     * mapping of function names to classes
     */
    public static HashMap funcClassMap = new HashMap();

    /**
     * only used for initializing funcClassMap
     */
    static Class funcConfigClass;

    static {
        // Any Exception while loading the configuration is only logged, so funcClassMap may be
        // left empty or partly filled and the affected names are then not treated as built-ins.
        try {
            Properties funcConfig = new Properties();
            Class c;
            // The resource is found relative to a class in the com.hg.sql.func package, so
            // func.conf must sit beside the function classes.
            if ( funcConfigClass != null ) c = funcConfigClass;
            else {
                try {
                    c = Class.forName( "com.hg.sql.func.FuncAbs" );
                } catch ( ClassNotFoundException e ) {
                    // An Error is not caught by the catch (Exception) below, so a missing FuncAbs
                    // class makes this class fail to initialize instead of only being logged.
                    throw new NoClassDefFoundError( e.getMessage() );
                }
                funcConfigClass = c;
            }

            // getResourceAsStream returns null when the resource is absent, so Properties.load
            // fails; that exception is caught and logged below.
            funcConfig.load( c.getResourceAsStream( "func.conf" ) );

            // Each key is a function name as written in SQL and each value is the fully qualified
            // name of the class that implements it.
            for ( Iterator iter = funcConfig.keySet().iterator(); iter.hasNext(); ) {
                String key = ( String ) iter.next();
                funcClassMap.put( key, funcConfig.getProperty( key ) );
            }
        } catch ( Exception e ) {
            Log.error( ResourceUtil.getString( "config.1", new String[] { "func.conf", HgException.getStackTraceMsg( e ) } ) );
        }
    }

    public FuncExpr( ParseContext s, String expr ) {
        super( s, expr );
    }

    /**
     * Splits the trimmed text at its first '(' and treats the last character as the closing
     * parenthesis; for example, "MAX(f(x), 'a,b')" gives the name "MAX" and two parameters.
     */
    public void prepare() throws HgException {
        String src = sql.trim();
        // Requires a non-empty name before '(' and a ')' somewhere after it; any other text ends
        // up at the func.1 error below.
        if ( src.indexOf( '(' ) > 0 && src.indexOf( ')' ) > src.indexOf( '(' ) ) {
            name = src.substring( 0, src.indexOf( '(' ) );

            String paramString = src.substring( src.indexOf( '(' ) + 1, src.length() - 1 );

            // "DISTINCT " is 9 characters, so "COUNT(DISTINCT x)" becomes the function DISCOUNT
            // with the single parameter "x".
            if ( name.equals( "COUNT" ) && paramString.startsWith( "DISTINCT " ) ) {
                name = "DISCOUNT";
                paramString = paramString.substring( 9 ).trim();
            }

            if ( name.equals( "STRSUM" ) && paramString.startsWith( "DISTINCT " ) ) {
                name = "DISSTRSUM";
                paramString = paramString.substring( 9 ).trim();
            }

            // Commas split parameters only at parenthesis depth 0 and outside quotes; for example,
            // "a, f(b,c), 'x,y'" yields the three texts "a", " f(b,c)" and " 'x,y'".
            if ( paramString.length() > 0 ) {
                boolean quoted = false;
                boolean escaped = false;
                int paren = 0;
                int i = 0;
                int start = 0;
                while ( i < paramString.length() ) {
                    char c = paramString.charAt( i );

                    // A quote seen while already quoted only sets escaped; if the next character
                    // is not another quote, that earlier quote closed the string. In 'it''s', the
                    // doubled quote stays inside the string.
                    if ( c != '\'' && escaped ) {
                        quoted = escaped = false;
                    }

                    if ( c == '\'' ) {
                        if ( !quoted ) quoted = true;
                        else {
                            if ( escaped ) escaped = false;
                            else escaped = true;
                        }
                    } else if ( !quoted && c == '(' ) paren++;
                    else if ( !quoted && c == ')' ) paren--;

                    // This test comes after the quote handling, so a comma right after a closing
                    // quote is already seen as unquoted.
                    if ( !quoted && paren == 0 && c == ',' ) {
                        params.add( new SqlExpression( scope, paramString.substring( start, i ) ) );
                        start = i + 1;
                    }

                    i++;
                }

                // Adds the last piece. A trailing comma, as in "a,", produces no empty last
                // parameter, but "a,,b" does add an empty middle parameter.
                if ( start < paramString.length() ) {
                    params.add( new SqlExpression( scope, paramString.substring( start ) ) );
                }
            }

            // Returns null for names that are not in funcClassMap; those are left for initFunction
            // to resolve at execute time.
            function = createFunction();

            if ( function != null ) {
                // A limit of -1 means unbounded; for example, FuncAtan2 has both limits at 2, so
                // ATAN2(x) fails with func.2.
                if ( function.minParam > -1 && params.size() < function.minParam ) throw new HgException( ResourceUtil.getString( "func.2", name ) );

                if ( function.maxParam > -1 && params.size() > function.maxParam ) throw new HgException( ResourceUtil.getString( "func.3", name ) );
            }
        } else {
            throw new HgException( ResourceUtil.getString( "func.1", sql ) );
        }

        prepared = true;
    }

    /**
     * Privileges are checked before evaluation, and only when the session has a user and the name
     * resolved to a procedure or a remote call.
     */
    public void execute( Session conn ) throws HgException {
        if ( !prepared ) {
            prepare();
        }

        initFunction( conn );

        if ( conn != null && conn.user != null && ( procOwner.length() > 0 || procName.length() > 0 ) )
            Privileges.checkProcedure( conn, "EXECUTE_PROCEDURE", procOwner, procName );

        waitWhilePaused( conn );

        if ( function != null ) {
            // The result is read into value, dataType and style, then cleared from the shared
            // function object so it is not carried into the next evaluation.
            function.data = data;
            function.dataStyle = dataStyle;
            function.params = params;
            function.eval( conn );
            style = function.resDataStyle;
            dataType = function.resDataType;
            value = function.result;
            function.result = null;
        } else {
            // No Function could be bound, for example when execute runs without a Session and the
            // name is not a built-in; the result is then an empty string.
            value = "";
        }
    }

    /**
     * gets the function definition this statement refers to.
     * @param conn database connection
     * @throws HgException on error
     */
    private void initFunction( Session conn ) throws HgException {
        // Runs once per instance: a bound function, built-in or resolved earlier, is kept, and
        // nothing is resolved without a Session.
        if ( function == null && conn != null ) {
            // The order of tests matters: an '@' after the first character marks a remote call
            // before session name resolution is tried, and a leading ':' marks a block variable.
            if ( name.indexOf( '@' ) > 0 ) {
                function = new DbCallFunction();
                function.name = name;
                procOwner = ExprUtil.ownerPart( name );
                procName = ExprUtil.namePart( name );
                if ( procOwner.length() == 0 ) procOwner = conn.resolveSchema( "" );
            } else if ( name.charAt( 0 ) == ':' ) {
                function = new FuncBlkVar( name.substring( 1 ) );
            } else {

                // The session may map the owner and name to other values; an '@' in the resolved
                // name also leads to a remote call.
                String[] s = conn.resolveNames( ExprUtil.ownerPart( name ), ExprUtil.namePart( name ) );

                if ( s[1].indexOf( "@" ) >= 0 ) {
                    function = new DbCallFunction();
                    function.name = ( s[0].length() > 0 ? s[0] + "." : "" ) + s[1];
                    procOwner = s[0];
                    procName = s[1];
                    if ( procOwner.length() == 0 ) procOwner = conn.resolveSchema( "" );
                } else {

                    ProcedureDef proc;

                    // A qualified name is split at its first '.' into schema and procedure name;
                    // an unqualified name is looked up with an empty schema.
                    try {
                        if ( name.indexOf( "." ) >= 0 ) {
                            proc = conn.findProcedure( name.substring( 0, name.indexOf( "." ) ),
                                name.substring( name.indexOf( "." ) + 1 ) );
                        } else {
                            proc = conn.findProcedure( "", name );
                        }

                        function = new FuncProcedure( proc );
                        procOwner = proc.schema.name;
                        procName = proc.name;
                    } catch ( HgException e ) {
                        // If the procedure is not found inside a block, the name is treated as a
                        // block variable instead; outside a block the lookup error is passed on.
                        if ( scope == null ) throw e;

                        function = new FuncBlkVar( name );
                    }
                }
            }

            function.blkExp = scope;
        }
    }

    /**
     * creates the function object this statement refers to.
     * @return Function object or null
     * @throws HgException on error
     */
    public Function createFunction() throws HgException {
        Function func = null;

        if ( funcClassMap.get( name ) != null ) {
            String className = ( String ) funcClassMap.get( name );

            try {
                func = ( Function ) Class.forName( className ).newInstance();
                func.name = name;
                func.blkExp = scope;
            } catch ( Exception e ) {
                throw new HgException( ResourceUtil.getString( "func.4", className ), e );
            }
        }

        return func;
    }

    /**
     * A call counts as aggregate if its own name is an aggregate or if any of its parameters uses
     * one; the loop returns at the first such parameter.
     */
    public boolean containsAggregate() throws HgException {
        if ( !prepared ) prepare();

        boolean flag = ( name.equals( "COUNT" ) || name.equals( "DISCOUNT" ) || name.equals( "SUM" ) || name.equals( "STRSUM" ) || name.equals( "DISSTRSUM" )
                || name.equals( "MAX" ) || name.equals( "MIN" ) || name.equals( "AVG" ) );

        if ( !flag ) {
            flag = isAggregateName( name );

            if ( !flag ) {
                for ( int i = 0; i < params.size(); i++ ) {
                    flag = ( ( SqlExpression ) params.get( i ) ).usesAggregate();

                    if ( flag ) return flag;
                }
            }
        }

        return flag;
    }

    /**
     * tests whether a function is a system or user-defined aggregate function.
     * @param funcName
     * @return true if name is a system or aggregate function
     */
    public static boolean isAggregateName( String funcName ) {
        // Besides the fixed system aggregates, any name starting with '$' counts, either bare or
        // after the first '.'; for example, "s.$MYAGG" gives true.
        boolean flag = ( funcName.equals( "COUNT" ) || funcName.equals( "DISCOUNT" ) || funcName.equals( "SUM" ) || funcName.equals( "STRSUM" )
                || funcName.equals( "DISSTRSUM" ) || funcName.equals( "MAX" ) || funcName.equals( "MIN" ) || funcName.equals( "AVG" ) );

        if ( !flag ) {
            // The test is '.' at index > 0, so ".$X" takes the else branch and, since it does not
            // start with '$', gives false.
            if ( funcName.indexOf( "." ) > 0 ) {
                if ( funcName.substring( funcName.indexOf( "." ) + 1 ).startsWith( "$" ) )
                    flag = true;
            } else {
                if ( funcName.startsWith( "$" ) )
                    flag = true;
            }
        }

        return flag;
    }

    /**
     * Calls initFunction so that a procedure's context expression can be listed as an extra child.
     */
    public ArrayList getChildren( Session conn ) throws HgException {
        if ( !prepared ) prepare();

        initFunction( conn );

        // Copies the list before adding the context expression, so params itself is not changed.
        ArrayList ret = ( ArrayList ) params.clone();

        if ( function instanceof FuncProcedure ) {
            Statement2 ex = ( ( FuncProcedure ) function ).getContextExpression();
            if ( ex != null ) ret.add( ex );
        }

        return ret;
    }

    public void initChildren( ArrayList aggregates ) throws HgException {
        if ( !prepared ) prepare();

        for ( int i = 0; i < params.size(); i++ ) {
            SqlExpression expr = ( SqlExpression ) params.get( i );
            expr.initChildren( aggregates );
        }
    }

    /**
     * Treats a qualified and an unqualified name as the same function when the qualified one ends
     * with "." plus the other; for example, "S.F(a)" equals "F(a)". The parameters must also be
     * equal one by one.
     */
    public boolean equals( Object o ) {
        if ( this == o ) return true;

        if ( o instanceof FuncExpr ) {
            FuncExpr other = ( FuncExpr ) o;

            if ( other.name.equals( name ) || other.name.endsWith( "." + name ) || name.endsWith( "." + other.name ) )
                if ( params.size() == other.params.size() ) {
                    for ( int i = 0; i < params.size(); i++ ) {
                        if ( !params.get( i ).equals( other.params.get( i ) ) ) return false;
                    }
                    return true;
                }
        }

        return false;
    }

}
