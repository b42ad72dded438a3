package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.ResourceUtil;
import com.hg.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
Table modifications are kept in per-session caches (inserted and changed rows) until they are flushed at commit.
Read-only and temporary tables bypass this wrapping.
 */

public class Table  {


  public static final int MODE_DEFAULT=0;  // on commit the whole row set is saved
  public static final int MODE_DEFERRED=1;  // on commit only changed rows are removed and inserted rows stored
  public static final int MODE_DIRECT=2;  // changes are passed straight to storage

  public String name;
  public DataSource database;   // the Database or Schema to which this Table belongs
  public ArrayList columns; // array of Field objects describing the structure of this table
  public String alias="";
  public boolean temporary=false;  // temporary tables bypass the transactional caches
  protected int storageMode=MODE_DEFAULT;

  public ArrayList triggers=new ArrayList(); // optional list of Triggers fired on insert, update and delete
  public StringArrayCommand primaryKey; // optional check applied on insert and, when changed, on update
  public ArrayList uniqueKeys=new ArrayList(); // optional list of UniqueCheck objects checked on insert and when their key changes

  public ArrayList foreignKeys=new ArrayList(); // optional list of ForeignKeyConstraints for this table
  public ArrayList cascadeRules=new ArrayList(); // optional list of rules applied to changed parent keys and deleted rows

  public ArrayList rules=new ArrayList(); // optional list of ConditionChecks applied on insert and update


  private HashMap states=new HashMap();  // per-session state of this table: 0=none; 1=commit in progress

  private HashMap insertedRows;  // per-session cache of INSERTED records
  private HashMap changedRows;  // per-session cache of original images of CHANGED or DELETED records

  private RowSet loadedRows; // rows read from storage


  protected HashMap rowCache=new HashMap();
    // per-session cache of merged rows, used when views are registered

  public ArrayList views=new ArrayList();  // any access table based on this table; used to invalidate view caches whenever data changes


//######################################## CONSTRUCTORS ##########################################

  /**
   * Returns copies of the column metadata of this table (name and type only),
   * so that no Field objects are shared.
   */
  public ArrayList copyColumns() {
    ArrayList fields=new ArrayList();
    for(int i=0;i<columns.size();i++) {
      Field src=(Field)columns.get(i);
      Field dest=new Field(src.name,src.type);
      fields.add(dest);
    }
    return fields;
  }

  public Table() {
    this.name="";
    this.columns=new ArrayList();
  }

  public Table(String table,DataSource database) {
    this(table,database,new ArrayList());
  }

  public Table(String table,DataSource database,ArrayList fields) {
    this.name=table;  // set name from parms
    this.database=database;  // set owner from parms
    this.columns=fields; // set structure from parms
    if(database!=null) database.addTable(this);
  }

  /**
   * Tests for 'read only' setting of the owning Database.
   * Also returns true for 'temporary' (memory-based) tables.
   */
  protected boolean isVolatile() {
    // Tables in the SYS schema are treated as volatile too when their schema is read-only;
    // checkWritable still lets them be written.
    if((database!=null && database.readOnly) || temporary) return true;
    return false;
  }

  /**
   * Raises an exception if database is readonly or if table has an unfinished state for this session.
   */
  private void checkWritable(Session session) throws HgException {
    // review list of 'read only' settings for current database
    if(isVolatile() && !getSchemaName().equals("SYS"))
      throw new HgException(ResourceUtil.getString("dataset.1"));
    if(getState(session)!=0) {
      throw new HgException(ResourceUtil.getString("dataset.2"));
    }
  }


  /**
   * Fills in blank values for columns with associated sequences.
   * The sequence name may be prefixed by the schema name: <schemaname>.<seqname>
   */
  protected void fillSequences(Session session,Row row) throws HgException {
    for(int i=0;i<columns.size();i++) {
      Field fld=(Field)columns.get(i);
      // A blank value gets the next value of the sequence. For example "app.ids" uses sequence
      // "ids" of schema "app", and "ids" alone passes an empty schema name.
      if(fld.seq!=null && fld.seq.length()>0) {
        String str=row.getString(fld.name,"");
        if(str.length()==0) {
          String basenm="";
          String seqnm=fld.seq;
          if(seqnm.indexOf(".")>=0) {
            basenm=seqnm.substring(0,seqnm.indexOf("."));
            seqnm=seqnm.substring(seqnm.indexOf(".")+1);
          }
          row.set(fld.name,ValueConverter.convertToType(session.getSchema(basenm).getSequence(seqnm).nextValue(),fld.type));
        }
      }
    }
  }


//######################################## SELECT OPERATIONS ##########################################

  /**
   * Reads all of a table's records (overridden by subclasses).
   */
  protected RowSet selectAll(Session session) throws HgException {
    return selectFiltered(session,"",null);
  }

  /**
   * Fetches a subset of the rows in a table and renames their field structure using the given Alias string.
   */
  protected RowSet selectFiltered(Session session,String alias,Condition xpr) throws HgException {
    RowSet rs1=selectAll(session);
    RowSet rs2=FieldCopier.filter(session,rs1,alias,xpr);
    return rs2;
  }

