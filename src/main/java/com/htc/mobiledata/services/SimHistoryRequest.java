/*
 * Loads SIM history rows from the "simStatus" provider table and writes the current states back as
 * a versioned history. queryRecords reads the rows not yet marked as replaced, decrypts them, and
 * stores them in records, setting limit to the highest sequence number or to Long.MAX_VALUE when
 * the load failed. syncRecords converts new states to rows, walks them against records in slot
 * order, and keeps matching unchanged rows. It inserts new or changed rows, marks unmatched stored
 * rows as replaced, and deletes old replaced rows. Both methods share limit and records, so
 * queryRecords should run before syncRecords. If limit is still null, no stored rows are compared
 * and every new row is inserted.
 */
package com.htc.mobiledata.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.apputil.ProviderSession;
import com.htc.apputil.DateFormatter;
import com.htc.apputil.KeyManager;
import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Keeps the rows as last read or written in records, and the sequence state in limit, between
 * calls; the task type it creates is HistoryQueryTask.
 */
public class SimHistoryRequest extends ServiceRequest._ServiceComponent {
  private static final String TAG = "MdScSimHis";
  /**
   * Returned by getRequestTypes as the request types this component depends on.
   */
  private static final Class[] dependencies = { RqojSimHistoryAccess2.class };
  
  // slot values, in the order rows are kept
  private static final Long[] thresholds = { null, 0L, 1L, 2L };
  
  /**
   * Update filter built on first use in syncRecords and then reused; it matches one unmarked row
   * by seqNo.
   */
  private String seqFilter = null;
  /**
   * Selects rows whose type is null or below 2000; syncRecords marks replaced rows by raising
   * their type to 2000 or more, so those rows are not loaded.
   */
  private String staleFilter = null;
  
  /**
   * Null before any load; Long.MAX_VALUE means the stored state is unknown and blocks all writes
   * in syncRecords; otherwise it is the highest stored seqNo, and new rows are numbered from limit
   * + 1.
   */
  Long limit = null;
  /**
   * Rows in slot order as last loaded or written; syncRecords compares new rows against them by
   * position.
   */
  LinkedList records = null;

  @Override public String getLogTag() { return TAG; }
  @Override protected Class[] getRequestTypes() { return dependencies; }
  @Override public WorkRequest createTask() { return new HistoryQueryTask(this); }


