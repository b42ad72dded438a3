/*
 * Runs block scripts through a Session built before each test on a fresh QueryContext named TEST.
 * The block's RETURN value is read back as text from session.result. Cases cover LOOP with EXIT
 * WHEN, FOR over a range, WHILE, IF/ELSIF/ELSE, RAISE with and without an EXCEPTION part, a
 * #-prefixed expression, and an IF that lacks END IF.
 */
package com.hg.sql;

import com.hg.util.HgException;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * 程序块(变量、循环、条件、RETURN、EXCEPTION)与#表达式，经 Session.execute 执行。
 */
public class ScriptBlockTest {
	private Session session;

	@Before
	public void setUp() {
		QueryContext db = new QueryContext();
		db.name = "TEST";
		session = new Session(db, new TableInfo("U1", "", ""));
	}

	private String run(String sql) throws HgException {
		session.execute(sql);
		// String.valueOf turns a null result into "null" rather than throwing, so a missing RETURN
		// shows up as a mismatch.
		return String.valueOf(session.result);
	}

	@Test
	public void loopsAndReturn() throws HgException {
		assertEquals("10", run("BEGIN I := 0; S := 0;\n LOOP I := I + 1;\n EXIT WHEN I > 4;\n S := S + I;\n END LOOP;\n RETURN S;\nEND;"));
		assertEquals("6", run("BEGIN S := 0; FOR K IN 1..3 LOOP S := S + K; END LOOP; RETURN S; END;"));
		assertEquals("3", run("BEGIN N := 0; WHILE N < 3 LOOP N := N + 1; END LOOP; RETURN N; END;"));
	}

	@Test
	public void ifBranchesAndNestedReturn() throws HgException {
		// The trailing RETURN 'NONE' is never reached, showing that a RETURN inside IF ends the
		// whole block.
		String sql = "BEGIN X := %s; IF X > 5 THEN RETURN 'BIG'; ELSIF X > 2 THEN RETURN 'MID'; ELSE RETURN 'SMALL'; END IF; RETURN 'NONE'; END;";
		assertEquals("BIG", run(String.format(sql, "9")));
		assertEquals("MID", run(String.format(sql, "3")));
		assertEquals("SMALL", run(String.format(sql, "1")));
	}

	@Test
	public void exceptionPartHandlesRaise() throws HgException {
		// RAISE skips R := 'AFTER' and jumps to the EXCEPTION part. Without that part, the raised
		// text becomes the HgException message.
		assertEquals("CAUGHT", run("BEGIN R := 'NO'; RAISE 'BAD'; R := 'AFTER'; EXCEPTION R := 'CAUGHT'; RETURN R; END;"));
		try {
			run("BEGIN RAISE 'BOOM'; END;");
			fail("RAISE without EXCEPTION must fail");
		} catch (HgException e) {
			assertEquals("BOOM", e.getMessage());
		}
	}

	@Test
	public void expressionStatement() throws HgException {
		assertEquals("3", run("#1+2"));
		assertEquals(-5, session.resultCode);
	}

	@Test
	public void unterminatedBlockIsReported() {
		try {
			run("BEGIN X := 1; IF X > 0 THEN X := 2; END;");
			fail("IF without END IF must fail");
		} catch (HgException e) {
			// blk.1 / blk.4
		}
	}
}
