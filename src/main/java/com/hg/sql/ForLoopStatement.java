/*
 * Runs the block's statements for each integer from the from-expression to the to-expression
 * inclusive, writing the counter into varName before every pass. After each pass it re-evaluates
 * the end value and reads the variable back, so the body may change both the bound and the
 * counter.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.util.ArrayList;

/***
 * FOR 循环语句
 * 
 */
public class ForLoopStatement extends ParseContext {
	String varName;
	SqlExpression fromExpr;
	SqlExpression toExpr;

	public ForLoopStatement( ParseContext parent, String varName, String fromExpr, String toExpr ) {
		super( parent );
		this.varName = varName;

		this.fromExpr = new SqlExpression( parent, fromExpr );
		this.toExpr = new SqlExpression( parent, toExpr );
	}

	public void execute( Session session ) throws HgException {
		if( !prepared )
			prepare();
		initVariables( session );

		fromExpr.execute( session );
		toExpr.execute( session );

		// Example: from 1 to 3 runs three passes; if from is greater than to, the body never runs.
		int k0 = ValueConverter.toIntOrZero( fromExpr.value );
		int k1 = ValueConverter.toIntOrZero( toExpr.value );

		for( int i = k0; i <= k1; i++ ) {
			variables.put( varName, new Long( i ) ); // 将循环变量值写入域中。

			try {
				super.execute( session );

			} catch( HgException e ) {
				if( e.getMessage().equals( "$SYS_SQL_EXIT$" ) ) { // 收到退出信号，立即退出。
					return;
				} else
					throw e;
			}

			toExpr.execute( session ); // 重新计算终值。

			k1 = ValueConverter.toIntOrZero( toExpr.value ); // 终值可能发生更改。
			int newVar = ValueConverter.toIntOrZero( getVar( varName ) );

			// 循环体可能修改了循环变量。
			i = newVar;
		}
	}

	public void prepare() throws HgException {
		fromExpr.prepare();
		toExpr.prepare();

		prepared = true;
	}

	public ArrayList getChildren( Session session ) throws HgException {
		ArrayList al = new ArrayList(); // ArrayList(Statement)类型
		if( !prepared )
			prepare();

		al.add( fromExpr );
		al.add( toExpr );
		// A marker statement separates the bound expressions from the body in the child list.
		al.add( new Statement2( null, "<<LOOP>>" ) );
		al.addAll( statements );

		return al;
	}

	public String getSql() {
		return "FOR " + varName + " IN ";
	}
}