  /**
   * Loads the stored rows; returns the first failure, if any.
   */
  Throwable queryRecords(final ProviderSession ss, StringBuilder b) {
    SystemClock.elapsedRealtime();
    // Null means unknown, TRUE means no rows, FALSE means rows were found; the final block uses
    // this to set limit and records.
    Boolean empty = null; // we know whether we have data, unless we fail
    Throwable ex = null;
    LinkedList list = null;
    StringBuilder full = null;
    if (ss != null) {
      if (staleFilter == null) {
        staleFilter =
            new StringBuilder().append('(').append("type").append(" IS NULL)")
            .append(" OR (").append("type")
            .append(" < ").append(2000L)
            .append(')').toString();
      }

      // Columns in local table
      int i_id = -1;
      int i_seqNo = -1;
      int i_subId = -1;
      int i_slot = -1;
      int i_type = -1;
      int i_exist = -1;
      int i_state = -1;
      int i_key = -1;
      int i_iccid = -1;
      int i_min = -1;
      int i_imsi = -1;
      int i_mcc = -1;
      int i_gid1 = -1;
      int i_gid2 = -1;

      int i_date = -1;
      int i_time = -1;
      Cursor c = null;

      Throwable qex = ex;
      try {
        c = ss.query2("simStatus", null, staleFilter, null, null);
        // A do-while(false) block, so that break can skip the column lookup.
        do {
          if (c == null) {
            empty = Boolean.TRUE; // a definitive answer! unless we ... fail
            break;
          }
          int n = c.getCount();
          // A negative count or a failed moveToFirst leaves empty null, so the load counts as
          // failed; the log then gets " first" plus the count plus " fail".
          if (n <= 0 || !c.moveToFirst()) {
            if (n == 0) {
              empty = Boolean.TRUE;
            } else {
              b.append(" first");
              b.append(n);
              b.append(" fail");
            }
            break;
          } else {
            // getColumnIndex gives -1 for a missing column; the indexes are checked together
            // before any row is read.
            i_id = c.getColumnIndex("_id");
            i_seqNo = c.getColumnIndex("seqNo");
            i_subId = c.getColumnIndex("subid");
            i_slot = c.getColumnIndex("slot");
            i_type = c.getColumnIndex("type");

            i_exist = c.getColumnIndex("exist");
            i_state = c.getColumnIndex("state");
            i_key = c.getColumnIndex("key");

            i_iccid = c.getColumnIndex("lastIccid");
            i_min = c.getColumnIndex("lastMin");
            i_imsi = c.getColumnIndex("lastImsi");
            i_mcc = c.getColumnIndex("lastMccMnc");
            i_gid1 = c.getColumnIndex("lastGid1");
            i_gid2 = c.getColumnIndex("lastGid2");

            i_date = c.getColumnIndex("date");
            i_time = c.getColumnIndex("time");
            empty = Boolean.FALSE;
          }
        } while (false);
      } catch (Throwable x) {
        b.append(" query fail");
        qex = x;
      }

      // If the query threw before any cursor existed, c stays null and the error is returned
      // through the else branch below.
      if (c != null) {
        ex = qex;
        list = new LinkedList();
        // Only these core columns are required; a missing exist, mcc, gid, date or time column
        // just reads as null.
        final boolean read = ex == null && i_id >= 0 && i_seqNo >= 0
            && i_subId >= 0 && i_slot >= 0 && i_type >= 0
            && i_state >= 0 && i_key >= 0
            && i_iccid >= 0 && i_min >= 0 && i_imsi >= 0;
        qex = null;
        if (read) {
          boolean remaining = true;
          // do-while because the cursor already sits on the first row after moveToFirst.
          do {
            SimHistoryRow row = new SimHistoryRow();
            row.rowId = readLong(c, i_id);
            row.seqNo = readLong(c, i_seqNo);
            row.subId = readLong(c, i_subId);
            row.slot = readLong(c, i_slot);
            row.type = readLong(c, i_type);
            row.key = readString(c, i_key);

            row.encryptedIccid = readBlob(c, i_iccid);  // encrypted iccid
            row.encryptedMin = readBlob(c, i_min); // encrypted mdn
            row.encryptedImsi = readBlob(c, i_imsi); // encrypted imsi
            row.lastMccMnc = readString(c, i_mcc);
            row.lastGid1 = readString(c, i_gid1);
            row.lastGid2 = readString(c, i_gid2);
            row.exist = readLong(c, i_exist);
            row.state = readLong(c, i_state);

            row.dateText = readString(c, i_date);
            row.time = readLong(c, i_time);

            list.add(row);
            // Reset first, so an exception from moveToNext ends the loop; only the first such
            // error is kept.
            remaining = false;
            try {
              remaining = c.moveToNext();
            } catch (Throwable x) {
              if (qex == null) {
                qex = x;
              }
            }
          } while (remaining);
          if (ex == null) {
            ex = qex;
          }
        }
        qex = null;
        // Errors on close are ignored; the rows are already copied.
        try {
          c.close();
        } catch (Throwable x) {
        }
        if (read) {
          long seq = 0;
          full = new StringBuilder();
          if (list.size() > 0) {
            MdServiceComponent source = getService();
            KeyManager sk = null;
            DateFormatter tmpDf = new DateFormatter(null);
            for (SimHistoryRow u : (LinkedList<SimHistoryRow>) list) {
              if (u != null) {
                if (sk == null && source != null) { // don't get a key unless we have data to decrypt
                  sk = source.trackTime(true);
                }
                // Each row is decrypted even after an earlier failure; only the first error goes
                // into ex.
                qex = u.decryptFields(sk, tmpDf);
                if (ex == null) {
                  ex = qex;
                }
                // Tracks the highest seqNo; rows with 3, null and 7 give 7.
                seq = (u.seqNo == null ? seq : Math.max(seq, u.seqNo.longValue()));
                full.append(' ');
                full.append(u);
              }
            }
          }
          // Any read or decrypt error sets limit to MAX_VALUE, which stops syncRecords from
          // writing.
          limit = (ex == null ? seq : Long.MAX_VALUE);
          b.append(' ');
          b.append(list.size());
          b.append("*records");
          if (full.length() > 0) {
            b.append(':');
            b.append(full.toString());
          }
        } else {
          // a column was not found
          StringBuilder bad = null;
          // Logs all sixteen indexes, with -1 showing each column that was not found.
          int[] ni = { i_id, i_seqNo, i_subId , i_slot, i_type
              , i_exist, i_state, i_key
              , i_iccid, i_min, i_imsi
              , i_mcc, i_gid1, i_gid2
              , i_date, i_time };
          for (int n : ni) {
            if (bad == null) {
              bad = new StringBuilder();
              bad.append(" incorrect column index ");
            } else {
              bad.append('/');
            }
            bad.append(n);
          }
          if (bad != null) {
            b.append(bad.toString());
          }
          limit = Long.MAX_VALUE;
        }
        // store list of DB records (encrypted values)
        this.records = list;
      } else {
        ex = qex;
      }
    } else if (b != null) {
      b.append(" (no ss)");
      // we don't know whether there's data, but again we didn't fail
    }

    // An empty table also reaches the column branch above, because no index is looked up when the
    // count is 0; that sets limit to MAX_VALUE, which this block then resets to 0.
    if (empty == null) {
      // couldn't read data, prevent any DB changes then
      limit = Long.MAX_VALUE; // not till we have better success
      this.records = new LinkedList();
    } else if (empty.booleanValue()) {
      // load was successful, and returned empty list, as it were
      limit = 0L;
      this.records = new LinkedList();
    }

    return ex;
  } // queryRecords