  /**
   * Stores rows (in subclasses only).
   */
  protected void storeRows(Session session,RowSet rs) throws HgException {}

  /**
   * Removes rows (in subclasses only).
   */
  protected void removeRows(Session session,RowSet rs) throws HgException {}

  /**
   * Deletes rows according to filter condition (in subclasses only).
   */
  protected void deleteMatching(Session session,Condition xpr) throws HgException {}

  /**
   * Effects a change to an existing row (in subclasses only).
   */
  protected void applyUpdate(Session session,Row curr,Row newr) throws HgException {}

  /**
   * Replaces the entire stored contents with the contents of the given RowSet (in subclasses only).
   */
  protected void saveRows(Session session,RowSet rs) throws HgException {}

  /**
   * Called after incremental changes were stored at commit or rollback (in subclasses only).
   */
  protected void flushHook() throws HgException {}



  /**
   * Returns a list of ALL the rows visible to the given session.
   */
  public RowSet getRows(Session session) throws HgException {
    // The shortcut reads changedRows before loadIfNeeded has ever run, so it assumes the
    // per-session maps already exist; a persistent table with nothing pending in any session
    // returns the shared loadedRows object itself, not a copy.
    if(!isVolatile() && changedRows.size()==0 && getInsertedRows(session).size()==0) return loadedRows;
    // if object persistent and no pending changes, return the loaded rows
    String key=Session.getConnId(session,getSchemaName());
    RowSet rows=(RowSet)rowCache.get(key);
    if(rows!=null) return rows;

    rows=buildRowSet(session,"",null);
    putCache(session,rows);
    return rows;
  }


  /**
   * Stores the session's merged rows in the cache, or clears it (also in the views) when null.
   */
  protected void putCache(Session session,RowSet rs) {
    String key=Session.getConnId(session,getSchemaName());
    if(rs==null) {
      for(int i=0;i<views.size();i++) {
        AccessTable av=((AccessTable)views.get(i));
        av.loaders.remove(key);
      }
      rowCache.remove(key);
    }
    else rowCache.put(key,rs);
  }

  /**
   * Creates/returns the table of inserted rows for this table and Session.
   */
  private RowSet getInsertedRows(Session session) throws HgException {
    String key=Session.getConnId(session,getSchemaName());
    RowSet rs=(RowSet)insertedRows.get(key);
    if(rs!=null) return rs;
    rs=new RowSet(columns);
    putInserted(session,rs);
    return rs;
  }

  private void putInserted(Session session,RowSet rows) {
    String key=Session.getConnId(session,getSchemaName());
    if(rows!=null) insertedRows.put(key,rows);
    else insertedRows.remove(key);
  }

  /**
   * Creates/returns the table of original images of updated or deleted rows for this table and Session.
   */
  private RowSet getUpdatedRows(Session session) throws HgException {
    String key=Session.getConnId(session,getSchemaName());
    RowSet rs=(RowSet)changedRows.get(key);
    if(rs!=null) return rs;    rs=new RowSet(columns);
    putUpdated(session,rs);
    return rs;
  }

  private void putUpdated(Session session,RowSet rows) {
    String key=Session.getConnId(session,getSchemaName());
    if(rows!=null) changedRows.put(key,rows);
    else changedRows.remove(key);
  }


  /**
   * Returns the current processing state of the Table's contents.
   */
  protected int getState(Session session) {
    // The state key is built from the table name, whereas the caches use the schema name.
    String key=Session.getConnId(session,this.name);
    Integer val=(Integer)states.get(key);
    if(val!=null) return val.intValue();
    else return 0;
  }

  protected void setState(Session session,int state) {
    String key=Session.getConnId(session,this.name);
    states.put(key,new Integer(state));
  }

  /**
   * Reads the Table's rows if 'loadedRows' are not yet set, or rereads them if the Session auto-commits.
   */
  protected void loadIfNeeded(Session session) throws HgException {
    // An auto-committing session rereads on every call, except in the SYS schema. While another
    // session holds pending rows, only this session's own changes are discarded.
    if(loadedRows==null || (session!=null && session.isAutoCommit() && !getSchemaName().equals("SYS"))) {
      if(loadedRows!=null && othersPending(session)) { reload(session); return; }
      loadedRows=selectAll(session);
      insertedRows=new HashMap();
      changedRows=new HashMap();
    }
  }


  /**
   * Returns a RowSet containing all matching rows visible to the given Session.
   */
  public synchronized RowSet selectRows(Session session,ArrayList fields,String idx,Condition xpr) throws HgException {
    Privileges.checkTable(session,"SELECT",this);

    // These cases skip the session caches and read storage directly through select.
    if((session!=null && session.isAutoCommit() && !getSchemaName().equals("SYS")) || temporary ||
       (database!=null && database.readOnly && !getSchemaName().equals("SYS")) || storageMode==MODE_DIRECT) {
        return select(session,columns,idx,xpr);
    }

    loadIfNeeded(session);
    if(views.size()>0) { // use the view caches
      // A view cache is used only when the condition yields rules that the view can match;
      // otherwise the session's merged rows are filtered in full.
      if(xpr!=null) {
        ArrayList rules=new ArrayList();
        xpr.fillRules(rules);
        if(rules.size()>0) {
          for(int i=0;i<views.size();i++) {
            AccessTable cd=(AccessTable)views.get(i);
            if(cd.matchesRules(rules))
              return cd.getRowSet(session,Session.getConnId(session,getSchemaName()),fields,idx,xpr,rules);
          }
        }
      }
      return FieldCopier.select(session,getRows(session),fields,idx,xpr);
    }

    return buildRowSet(session,idx,xpr);
  }

