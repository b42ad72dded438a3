/*
 * Exercises RowSet and Row in memory and with file storage. people builds a three-row set (NAME a,
 * b, c; AGE 20, 21, 22) that several tests start from; AGE is set from strings and read back as
 * Integer, so set converts values to the field type. The file-backed tests call writeData and open
 * a new RowSet on the same base name to check that values, types and nulls survive, including sets
 * larger than one cache window and repeated write rounds. typedStorageRoundTrip does the same for
 * single TypedStorage columns.
 */
package com.hg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.util.HgException;

import java.io.File;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 记录集：增删改取、行值复制、按值比较、按字段名（含别名）查找、文件保存与载入
 */
public class RowSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static RowSet people() throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("AGE", Types.INTEGER));
		RowSet rs = new RowSet(fields);
		String[] names = {"a", "b", "c"};
		for (int i = 0; i < names.length; i++) {
			Row r = rs.add();
			r.set("NAME", names[i]);
			r.set("AGE", String.valueOf(20 + i));
		}
		return rs;
	}

	@Test
	public void addSetRemoveGet() throws Exception {
		RowSet rs = people();
		assertEquals(new Integer(21), rs.get(1).get("AGE"));
		// Trace: add(0) gives z,a,b,c, set(2, get(3)) gives z,a,c,c, and remove(3) leaves z,a,c.
		rs.add(0).set(0, "z");
		rs.set(2, rs.get(3));
		rs.remove(3);
		assertEquals(3, rs.size());
		assertEquals("z,a,c", rs.getCellValue(0, 0) + "," + rs.getCellValue(1, 0) + "," + rs.getCellValue(2, 0));
		// The string "7" is converted to Integer 7 because column 1 is AGE.
		rs.setCellValue(1, 1, "7");
		assertEquals(new Integer(7), rs.get(1).get(1));
		try {
			// Index 3 is past the end of three rows, so an HgException is expected and the size
			// stays 3.
			rs.remove(3);
			fail("remove past the end");
		} catch (HgException e) {
			assertEquals(3, rs.size());
		}
	}

	@Test
	public void addRowCopiesValues() throws Exception {
		RowSet src = people();
		// Table.buildRowSet refills one Row for every candidate
		RowSet dst = src.createRowSet();
		Row record = dst.createRow();
		for (int i = 0; i < src.size(); i++) {
			// The same Row is refilled and added three times, so the checks below hold only if add
			// takes the values rather than keeping this row.
			record.data = src.getData(i);
			dst.add(record);
		}
		src.get(0).set("NAME", "changed");
		assertEquals("a", dst.get(0).getString("NAME"));
		assertEquals("c", dst.get(2).getString("NAME"));

		// a row with other fields is taken by name
		HashMap m = new HashMap();
		m.put("AGE", "40");
		m.put("OTHER", "x");
		// A map-based row is matched by name: AGE "40" becomes Integer 40, the missing NAME reads
		// as "", and OTHER is ignored.
		dst.add(new Row(m));
		assertEquals(new Integer(40), dst.get(3).get("AGE"));
		assertEquals("", dst.get(3).get("NAME"));
	}

	@Test
	public void rowEqualsComparesValues() throws Exception {
		RowSet rs = people();
		RowSet copy = rs.createRowSet();
		copy.addAll(rs);
		// Rows from different sets compare by value, and equal rows must hash alike.
		assertTrue(rs.get(1).equals(copy.get(1)));
		assertEquals(rs.get(1).hashCode(), copy.get(1).hashCode());
		assertFalse(rs.get(1).equals(copy.get(2)));
	}

	@Test
	public void findByFieldNameWithAlias() throws Exception {
		RowSet rs = people();
		// With the alias T, the name T.NAME matches, a lower-case name matches too, and another
		// qualifier such as U.NAME gives null.
		rs.alise = "T";
		Row r = rs.get(0);
		assertEquals("a", r.get("T.NAME"));
		assertEquals("a", r.get("name"));
		assertNull(r.get("U.NAME"));
		assertEquals("T.AGE", r.fullFieldNameAt(1));
		assertEquals(r.get(1), r.get(r.fullFieldNameAt(1)));
		assertEquals(1, rs.fieldIndex("T.AGE"));
		assertEquals(-1, rs.fieldIndex("NONE"));
		assertNull(rs.getField("NONE"));
	}

	@Test
	public void fileBackedRowSetWritesAndReloads() throws Exception {
		ArrayList fields = new ArrayList();
		fields.add(new Field("D", Types.DATE));
		fields.add(new Field("S", Types.SMALLINT));
		fields.add(new Field("F", Types.FLOAT));
		fields.add(new Field("TXT"));
		String base = new File(tmp.getRoot(), "mem").getPath();
		// Passing a base path makes the set file-backed under that name.
		RowSet rs = new RowSet(fields, base);
		Date d = new Date(1000000000000L);
		// more rows than one cache window (1200), so rows go through the storage blocks
		for (int i = 0; i < 2500; i++) {
			Row r = rs.add();
			r.set("D", new Date(d.getTime() + i));
			r.set("S", new Integer(i));
			r.set("F", "1.5");
			r.set("TXT", "row number " + i);
		}
		// a row whose values were never set keeps them null
		rs.add(new Row(fields));
		// The SMALLINT column returns Short even though an Integer was stored.
		assertEquals(new Short((short) 7), rs.get(7).get("S"));
		rs.writeData();

		RowSet back = new RowSet(fields, base);
		// The expected 2501 is 2500 filled rows plus the empty one.
		assertEquals(2501, back.size());
		// Row 1321 lies beyond the first 1200-row window, so its values come from storage.
		Row r = back.get(1321);
		assertEquals(new Date(d.getTime() + 1321), r.get("D"));
		assertEquals(new Short((short) 1321), r.get("S"));
		// The string "1.5" comes back as Float because the field is FLOAT.
		assertEquals(new Float(1.5f), r.get("F"));
		assertEquals("row number 1321", r.get("TXT"));
		assertNull(back.getCellValue(2500, 0));
		assertNull(back.getCellValue(2500, 3));
	}

	@Test
	public void fileBackedRowSetWrittenInRounds() throws Exception {
		ArrayList fields = new ArrayList();
		fields.add(new Field("TXT"));
		String base = new File(tmp.getRoot(), "rounds").getPath();
		RowSet rs = new RowSet(fields, base);
		ArrayList expected = new ArrayList();
		// 记录集被回收时 finalize 会删除数据文件，重开的记录集留到测试结束
		ArrayList opened = new ArrayList();
		for (int round = 0; round < 4; round++) {
			// 每轮在末尾加一个缓存窗口的行，再改前面窗口里的行，然后写入并重开
			for (int i = 0; i < 1000; i++) {
				rs.add().set("TXT", round + "-" + i);
				expected.add(round + "-" + i);
			}
			// The removals land at positions 150, 850, 1550 and 2250 and the sets at 40, 940, 1840
			// and 2740, so each round touches a different window; expected mirrors every change.
			rs.remove(150 + round * 700);
			expected.remove(150 + round * 700);
			rs.setCellValue(40 + round * 900, 0, "set" + round);
			expected.set(40 + round * 900, "set" + round);
			rs.writeData();
			RowSet back = new RowSet(fields, base);
			opened.add(back);
			assertEquals(expected.size(), back.size());
			for (int i = 0; i < expected.size(); i++) {
				assertEquals(expected.get(i), back.getCellValue(i, 0));
			}
		}
		assertEquals(4, opened.size());
	}

	@Test
	public void typedStorageRoundTrip() throws Exception {
		int[] types = {Types.DATE, Types.SMALLINT, Types.FLOAT};
		// Each input is in a form other than the stored type, so the test compares the converted
		// value before and after the file round trip.
		Object[] in = {"2020-01-02 03:04:05", new Integer(12), "2.5"};
		for (int i = 0; i < types.length; i++) {
			String base = new File(tmp.getRoot(), "t" + i).getPath();
			TypedStorage ts = new TypedStorage(types[i]);
			// baseName must be set before writeData and readData, because both use it for the
			// file.
			ts.baseName = base;
			ts.addObj(in[i]);
			ts.writeData();
			TypedStorage back = new TypedStorage(types[i]);
			back.baseName = base;
			back.readData();
			assertEquals(ts.getObj(0), back.getObj(0));
		}
	}
}