  /**
   * Returns null for a missing column, SQL NULL, or any read error.
   */
  private Long readLong(Cursor c, int i)  {
    Long x = null;
    if (c != null && i >= 0) {
      try {
         if (!c.isNull(i)) {
          x = Long.valueOf(c.getLong(i));
        }
      } catch (Throwable ex) {}
    }
    return x;
  }

  /**
   * Returns null for a missing column or a read error; there is no isNull check, so the value is
   * whatever getString gives.
   */
  private String readString(Cursor c, int i)  {
    String s = null;
    if (c != null && i >= 0) {
      try {
        s = c.getString(i);
      } catch (Throwable ex) {}
    }
    return s;
  }

  /**
   * Same null rules as readLong, for binary columns.
   */
  private byte[] readBlob(Cursor c, int i)  {
    byte[] b = null;
    if (c != null && i >= 0) {
      try {
         if (!c.isNull(i)) {
          b = c.getBlob(i);
        }
      } catch (Throwable ex) {}
    }
    return b;
  }

  // convert the stored rows back to states
  LinkedList collectHistory(LinkedList records, boolean includeBlank, StringBuilder log) {
    // Returns null, not an empty list, when there are no records; a null row gives a null entry,
    // so positions match records.
    LinkedList history = null; // list is implicitly empty or does not exist
    if (records != null && records.size() > 0) {
      for (SimHistoryRow u : (LinkedList<SimHistoryRow>) records) {
        ConnectionInfo state = (u != null ? u.toState() : null);
        if (history == null) {
          history = new LinkedList();
        }
        history.add(state);
      }
    }
    return history;
  }