  /**
   * Builds the rows visible to the session: loaded rows, rows held as changed by other sessions
   * and the rows inserted by this session.
   */
  protected RowSet buildRowSet(Session session,String alias,Condition xpr) throws HgException {
      RowSet rs=new RowSet(FieldCopier.copyFields(columns));
      rs.alise=alias;
      int rowno=0;
      // One Row object is refilled for every candidate row, so each add must keep the values of
      // the current row; the running rowno counts loaded rows, then other sessions' changed rows,
      // then inserted rows.
      Row record=rs.createRow();
      // loaded rows
      for(int i=0;i<loadedRows.size();i++) {
        rowno++;
        record.data=loadedRows.getData(i);
        if(Privileges.isTableRowAllowed(session,"SELECT@",this,record)) {
          if(xpr!=null) {
            record.rowno=rowno;
            xpr.row=record;
            if(xpr.isTrue(session)) rs.add(record);
          }
          else rs.add(record);
        }
      }
      // merge with rows held as changed by other sessions
      String str=Session.getConnId(session,getSchemaName());
      // Rows that another session has updated or deleted have already left loadedRows, so their
      // original images are added back here; this session's own entry is skipped because it must
      // not see the rows it has changed itself.
      for(Iterator it=changedRows.keySet().iterator();it.hasNext();) {
        String key=(String)it.next();
        if(key.equals(str)) continue;
        RowSet rs1=(RowSet)changedRows.get(key);
        for(int i=0;i<rs1.size();i++) {
          rowno++;
          record.data=rs1.getData(i);
          if(Privileges.isTableRowAllowed(session,"SELECT@",this,record)) {
            if(xpr!=null) {
              record.rowno=rowno;
              xpr.row=record;
              if(xpr.isTrue(session)) rs.add(record);
            }
            else rs.add(record);
          }
        }
      }
      if(session!=null) {
        RowSet inserted=getInsertedRows(session);
        for(int i=0;i<inserted.size();i++) {
          rowno++;
          record.data=inserted.getData(i);
          // Rows inserted by this session are not passed through the row-level SELECT@ privilege
          // check, unlike loaded rows and rows held by other sessions.
          if(xpr!=null) {
            record.rowno=rowno;
            xpr.row=record;
            if(xpr.isTrue(session)) rs.add(record);
          }
          else rs.add(record);
        }
      }
      return rs;
  }


  /**
   * Returns the filtered rows, restricted to those the session may select.
   */
  public RowSet select(Session session,ArrayList fields,String idx,Condition xpr) throws HgException {
    RowSet rs=selectFiltered(session,idx,xpr);
    Privileges.filterTableRows(session,"SELECT@",this,rs);
    return rs;
  }


//######################################## OPERATE ON RAW TABLE TO GENERATE NEW RECORDS ##########################################

  /**
   * Adds the given row to the table after filling in sequences, validating it and firing triggers.
   * @param row map of values for this single insert command
   */
  public synchronized int insert(Session session,HashMap row) throws HgException {
    Privileges.checkTable(session,"INSERT",this);
    checkWritable(session);
    loadIfNeeded(session);

    Row rx=new Row(columns);
    rx.setData(row);
    Privileges.checkTableRow(session,"INSERT@",this,rx);
    fillSequences(session,rx);
    validateInsert(session,rx);
    for(int i=0;i<triggers.size();i++) {
      Trigger trg=(Trigger)triggers.get(i);
      try {
        DbConn dbc=new DbConn(session);
        trg.beforeInsert(dbc,rx);
      }
      catch (Exception ex) {
        throw new HgException(ResourceUtil.getString("dataset.3", new String[]{trg.name, "BEFORE_INSERT"}),ex);
      }
    }

    if(storageMode==MODE_DIRECT) {
      RowSet insrx=new RowSet(columns);  // temporary RowSet for direct storage
      insrx.add(rx);
      storeRows(session,insrx);
    }
    else getInsertedRows(session).add(rx);

    for(int i=0;i<triggers.size();i++) {
      Trigger trg=(Trigger)triggers.get(i);
      try {
        DbConn dbc=new DbConn(session);
        trg.afterInsert(dbc,rx);
      }
      catch(Exception ex) {
        throw new HgException(ResourceUtil.getString("dataset.3", new String[]{trg.name, "AFTER_INSERT"}),ex);
      }
    }
    // A null session is treated as auto-commit. A failed flush rolls back before the error is
    // passed on, so no commit is left half done.
    if(session==null || session.isAutoCommit()) {
      try { flush(session); }
      catch (HgException ex) {
        rollback(session);
        throw ex;
      }
    }
    if(views.size()>0) putCache(session,null);
    return 1;
  }


