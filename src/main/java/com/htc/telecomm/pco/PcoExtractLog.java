/*
 * Describes one row of the extract log table for the schema binding layer, and holds static
 * helpers that turn stored packets into zip content. writeZipPackets gunzips each packet's payload
 * into its own text entry, named from the row id and formatTimestamp. It then adds a summary.xml
 * entry listing every packet's metadata. writeLogLine renders one row as a bracketed date followed
 * by the uid.
 */
package com.htc.telecomm.pco;

import com.htc.apputil2.ColumnBinding;
import com.htc.apputil2.Schema;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PcoExtractLog implements Schema {

  public static final int[] versions = new int[] {
    10
  };

	public Long logId;

	public byte[] ticketNo;

	public Long fileSize;

	public Long uid;

	public Long time;

	public Date date;

	@Override
	public void reportError(Throwable tr) {
		return;
	}

	@Override
	public ColumnBinding findColumn(String name) {
		return bindingFor(this, name);
	}

	/**
	 * Lists five columns; time has a column constant and a binding but is not among the returned
	 * names.
	 */
	@Override
	public String[] getColumnNames() {
		return new String[] {
			columnLogId,
			columnTicketNo,
			columnFileSize,
			columnUid,
			columnDate
		};
	}

	@Override
	public String getTableName() {
		return PcoExtractLog.tableName;
	}

	static final String tableName = "pcoExtractLog";
	static final String columnLogId = "_id";
	static final String columnTicketNo = "ticketNo";
	static final String columnFileSize = "fileSize";
	static final String columnUid = "uid";
	static final String columnTime = "time";
	static final String columnDate = "date";

	/**
	 * Clears the field matching name and returns a fresh binding; an unknown name returns null and
	 * leaves the instance untouched.
	 */
	private static ColumnBinding bindingFor(PcoExtractLog instance, String name) {

    ColumnBinding binding = new ColumnBinding();

		if (name.equals(columnLogId)) {
			instance.logId = null;
		} else if (name.equals(columnTicketNo)) {
			instance.ticketNo = null;
		} else if (name.equals(columnDate)) {
			instance.date = null;
		} else if (name.equals(columnFileSize)) {
			instance.fileSize = null;
		} else if (name.equals(columnUid)) {
			instance.uid = null;
		} else if (name.equals(columnTime)) {
			instance.time = null;
		} else {
			binding = null;
		}

		return binding;
	}

	/**
	 * Output looks like "[date] uid", with empty brackets when date is null and "-" when uid is
	 * null.
	 */
	static void writeLogLine(PcoExtractLog log, PrintWriter writer) {

		StringBuilder buffer = new StringBuilder();

		buffer.append('[');
		if (log.date != null) {
			buffer.append(log.date.toString());
		}
		buffer.append("] ");
		if (log.uid != null) {
			buffer.append(log.uid.toString());
		} else {
			buffer.append('-');
		}
		writer.println(buffer.toString());
	}

  /**
   * Errors from individual entry operations are swallowed, so a bad payload yields a short or
   * empty entry rather than aborting the archive; the GZIPInputStream constructor can still throw
   * IOException out of this method, for example for a payload without a gzip header.
   */
  static void writeZipPackets(LinkedList<PcoPacket> packets, ZipOutputStream zip) throws IOException {

		StringBuilder buffer = new StringBuilder();

		for (PcoPacket packet : packets) {

			// Packets without a payload get no text entry but are still listed in the summary.
			if (packet.packet != null) {
                StringBuilder tmpStrBu = new StringBuilder();
                tmpStrBu.append(packet.rowId).append('_');
                if (packet.date != null) {
                    tmpStrBu.append(formatTimestamp(packet.date));
                }

				// The name is row id, underscore, timestamp and ".txt": row 7 yields
				// "7_yyyyMMdd_HHmmss.txt", or "7_.txt" when the packet has no date.
				ZipEntry entry = new ZipEntry(tmpStrBu.append(".txt").toString());

				ByteArrayInputStream bufferStream = new ByteArrayInputStream(packet.packet);
				GZIPInputStream zipStream = new GZIPInputStream(bufferStream);

				try {
					zip.putNextEntry(entry);
				}
				catch (Throwable tr) {
				}

				// Starts positive so the loop is entered; a read returning -1 or an exception ends
				// it.
				int bytesWrote = 1000;
				byte[] temp = new byte[1000];

				while (bytesWrote > 0) {
					try {
						bytesWrote = zipStream.read(temp, 0, temp.length);
						if (bytesWrote > 0) {
							zip.write(temp, 0, bytesWrote);
						}
					}
					catch (Throwable tr) {
						bytesWrote = -1;
					}
				}

				try {
					zipStream.close();
				}
				catch (Throwable tr) {
				}

				try {
					bufferStream.close();
				}
				catch (Throwable tr) {
				}

				try {
					zip.closeEntry();
				}
				catch (Throwable tr) {
				}
			}

			// Fields are appended as they are, so a null field prints as the text "null".
			buffer.append("<packet>\n");

			buffer.append(" <index>");
			buffer.append(packet.rowId);
			buffer.append("</index>\n");

			buffer.append(" <service>");
			buffer.append(packet.subService);
			buffer.append("</service>\n");

			buffer.append(" <date>");
			buffer.append(packet.date);
			buffer.append("</date>\n");

			buffer.append(" <http>");
			buffer.append(packet.httpCode);
			buffer.append("</http>\n");

			buffer.append(" <id>");
			buffer.append(packet.requestId);
			buffer.append("</id>\n");

			buffer.append(" <correlation>");
			buffer.append(packet.correlation);
			buffer.append("</correlation>\n");

			buffer.append("</packet>\n");

		}

		// Written after all packet entries, so the summary is the last entry in the archive;
		// getBytes uses the platform default charset.
		ZipEntry entry = new ZipEntry("summary.xml");

		try {

			zip.putNextEntry(entry);

			byte[] temp = buffer.toString().getBytes();
			zip.write(temp, 0, temp.length);
		}
		catch (Throwable tr) {
		}

		try {
			zip.closeEntry();
		}
		catch (Throwable tr) {
		}
	}

  /**
   * Produces yyyyMMdd_HHmmss in the default time zone, using the current time when date is null.
   */
  static String formatTimestamp(Date date) {
    StringBuilder tmpStrBu = new StringBuilder();
    Calendar cal = Calendar.getInstance();
    if (date != null) {
      cal.setTime(date);
    }

    // Each part is left-padded, then cut to a fixed width from the right: month 3 gives "03", and
    // year 987 gives "000987" and then "0987"; a five-digit year keeps only its last four digits.
    String year = ("000").concat(Integer.toString(cal.get(Calendar.YEAR)));
    String month = ("0").concat(Integer.toString(cal.get(Calendar.MONTH) + 1));
    String day = ("0").concat(Integer.toString(cal.get(Calendar.DATE)));
    String hour = ("0").concat(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
    String minute = ("0").concat(Integer.toString(cal.get(Calendar.MINUTE)));
    String second = ("0").concat(Integer.toString(cal.get(Calendar.SECOND)));

    return tmpStrBu
        .append(year.substring(year.length() - 4))
        .append(month.substring(month.length() - 2))
        .append(day.substring(day.length() - 2))
        .append('_')
        .append(hour.substring(hour.length() - 2))
        .append(minute.substring(minute.length() - 2))
        .append(second.substring(second.length() - 2)).toString();
  }
}