  // position of the slot value in thresholds, or thresholds.length if not found
  private static int indexOfThreshold(Long val) {
    // Linear search using sameValue, so a null slot finds the null entry: null gives 0, 0 gives 1,
    // 2 gives 3, and 5 gives 4.
    int n = 0;
    while (n < thresholds.length && !sameValue(val, thresholds[n])) {
      ++n;
    }
    return n;
  }


  /* convert states to rows, ordered by slot; for each slot the first unmarked row,
   * then the first marked row
   */
  private LinkedList toRecords(LinkedList states) {
    // Keeps at most one unmarked and one marked row per slot, in the order of thresholds, so at
    // most eight rows; rows whose slot is not in thresholds are dropped.
    LinkedList records = null;
    if (states != null && states.size() > 0) {
      LinkedList tmp = new LinkedList();
      for (ConnectionInfo u : (LinkedList<ConnectionInfo>) states) {
        SimHistoryRow v = SimHistoryRow.fromState(u);
        if (v != null) {
          tmp.add(v);
        }
      }
      if (tmp.size() > 0) {
        records = new LinkedList();
        for (Long key : thresholds) { // first the unmarked row of this slot, if available
          // Setting same to false ends the scan at the first match, so later duplicates for a slot
          // are dropped.
          boolean same = true;
          for (int i = 0; same && i < tmp.size(); ++i) {
            SimHistoryRow v = (SimHistoryRow) tmp.get(i);
            if (v != null && sameValue(v.slot, key) && !v.isMarked()) {
              records.add(v);
              same = false;
            }
          }
          same = true;
          for (int i = 0; same && i < tmp.size(); ++i) {
            SimHistoryRow v = (SimHistoryRow) tmp.get(i);
            if (v != null && sameValue(v.slot, key) && v.isMarked()) {
              records.add(v);
              same = false;
            }
          }
        }
      } else {
        // tmp is empty here, so the result is an empty list rather than null.
        records = tmp;
      }
    }
    return records;
  }