  /**
   * Inserts each of the rows in the given set. VALIDATES ALL RECORDS BEFORE INSERTING ANY!
   */
  public synchronized void insertAll(Session session,RowSet rs) throws HgException {
    Privileges.checkTable(session,"INSERT",this);
    Privileges.checkTableRows(session,"INSERT@",this, rs);
    checkWritable(session);
    loadIfNeeded(session);
    // When the table has no checks, rows are stored without sequences, triggers or validation. The
    // row-level INSERT@ check has already covered the whole set before this point.
    if(hasRules()) { // iterate through each record, setting sequences and validating
      for(int i=0;i<rs.size();i++) {
        Row rx=rs.get(i);
        fillSequences(session,rx);
    // fire BEFORE_INSERT triggers when inserting a vector of records
        for(int i1=0;i1<triggers.size();i1++) {
          Trigger trg=(Trigger)triggers.get(i1);
          try {
            DbConn dbc=new DbConn(session);
            trg.beforeInsert(dbc,rx);
          }
          catch(Exception ex) {
            throw new HgException(ResourceUtil.getString("dataset.3", new String[]{trg.name, "BEFORE_INSERT"}),ex);
          }
        }
        // In this method triggers run before validation, while insert validates first, so a
        // BEFORE_INSERT trigger here can change values that are then checked.
        validateInsert(session,rx);
      }
      // Storage happens only after every row has passed validation, so one bad row stops the whole
      // batch before any row is stored.
      if(storageMode==MODE_DIRECT) storeRows(session,rs);
      else getInsertedRows(session).addAll(rs);
      for(int i=0;i<rs.size();i++) {
        Row rx=rs.get(i);
            for(int i1=0;i1<triggers.size();i1++) {
              Trigger trg=(Trigger)triggers.get(i1);
              try {
                DbConn dbc=new DbConn(session);
                trg.afterInsert(dbc,rx);
              }
              catch(Exception ex) {
                throw new HgException(ResourceUtil.getString("dataset.3", new String[]{trg.name, "AFTER_INSERT"}),ex);
              }
            }
      }
    }
    else { // if Table has no rules don't bother iterating..
      if(storageMode==MODE_DIRECT) storeRows(session,rs);
      else getInsertedRows(session).addAll(rs);
    }
    if(session==null || session.isAutoCommit()) {
      try { flush(session); }
      catch (HgException ex) {
        rollback(session);
        throw ex;
      }
    }
    if(views.size()>0) putCache(session,null);
  }

  /**
   * Changes all rows matching the filter 'xpr'.
   */
  public synchronized int update(Session session,HashMap set,Condition xpr) throws HgException {
    return updateRows(session,set,xpr,false);
  }

