/*
 * Maps rows of the pcoPackets table and provides static helpers around it. Inserts store a
 * gzip-compressed copy of a packet through a TelecommClient's provider and key, and queries read
 * packets newest first through the same client. Trimming deletes all but the 15 newest rows. A
 * separate query reads every row oldest first for a sibling provider. findColumn reports column
 * constraints and also nulls the matching field on the instance.
 */
package com.htc.telecomm.pco;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.util.Log;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.DbTable;
import com.htc.apputil2.KeyStoreCrypto;
import com.htc.apputil2.RequestTarget;
import com.htc.apputil2.Schema;
import com.htc.apputil2.cmd.PermissionProvider;
import com.htc.telecomm.pco2.TelecommClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

public class PcoPacket implements Schema {
    public Long rowId;
    public static final int[] SIZE_LIMITS = new int[] {
        6,
        9,
    };

    @Override
    public String getTableName() {
        return "pcoPackets";
    }

    @Override
    public String[] getColumnNames() {
        // Column names differ from field names in two places: _ID maps to rowId and "id" maps to
        // requestId.
        return new String[] {
            BaseColumns._ID,
            "httpCode",
            "subService",
            "id",
            "correlation",
            "packet",
            "date",
        };
    }

    @Override
    public ColumnBinding findColumn(String colName) {
        return clearField(this, colName);
    }

    @Override
    public void reportError(Throwable err) {
        
    }

    /**
     * Returns a column's constraints: subService is not null, and id, correlation and packet are
     * unique. An unknown name returns null. Each call also sets the matching field to null.
     */
    private static ColumnBinding clearField(PcoPacket info, String colName) {
        ColumnBinding binding = new ColumnBinding();

        if (colName.equals(BaseColumns._ID)) {
            info.rowId = null;
        } else if (colName.equals("httpCode")) {
            info.httpCode = null;
        } else if (colName.equals("subService")) {
            info.subService = null;
            binding.notNull = true;
        } else if (colName.equals("id")) {
            info.requestId = null;
            binding.unique = true;
        } else if (colName.equals("correlation")) {
            info.correlation = null;
            binding.unique = true;
        } else if (colName.equals("packet")) {
            info.packet = null;
            binding.unique = true;
        } else if (colName.equals("date")) {
            info.date = null;
        } else {
            binding = null;
        }
        return binding;
    }

    public Long httpCode;
    public String subService;
    public String requestId;
    public String correlation;
    public byte[] packet;
    public Date date;

    /**
     * With forPrem true, only rows that have a correlation value are returned.
     */
    public static LinkedList queryPackets(RequestTarget target, DbTable table, boolean forPrem) {
        return queryPacketsFiltered(target, table, forPrem);
    }

    public static int copyAndInsert(RequestTarget target, DbTable table, PcoPacket source) {
        return insertPacket(target, table, source);
    }

    public static Long[] pruneOldPackets(RequestTarget target, DbTable table) {
        return trimPackets(target, table);
    }

    /**
     * Returns all rows in ascending _ID order; PcoExtractLogProvider takes the last entry as the
     * newest date.
     */
    public static LinkedList queryAllPackets(PermissionProvider sibling) {
        return buildAllQuery(sibling);
    }

    /**
     * Prints one line such as "[<date>] HTTP200 <subService>"; a missing date leaves "[]" and a
     * missing code prints "-".
     */
    static void dumpPacket(PcoPacket pkt, PrintWriter writer) {
        StringBuilder out = new StringBuilder();
        out.append('[');
        if (pkt.date != null) {
            out.append(pkt.date.toString());
        }
        out.append("] ");
        if (pkt.httpCode != null) {
            out.append("HTTP").append(pkt.httpCode);
        } else {
            out.append('-');
        }
        out.append(' ').append(pkt.subService);
        writer.println(out.toString());
    }

    /**
     * The owner must be a TelecommClient, and a null owner yields null. Only _ID and packet are
     * read, newest first.
     */
    private static LinkedList queryPacketsFiltered(RequestTarget target, DbTable table, boolean forPrem) {
        LinkedList list = null;
        TelecommClient client = (TelecommClient)target.getOwner();
        if (client != null) {
            String sel = null;
            if (forPrem) {
                sel = "correlation" + " IS NOT NULL";
            }
            String[] cols = new String[] { BaseColumns._ID, "packet" };
            String sortOrder = BaseColumns._ID + " DESC";
            list = table.queryCursor(client.getProvider(), table.resolveTableName(), client.getKey(true), null,
                cols, sel, null, sortOrder);
        }
        return list;
    }