  /* match the new rows against the stored ones: unchanged rows are kept, new or changed rows
   * are inserted, stored rows without a match are marked as replaced, and old replaced rows
   * are deleted; returns whether the result should be logged
   */
  final boolean syncRecords(LinkedList states, ProviderSession ss, boolean echo, StringBuilder log) {
    // Logging starts as echo combined with the logging flags; an unchanged match can narrow it to
    // isVerbose, and any insert forces it on.
    boolean notify = echo;
    if (notify) {
      notify = isLoggingEnabled() || isVerbose();
    }
    Throwable ex = null;
    final long clock0 = SystemClock.elapsedRealtime();
    LinkedList records = toRecords(states);
    if (records != null && records.size() > 0) {
      MdServiceComponent source = getService();
      final ArrayList history = new ArrayList();
      DateFormatter df = new DateFormatter(null);
      Uri uri = (ss == null ? null : ss.buildUri("simStatus"));
      // rc is the next sequence number to hand out; with limit 7 it is 8, and with limit null or
      // MAX_VALUE it is 1. claimSeqNo takes the counter and returns it, and after a successful
      // insert limit becomes rc - 1.
      long rc = 1L + (limit != null && limit.longValue() < Long.MAX_VALUE ? limit.longValue() : 0L);
      LinkedList add = new LinkedList();
      int nc = records.size();
      // With limit null no stored rows are compared, so all new rows fall through to the append
      // loop.
      int nh = (limit == null ? 0 : this.records.size());
      StringBuilder old = new StringBuilder();
      StringBuilder neo = new StringBuilder();
      int j = 0;
      KeyManager sk = null; // only if and when needed
      // Merge walk: both lists are ordered by slot index, then unmarked before marked, and j only
      // moves forward through the new rows.
      for (int i = 0; i < nh; ++i) {
        SimHistoryRow a = (SimHistoryRow) this.records.get(i);
        if (a != null) {
          final int key = indexOfThreshold(a.slot);
          boolean mark = a.isMarked();
          // FALSE: b sorts before a and is added; null: b matches a; TRUE: b sorts after a
          Boolean stop = Boolean.FALSE;
          SimHistoryRow b = null;
          // New rows that sort before a are inserted; the loop ends on a match (null), on a row
          // that sorts after a (TRUE), or when the new rows run out.
          while (stop != null && !stop.booleanValue() && j < nc) {
            b = (SimHistoryRow) records.get(j);
            if (b != null) {
              int k = indexOfThreshold(b.slot);
              if (k > key) {
                stop = Boolean.TRUE;
              } else if (k == key) {
                boolean bmark = b.isMarked();
                // For the same slot, a marked stored row and an unmarked new row leave stop FALSE,
                // so the new row is inserted before it, since unmarked sorts first.
                if (mark == bmark) {
                  stop = null;
                } else if (bmark) {
                  stop = Boolean.TRUE;
                }
              }
              if (stop != null && !stop.booleanValue()) {
                rc = b.claimSeqNo(rc);
                if (sk == null && source != null) {
                  sk = source.trackTime(true);
                }
                add.add(b.toContentValues(sk, df));
                if (b.error != null) {
                  limit = Long.MAX_VALUE;
                }
                neo.append(" \"");
                neo.append(b);
                neo.append('"');
                ++j;
              } else if (stop == null) {
                // The matched row is used up, and is handled below as unchanged or changed.
                ++j;
              }
            } else {
              ++j; // skip empty entries
            }
          }
          boolean purge;
          if (stop == null) { // b matches a on slot and mark
            SimHistoryRow u = a;
            SimHistoryRow v = b;
            // mod stays true only if every plain field and every decrypted id is equal.
            boolean mod = sameValue(u.subId, v.subId) && sameValue(u.type, v.type) && TextUtils.equals(u.lastMccMnc, v.lastMccMnc) && TextUtils.equals(u.lastGid1, v.lastGid1) && TextUtils.equals(u.lastGid2, v.lastGid2)
                    && sameValue(u.exist, v.exist) && sameValue(u.state, v.state); // plain value fields
            // The key is always copied, and the encrypted blobs are reused when the plain ids are
            // equal, so unchanged ids are not encrypted again.
            v.key = u.key;
            if (TextUtils.equals(u.lastIccid, v.lastIccid)) {
              v.encryptedIccid = u.encryptedIccid;
            } else {
              mod = false;
            }
            if (TextUtils.equals(u.lastMin, v.lastMin)) {
              v.encryptedMin = u.encryptedMin;
            } else {
              mod = false;
            }
            if (TextUtils.equals(u.lastImsi, v.lastImsi)) {
              v.encryptedImsi = u.encryptedImsi;
            } else {
              mod = false;
            }
// show the old state entry
            old.append(' ');
            old.append(u);
            if (mod) { // unchanged, keep the stored row
              // The new row takes the stored row's identity and time, so nothing is written for
              // it.
              v.rowId = u.rowId;
              v.seqNo = u.seqNo;
              v.date = u.date;
              v.dateText = u.dateText;
              v.time = u.time;
// show the new state entry
              neo.append(' ');
              neo.append(v);
              if (notify) {
                notify = isVerbose();
              }
              purge = false;
            } else { // changed, insert it and mark the old row
              purge = true;
              rc = v.claimSeqNo(rc);
              if (sk == null && source != null) {
                sk = source.trackTime(true);
              }
              add.add(v.toContentValues(sk, df));
              if (v.error != null) {
                limit = Long.MAX_VALUE;
              }
              neo.append(" [");
              neo.append(v);
              neo.append(']');
            }
          } else {
            // No new row matched a, so its stored row is marked as replaced.
            purge = true;
          }
          // Marking adds 2000 to the stored type, with 20 used when the type is null; type 3
          // becomes 2003, which staleFilter then excludes.
          if (purge && limit != null && limit.longValue() < Long.MAX_VALUE) {
            if (uri != null && a.seqNo != null) {
              int type = 20;
              if (a.type != null) {
                type = a.type.intValue();
              }
              type += 2000;
              if (seqFilter == null) {
                seqFilter =
                    new StringBuilder().append('(').append("seqNo").append(" = ?)")
                    .append(" AND ((").append("type").append(" IS NULL)")
                    .append(" OR (").append("type")
                    .append(" < ").append(2000L)
                    .append("))").toString();
              }
              String[] vm = { a.seqNo.toString() };
              ContentValues dv = new ContentValues();
              dv.put("type", Long.valueOf(type));
              ContentProviderOperation.Builder hb = ContentProviderOperation.newUpdate(uri);
              hb.withSelection(seqFilter, vm);
              hb.withValues(dv);
              history.add(hb.build());
            } else {
              limit = Long.MAX_VALUE; // the old row can't be marked
            }
          }
        }
      } // for each old record

// append the remaining new entries
      for (int i = j; i < nc; ++i) {
        SimHistoryRow a = (SimHistoryRow) records.get(i);
        if (a != null) {
          rc = a.claimSeqNo(rc);
          if (sk == null && source != null) {
            sk = source.trackTime(true);
          }
          add.add(a.toContentValues(sk, df));
          if (a.error != null) {
            limit = Long.MAX_VALUE;
          }
          neo.append(" \"");
          neo.append(records.get(i));
          neo.append('"');
        }
      }

// delete replaced rows that are too old
      boolean delete = false;
      // Deletes marked rows numbered more than 100 below the counter; with rc 150 the cut is 50,
      // so marked rows with seqNo below 50 are removed.
      if (limit == null || limit.longValue() < Long.MAX_VALUE) {
        long cut = rc - 100L;
        if (cut > 0L) {
          StringBuilder ds =
              new StringBuilder().append('(').append("seqNo").append(" < ?)")
              .append(" AND (").append("type")
              .append(" >= ").append(2000L)
              .append(")");
          String[] vm = { Long.toString(cut) };
          ContentProviderOperation.Builder hb = ContentProviderOperation.newDelete(uri);
          hb.withSelection(ds.toString(), vm);
          history.add(hb.build());
          delete = true;
        }
      }

      Long submit = null; // set only if actually executed
      // Updates and deletes run first; if they fail, limit becomes MAX_VALUE and the inserts below
      // are skipped.
      if ((limit == null || limit.longValue() < Long.MAX_VALUE) && history.size() > 0) {
        // apply batch
        Long clock1 = SystemClock.elapsedRealtime();
        try {
          ss.applyBatch2(history);
        } catch (Throwable x) {
          ex = x;
          limit = Long.MAX_VALUE; // can't know now
        }
        submit = SystemClock.elapsedRealtime() - clock1;
      }

      Long insert = null;
      if (limit == null || limit.longValue() < Long.MAX_VALUE) {
        int n = add.size();
        if (n > 0) {
          ContentValues[] ds = new ContentValues[n];
          Long clock1 = SystemClock.elapsedRealtime();
          try {
            add.toArray(ds);
            ss.bulkInsert2("simStatus", ds);
            // On success limit becomes the last claimed seqNo.
            limit = Long.valueOf(rc - 1L);
          } catch (Throwable x) {
            ex = x;
            limit = Long.MAX_VALUE;
          }
          insert = SystemClock.elapsedRealtime() - clock1;
        }
      }
      // records takes the new rows even when writes were skipped or failed; a MAX_VALUE limit then
      // blocks writes until queryRecords sets it again.
      this.records = records;
      if (insert != null) {
        log.append(old.toString());
        log.append(" ->");
        notify = true;
      }
      log.append(neo.toString());
      if (submit != null || insert != null) {
        log.append(", in ");
        log.append(SystemClock.elapsedRealtime() - clock0);
        log.append("ms(");
        if (submit != null) {
          if (delete) {
            // 'd' means the batch held only the delete, and 'r' means it also held updates.
            log.append(history.size() <= 1 ? 'd' : 'r');
          }
          log.append(submit.longValue());
        }
        if (insert != null) {
          log.append('+');
          log.append(insert.longValue());
        }
        log.append(')');
      }
    }
    // The first error is rethrown unchecked only after records and the log have been updated.
    if (ex != null) {
      throw SimHistoryRequest.<RuntimeException>sneakyThrow(ex);
    }
    return notify;
  }