  /**
   * Changes all rows matching the filter 'xpr' and returns the number of rows updated.
   *
   * @param skipUniqueChecks if true, the unique key checks on changed keys are skipped
   */
  public synchronized int updateRows(Session session,HashMap set,Condition xpr,boolean skipUniqueChecks) throws HgException {
    Privileges.checkTable(session, "UPDATE", this);
    checkWritable(session);
    loadIfNeeded(session);
    checkNoOtherRows(session,xpr);

    int updated=0;
    if(storageMode==MODE_DIRECT) {
      RowSet rx=selectFiltered(session,"",xpr);
      Row curr=new Row(columns);
      for(int i=0;i<rx.size();i++) {
        Row newr=rx.get(i);
        if(Privileges.isTableRowAllowed(session,"UPDATE@",this,newr) ) {
          // In direct mode curr holds the new image and newr the stored row. The update is applied
          // after triggers and validation, so a failed check leaves storage unchanged.
          curr.data=newr.data.clone();
          FieldCopier.copyValues(session,curr,set);
          fireUpdateTriggers(session,newr,curr);
          validateUpdate(session,newr,curr,skipUniqueChecks);
          applyUpdate(session,newr,curr);
          updated++;
        }
      }
    }
    else {
      int rowno=0;
      Row newr=new Row(columns);
      RowSet caches=new RowSet(columns);  // new images of updated rows, added to the inserted rows
      RowSet updlist=getUpdatedRows(session);   // original images of updated loaded rows

      for(int i=0;i<loadedRows.size();i++) {
        rowno++;
        Row curr=loadedRows.get(i);
        if(xpr!=null) {
          curr.rowno=rowno;
          xpr.row=curr;
          if(xpr.isTrue(session) && Privileges.isTableRowAllowed(session,"UPDATE@",this,curr)) {
            // The original image goes into the changed-rows cache before the row leaves
            // loadedRows, so rollback and reload can put it back and other sessions still see it
            // through buildRowSet.
            updlist.add(curr);
            newr.data=curr.data.clone();
            FieldCopier.copyValues(session,newr,set);
            fireUpdateTriggers(session,curr,newr);
            validateUpdate(session,curr,newr,skipUniqueChecks);
            // newr is a single Row object reused for every match, and only its data array is
            // replaced each time, so caches depends on RowSet.add keeping the values rather than
            // the reference.
            caches.add(newr);
            // Removing at i and stepping i back keeps the index on the next row, which has just
            // shifted down one place; without the decrement every row after a match would be
            // skipped.
            loadedRows.remove(i--);
            updated++;
          }
        }
        else if(Privileges.isTableRowAllowed(session,"UPDATE@",this,curr)) {
          updlist.add(curr);
          newr.data=curr.data.clone();
          FieldCopier.copyValues(session,newr,set);
          fireUpdateTriggers(session,curr,newr);
          validateUpdate(session,curr,newr,skipUniqueChecks);
          caches.add(newr);
          loadedRows.remove(i--);
          updated++;
        }
      }
      RowSet inserted=getInsertedRows(session);
      for(int i=0;i<inserted.size();i++) {
        rowno++;
        Row curr=inserted.get(i);
        if(xpr!=null) {
          curr.rowno=rowno;
          xpr.row=curr;
          if(xpr.isTrue(session)) {
            newr.data=curr.data.clone();
            FieldCopier.copyValues(session,newr,set);
            fireUpdateTriggers(session,curr,newr);
            validateUpdate(session,curr,newr,skipUniqueChecks);
            caches.add(newr);
            inserted.remove(i--);
            updated++;
          }
        }
        else {
          newr.data=curr.data.clone();
          FieldCopier.copyValues(session,newr,set);
          fireUpdateTriggers(session,curr,newr);
          validateUpdate(session,curr,newr,skipUniqueChecks);
          caches.add(newr);
          inserted.remove(i--);
          updated++;
        }
      }
      // The new images are added to the inserted rows only after the loop over inserted rows has
      // finished, so an updated row is never visited a second time within the same call.
      inserted.addAll(caches);
    }
    if(session==null || session.isAutoCommit()) {
      try { flush(session); }
      catch (HgException ex) {
        rollback(session);
        throw ex;
      }
    }
    if(updated>0 && views.size()>0) putCache(session,null);
    return updated;
  }


  /**
   * Deletes all rows matching the filter 'xpr' and returns the number of rows deleted.
   */
  public synchronized int delete(Session session,Condition xpr) throws HgException {
    Privileges.checkTable(session,"DELETE",this);
    checkWritable(session);
    loadIfNeeded(session);
    checkNoOtherRows(session,xpr);

    int deleted=0;
    if(storageMode==MODE_DIRECT) {
      // Matching rows are read to count them and to check the row-level DELETE right; when some
      // are refused, only the allowed rows are removed.
      RowSet rx=selectFiltered(session,"",xpr);
      RowSet dellist=new RowSet(columns);
      for(int i=0;i<rx.size();i++) {
        Row rec=rx.get(i);
        if(Privileges.isTableRowAllowed(session,"DELETE@",this,rec)) {
          fireDeleteTriggers(session,rec);
          cascadeDelete(session,rec);
          dellist.add(rec);
          deleted++;
        }
      }
      if(deleted==rx.size()) deleteMatching(session,xpr);
      else removeRows(session,dellist);
    }
    else {
      int rowno=0;
      RowSet dellist=getUpdatedRows(session);
      for(int i=0;i<loadedRows.size();i++) {
        rowno++;
        Row curr=loadedRows.get(i);
        if(xpr!=null) {
          curr.rowno=rowno;
          xpr.row=curr;
          if(xpr.isTrue(session) && Privileges.isTableRowAllowed(session,"DELETE@",this,curr)) {
            fireDeleteTriggers(session,curr);
            cascadeDelete(session,curr);
            dellist.add(curr);
            loadedRows.remove(i--);
            deleted++;
          }
        }
        else if(Privileges.isTableRowAllowed(session,"DELETE@",this,curr)) {
          fireDeleteTriggers(session,curr);
          cascadeDelete(session,curr);
          dellist.add(curr);
          loadedRows.remove(i--);
          deleted++;
        }
      }
      RowSet inserted=getInsertedRows(session);
      for(int i=0;i<inserted.size();i++) {
        rowno++;
        Row curr=inserted.get(i);
        if(xpr!=null) {
          curr.rowno=rowno;
          xpr.row=curr;
          if(xpr.isTrue(session)) {
            fireDeleteTriggers(session,curr);
            cascadeDelete(session,curr);
            inserted.remove(i--);
            deleted++;
          }
        }
        else {
          fireDeleteTriggers(session,curr);
          cascadeDelete(session,curr);
          inserted.remove(i--);
          deleted++;
        }
      }
    }
    if(session==null || session.isAutoCommit()) {
      try {flush(session); }
      catch(HgException ex) {
        rollback(session);
        throw ex;
      }
    }
    if(views.size()>0) putCache(session,null);
    return deleted;
  }


//######################################## AUTO/MANUAL FIELD CHECKS ##########################################