    /**
     * Copies every field except rowId and gzips a non-empty packet. Returns the compressed length,
     * or 0 when there is no packet.
     */
    private static int insertPacket(RequestTarget target, DbTable table, PcoPacket source) {
        PcoPacket dest = new PcoPacket();
        dest.httpCode = source.httpCode;
        dest.subService = source.subService;
        dest.requestId = source.requestId;
        dest.correlation = source.correlation;
        Throwable err = null;
        if (source.packet != null && source.packet.length > 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream zipStream = null;
            try {
                zipStream = new GZIPOutputStream(bytes);
                zipStream.write(source.packet);
            } catch (Throwable err1) {
                err = err1;
            }
            try {
                // Closing the gzip stream writes its trailer, so it must happen before
                // toByteArray.
                zipStream.close();
            } catch (Throwable err1) {
                // ignore
            }
            dest.packet = bytes.toByteArray();
            try {
                bytes.close();
            } catch (Throwable err1) {
                // ignore
            }
        }
        dest.date = source.date;
        // A compression failure is rethrown before anything is inserted.
        if (err != null) {
            throw sneakyThrow(err);
        }

        TelecommClient client = (TelecommClient)target.getOwner();
        if (client != null) {
            KeyStoreCrypto obj = client.getKey(true);
            ContentValues vals = table.buildContentValues(obj, dest, null);
            client.getProvider().insert3("pcoPackets", vals);
        }
        return (dest.packet != null) ? dest.packet.length : 0;
    }

    private static Long[] trimPackets(RequestTarget target, DbTable table) {
        LinkedList saved = queryPacketsFiltered(target, table, false);
        Long[] remove = null;
        // With 15 rows or fewer nothing is deleted and null is returned.
        if (saved != null && saved.size() > 15) {
            int total = saved.size();
            int trim = total - 15;
            remove = new Long[trim];
            for (int ix=0; ix<remove.length; ++ix) {
                // The list is newest first, so the oldest rows sit at the end. With 18 rows, trim
                // is 3 and indexes 17, 16 and 15 are removed.
                PcoPacket payload = (PcoPacket)saved.get(total - ix - 1);
                remove[ix] = payload.rowId;
            }
            if (remove.length > 0) {
                Long[] prune = new Long[remove.length];
                System.arraycopy(remove, 0, prune, 0, prune.length);
                remove = prune;
                int removed = 0;
                String[] whereArgs = new String[remove.length];
                StringBuilder sb = new StringBuilder();
                sb.append(BaseColumns._ID).append(" IN ");
                for (int ix=0; ix<remove.length; ++ix) {
                    if (remove[ix] != null) {
                        // Builds "_id IN (?,?,...)" with one placeholder per non-null id; the
                        // unused tail of whereArgs stays null.
                        sb.append((removed == 0) ? "(?" : ",?");
                        whereArgs[removed++] = Long.toString(remove[ix]);
                    }
                }
                sb.append(')');

                if (removed > 0) {
                    TelecommClient client = (TelecommClient)target.getOwner();
                    if (client != null) {
                        removed = client.getProvider().delete3(table.resolveTableName(), sb.toString(), whereArgs);
                        // The number of deleted rows is logged only in strict mode.
                        if (RequestTarget.isStrict()) {
                            sb.append(" number removed: ").append(removed);
                            Log.d(target.describe(), sb.toString());
                        }
                     }
                }
            }
        }
        return remove;
    }

    private static LinkedList buildAllQuery(PermissionProvider sibling) {
        // Builds its own table helper, session and key for each call, so no client owner is
        // needed.
        DbTable table = new DbTable(PcoPacket.class, sibling.getComponentTag());
        String sortOrder = BaseColumns._ID + " ASC";
        LinkedList all = table.queryCursor(sibling.createSession(), table.resolveTableName(),
            KeyStoreCrypto.create("keySym1", sibling.getContext(), true), null, null, null, null, sortOrder);
        return all;
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