  /**
   * Two nulls are equal, null never equals a value, and values compare by longValue.
   */
  private static boolean sameValue(Long x, Long y) {
    boolean same = true;
    if (x != null) {
      if (y != null) {
        same = (x.longValue() == y.longValue());
      } else {
        same = false;
      }
    } else if (y != null) {
      same = false;
    }
    return same;
  }


  /**
   * Writes in hex, such as "(1a.3)" for 26 and 3, or "(-.5)" when x is null; nothing is written
   * when both are null.
   */
  static void appendIdPair(StringBuilder b, Long x, Long y)  {
    if (x != null || y != null) {
      b.append('(');
      appendLong(b, x, true);
      if (y != null) {
        b.append('.');
        appendLong(b, y, true);
      }
      b.append(')');
    }
  }


  /**
   * Writes at most the first seven characters and puts a dot after pre when s starts with it: s
   * "abcdefghij" with pre "abc" gives "abc.defg".
   */
  static void appendAbbreviated(StringBuilder b, String s, String pre) {
    if (s != null) {
      int n = Math.min(7, s.length());
      int s_off = n;
      if (!TextUtils.isEmpty(pre) && s.startsWith(pre)) {
        s_off = Math.min(pre.length(), n);
      }
      if (s_off > 0) {
        b.append(s.substring(0, s_off));
      }
      if (n > s_off) {
        if (s_off > 0) {
          b.append('.');
        }
        b.append(s.substring(s_off, n));
      }
    }
  }