  /**
   * Returns 'true' if any of the tasks defined for this table will run when validating an insert operation.
   */
  private boolean hasRules() {
    if (triggers.size() > 0 ||
        primaryKey != null ||
        foreignKeys.size() > 0 ||
        uniqueKeys.size() > 0 ||
        rules.size()>0 ) return true;
    else for(int i=0;i<columns.size();i++) {
      Field col=(Field)columns.get(i);
      if(col.notnull || (col.seq!=null && col.seq.length()>0)) return true;
    }
    return false;
  }

  /**
   * Validates a new row: not-null columns first, then the table's checks and constraints.
   */
  protected void validateInsert(Session session,Row row) throws HgException {
    for(int i=0;i<columns.size();i++) {
      Field col=(Field)columns.get(i);
      // A value counts as missing when its string form is empty.
      if(col.notnull && row.getString(col.name).length()==0)
        throw new HgException(ResourceUtil.getString("dataset.4", new String[]{col.name}));
    }
    if(primaryKey!=null) {
      primaryKey.checkUnique(session,row);
    }
    for(int i=0;i<uniqueKeys.size();i++) {
      UniqueCheck uc=(UniqueCheck)uniqueKeys.get(i);
      uc.checkUnique(session,row);
    }
    for(int i=0;i<foreignKeys.size();i++) {
      ForeignKeyConstraint fk=(ForeignKeyConstraint)foreignKeys.get(i);
      fk.checkParentExists(session,row);
    }
    for(int i=0;i<rules.size();i++) {
      ConditionCheck rule=(ConditionCheck)rules.get(i);
      rule.check(session,row);
    }
  }

  /**
   * Validates an updated row and applies the cascade rules whose keys changed.
   *
   * @param orig original image of the row
   * @param curr edited image of the row
   */
  private void validateUpdate(Session session,Row orig,Row curr,boolean skipUniqueChecks) throws HgException {
    for(int i=0;i<columns.size();i++) {
      Field col=(Field)columns.get(i);
      if(col.notnull && curr.getString(col.name).length()==0)
        throw new HgException(ResourceUtil.getString("dataset.4", new String[]{col.name}));
    }

    if(primaryKey!=null && primaryKey.isKeyChanged(orig,curr)) {
      primaryKey.checkUnique(session,curr);
    }

    for(int i=0;i<foreignKeys.size();i++) {
      ForeignKeyConstraint fk=(ForeignKeyConstraint)foreignKeys.get(i);
      if(fk.childKeyChanged(orig,curr))
        fk.checkParentExists(session,curr);
    }

    for(int i=0;i<rules.size();i++) {
      ConditionCheck rule=(ConditionCheck)rules.get(i);
      rule.check(session,curr);
    }

    // Setting skipUniqueChecks skips only the unique key checks on changed keys; not-null, primary key,
    // foreign keys, rules and cascades still run.
    if(!skipUniqueChecks) for(int i=0;i<uniqueKeys.size();i++) {
      UniqueCheck uc=(UniqueCheck)uniqueKeys.get(i);  // pass in ORIGINAL and modified record objects
      if(uc.isKeyChanged(orig,curr)) uc.checkUnique(session,curr);
    }

    // Cascade rules run last, after the edited row has passed every check.
    for(int i=0;i<cascadeRules.size();i++) {
      ForeignKeyConstraint ci=(ForeignKeyConstraint)cascadeRules.get(i);
      if(ci.parentKeyChanged(orig,curr))
        ci.onUpdate(session,orig, curr);
    }
  }

  private void cascadeDelete(Session session,Row rec) throws HgException {
    for(int i=0;i<cascadeRules.size();i++) {
      ForeignKeyConstraint ci=(ForeignKeyConstraint)cascadeRules.get(i);
      ci.onDelete(session,rec);
    }
  }

  protected void fireDeleteTriggers(Session session,Row rec) throws HgException {
    for(int i=0;i<triggers.size();i++) {
      Trigger trg=(Trigger)triggers.get(i);
      try {
        DbConn dbc=new DbConn(session);
        trg.beforeDelete(dbc,rec);
      }
      catch(Exception ex) {
        // These messages do not pass the cause on, unlike the insert trigger errors.
        throw new HgException(ResourceUtil.getString("dataset.3", new String[]{trg.name, "BEFORE_DELETE"}));
      }
      try {
        DbConn dbc=new DbConn(session);
        trg.afterDelete(dbc,rec);
      }
      catch(Exception ex) {
        throw new HgException(ResourceUtil.getString("dataset.3", new String[]{trg.name, "AFTER_DELETE"}));
      }
    }
  }


  protected void fireUpdateTriggers(Session session,Row oldrec,Row newrec) throws HgException {
    for(int i=0;i<triggers.size();i++) {
      Trigger trg=(Trigger)triggers.get(i);
      try {
        DbConn dbc=new DbConn(session);
        trg.beforeUpdate(dbc,oldrec,newrec);
      }
      catch(Exception ex) {
        throw new HgException(ResourceUtil.getString("dataset.3", new String[]{trg.name, "BEFORE_UPDATE"}));
      }
      try {
        DbConn dbc=new DbConn(session);
        trg.afterUpdate(dbc,oldrec,newrec);
      }
      catch(Exception ex) {
        throw new HgException(ResourceUtil.getString("dataset.3", new String[]{trg.name, "AFTER_UPDATE"}));
      }
    }
  }