  /**
   * Writes at most the first four characters.
   */
  static void appendPrefix(StringBuilder b, String s) {
    if (s != null) {
      b.append(s.substring(0, Math.min(4, s.length())));
    }
  }
  
  /**
   * Writes the last three characters, or "null" when s is null.
   */
  static void appendSuffix(StringBuilder b, String s) {
    if (s != null) {
      b.append(s.substring(Math.max(0, s.length() - 3)));
    } else {
      b.append((Object) null);
    }
  }



  /**
   * time is preferred, written in hex after 'x', so 255 gives "xff"; the date is formatted only
   * when time is null.
   */
  static void appendTime(StringBuilder b, Date date, Long time) {
    if (b != null) {
      if (time != null ) {
        b.append('x');
        appendLong(b, time, true);
      } else if (date != null) {
        b.append(new DateFormatter(null).formatLog(date));
      }
    }
  }

  /**
   * Writes '-' for a null value and reports whether it did.
   */
  private static boolean appendIfNull(StringBuilder b, Number v)  {
    boolean appended = false;
    if (b != null && v == null) {
      b.append('-');
      appended = true;
    }
    return appended;
  }

  /**
   * Writes the sign and then the magnitude, so -26 in hex gives "-1a".
   */
  static void appendLong(StringBuilder b, Long v, boolean hex)  {
    if (b != null && !appendIfNull(b, v)) {
      long n = v.longValue();
      if (n < 0) {
        b.append('-');
        n = -n;
      }
      if (hex) {
        b.append(Long.toHexString(n));
      } else {
        b.append(n);
      }
    }
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the throwable is thrown as it is, without being
    // wrapped.
    throw (T) thrown;
  }
}