  /**
   * Returns 'true' if table has any changed or inserted records.
   */
  public boolean hasPending(Session session) throws HgException {
    if(loadedRows!=null) {
      // This creates empty cache entries for the session as a side effect.
      if(getInsertedRows(session).size()>0 || getUpdatedRows(session).size()>0)
        return true;
    }
    return false;
  }

  /**
   * Stores the session's inserted, updated or deleted records.
   * If a previous commit of this session is unfinished, it is rolled back first and then stored again.
   */
  public void commit(Session session) throws HgException {
    int state=getState(session);
    // State 1 means an earlier commit of this session began and did not finish, so that work is
    // rolled back first; since state is then 0 again, the commit goes ahead in the same call.
    if(state==1) { rollback(session); state=getState(session); } // clear any operations waiting to get commited
    if(!isVolatile() && loadedRows!=null && state==0) {
      // The state is set before any storage call, so if saving throws, the next commit or rollback
      // of this session can tell that the stored data may be partly written.
      setState(session,1);
      RowSet inserted=getInsertedRows(session);
      RowSet updated=getUpdatedRows(session);
      if(inserted.size()>0 || updated.size()>0) {
        if(storageMode==MODE_DEFAULT) {
          // Default mode rewrites the whole table: loaded rows, plus the original images held by
          // other sessions (their changes are not committed yet), plus this session's inserted
          // rows. This session's own updated and deleted originals are left out.
          RowSet rx=new RowSet(columns);
          rx.addAll(loadedRows);
          String str=Session.getConnId(session,getSchemaName());
          for(Iterator it=changedRows.keySet().iterator();it.hasNext();) {
            String key=(String)it.next();
            if(key.equals(str)) continue;
            RowSet rs1=(RowSet)changedRows.get(key);
            rx.addAll(rs1);
          }
          rx.addAll(inserted);
          saveRows(session,rx);
        }
        else {
          // Deferred mode removes originals before storing new images, so an updated row, held
          // both as an original and as an inserted new image, ends up stored once with its new
          // values.
          if(updated.size()>0) removeRows(session,updated);
          if(inserted.size()>0) storeRows(session,inserted);
          flushHook();
        }
      }
      if(views.size()>0) rowCache.clear();
    }
  }


  /**
   * Reverses the storing of any inserted records and restores any updated or deleted records.
   */
  public void rollback(Session session) throws HgException {
    if(!isVolatile() && loadedRows!=null && getState(session)!=0) {
      if(storageMode==MODE_DEFAULT) {
        RowSet rx=new RowSet(columns);
        rx.addAll(loadedRows);
        // Unlike commit, every session's originals are written back here, this session's included,
        // which restores the table to what it was before any pending change.
        for(Iterator it=changedRows.keySet().iterator();it.hasNext();) {
          String key=(String)it.next();
          RowSet rs1=(RowSet)changedRows.get(key);
          rx.addAll(rs1);
        }
        saveRows(session,rx);
      }
      else {
        if(!isDirectOnly()) {
          RowSet inserted=getInsertedRows(session);
          RowSet updated=getUpdatedRows(session);
          // A failure while restoring originals is passed on with the state still set, so the next
          // commit, rollback or close of this session restores them again.
          if(updated.size()>0) storeRows(session,updated);
          if(inserted.size()>0) removeRows(session,inserted);
          flushHook();
        }
      }
      setState(session,0); // reset flag
    }
  }

  /**
   * When true, rollback leaves stored rows as they are (in subclasses only).
   */
  protected boolean isDirectOnly() { return false; }

  /** Returns the Schema name (or empty string) of this Table.
   */
  protected String getSchemaName() { return database!=null?database.name:""; }


  /**
   * Commits the session's changes and merges its inserted rows into the loaded rows.
   */
  public void flush(Session session) throws HgException {
    if(!isVolatile() && loadedRows!=null) {
      try {
        commit(session);
      }
      catch(HgException ex) {
        rollback(session);
        throw ex;
      }
      // Commit has stored the inserted rows, and that includes the new images of updated rows, so
      // they join loadedRows; the session caches are then dropped so the next commit does not
      // store them twice.
      loadedRows.addAll(getInsertedRows(session));
      putInserted(session,null);
      putUpdated(session,null);  // remove all trace of what was 'committed'
      clearAllCaches();
      setState(session,0);
    }
  }


  /**
   * Discards the session's changes, restoring updated and deleted rows to the loaded rows.
   */
  public void reload(Session session) throws HgException {
    if(!isVolatile() && loadedRows!=null) {
      rollback(session);
      RowSet updated=getUpdatedRows(session);
      // Updated and deleted originals go back into loadedRows, and the new images are dropped with
      // the inserted cache; the rows visible are then as they were before the session changed
      // anything.
      loadedRows.addAll(updated);  // restore deleted/updated rows
      putInserted(session,null);
      putUpdated(session,null);
      putCache(session,null);
    }
  } // reload


//######################################## PRIVATE TABLE FUNCTIONS ##########################################

  /**
   * Returns true if a session other than the given one holds inserted rows or original images.
   */
  private boolean othersPending(Session session) {
    String ownn=Session.getConnId(session,getSchemaName());
    HashMap[] caches={insertedRows,changedRows};
    for(int c=0;c<caches.length;c++) {
      Iterator it=caches[c].keySet().iterator();
      while(it.hasNext()) {
        String key=(String)it.next();
        if(!key.equals(ownn) && ((RowSet)caches[c].get(key)).size()>0) return true;
      }
    }
    return false;
  }

  /**
   * Throws if the condition may touch rows held as changed by another session.
   */
  private void checkNoOtherRows(Session session,Condition xpr) throws HgException {
    if(session==null) return;
    String ownn=Session.getConnId(session,getSchemaName());
    // Numbering continues after the last loaded row, matching the order used in buildRowSet, so a
    // condition that tests rowno sees the same number for a given row.
    int rowno=loadedRows.size();
    Iterator it=changedRows.keySet().iterator();
    while(it.hasNext()) {
      String key=(String)it.next();
      if(key.equals(ownn)) continue;
      RowSet updated=(RowSet)changedRows.get(key);
      if(updated!=null) {
        for(int i=0;i<updated.size();i++) {
          rowno++;
          Row record=updated.get(i);
          // With no condition every row would be touched, so any row held as changed by another
          // session is a conflict straight away.
          if(xpr==null) throw new HgException(ResourceUtil.getString("dataset.5", new String[]{key}));
          record.rowno=rowno;
          xpr.row=record;
          if(xpr.isTrue(session)) throw new HgException(ResourceUtil.getString("dataset.5", new String[]{key}));
        }
      }
    }
  }

  /**
   * Adds the given list of Field objects to this Table.
   */
  public void addColumns(ArrayList fields) throws HgException {
    columns.addAll(fields);
    invalidate();
  }

  /**
   * Removes the Field objects with the given names from this Table.
   */
  public void dropColumns(ArrayList fields) throws HgException {
    for(int i1=0;i1<fields.size();i1++) {
      Field newCol=(Field)fields.get(i1);
      for(int i2=0;i2<columns.size();i2++) {
        Field existCol=(Field)columns.get(i2);
        if(newCol.name.equals(existCol.name)) {
          columns.remove(i2); // remove Field object
          break;
        }
      }
    } // for each field...
    invalidate();
  }

  /**
   * Replaces columns by the given Fields, whose names are given as "oldname,newname".
   */
  public void renameColumns(ArrayList fields) throws HgException {
    for(int i=0;i<fields.size();i++) {
      Field newc=(Field)fields.get(i);
      // Each name must hold a comma; a name without one makes index 1 throw. The given Field
      // object takes the old column's place, with its name reset to the new name.
      String oldname=newc.name.split(",")[0];
      String newname=newc.name.split(",")[1];
      for(int i1=0;i1<columns.size();i1++) {
        String existn=((Field)columns.get(i1)).name;
        if(oldname.equals(existn)) {
          newc.name=newname;
          columns.set(i1,newc);
          break;
        }
      }
    } // for each new column name...
    invalidate();
  }

  /**
   * Removes a named trigger.
   */
  public void removeTrigger(String name) {
    for(int i=0;i<triggers.size();i++) {
      Trigger trg=(Trigger)triggers.get(i);
      if(trg.name.equals(name)) {
        triggers.remove(i);
        break;
      }
    }
  }

  /**
   * Initialisation hook (in subclasses only).
   */
  public void init() throws HgException {}


  /**
   * Forces a reload of a table's rows the next time they are needed. If
   * the Table is 'volatile', the rows held in loadedRows are unaffected.
   */
  public void invalidate() {
    // Volatile tables keep their rows, since rereading them would lose data held only in memory.
    if(!isVolatile()) {
      loadedRows=null;  // removes all cached rows so that select query refreshes everything
      if(views.size()>0) rowCache.clear();
    }
  }

  /**
   * A table with no schema gives a name with a leading dot, for example ".orders".
   */
  public String getQualifiedName() { return new StringBuffer(getSchemaName()).append(".").append(name).toString(); }

  /**
   * Removes any established link to the named AccessTable from this table.
   */
  public void removeView(String name) {
    for(int i=0;i<views.size();i++) {
      AccessTable cd=(AccessTable)views.get(i);
      if(cd.objectName.equals(name)) {
        views.remove(i);
        break;
      }
    }
  }

  /**
   * Returns the rows matching the condition, using all columns.
   */
  public RowSet query(Session session,String name,Condition xpr) throws HgException {
    return selectRows(session,null,name,xpr);
  }


  /**
   * Clears the row cache and the row caches held by the views.
   */
  protected void clearAllCaches() {
    rowCache.clear();
    for(int i=0;i<views.size();i++) ((AccessTable)views.get(i)).loaders.clear();
  }

}
