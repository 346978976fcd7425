/*
 * Builds a zip of every stored packet, either into a caller's file descriptor or only into a byte
 * counter, and records the resulting size and date on the shared provider. orSelf copies the three
 * fields into a reused or new queue node. run then queries the packets, stacks the output streams,
 * writes the zip through PcoExtractLog and unwinds the streams. Last, it closes the descriptor.
 */
package com.htc.telecomm.pco;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.htc.apputil2.CountingOutputStream;
import com.htc.apputil2.QueueNode;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

class PcoExportTask extends QueueNode implements Runnable {

	/**
	 * Provider whose packets are read. Its cachedSize and lastDate are updated under its lock
	 * after a successful write.
	 */
	PcoExtractLogProvider exporter;

	/**
	 * Date copied into the provider when the size is recorded. It is also compared with the
	 * provider's date to decide whether run does any work.
	 */
	Date lastDate;

	/**
	 * Descriptor to write into; when null the zip is only counted. It is closed at the end of run,
	 * with the error text if a failure occurred.
	 */
	ParcelFileDescriptor outputFd;

	@Override
	public QueueNode orSelf(QueueNode tail) {
		// Reuses the given tail when it is one of these tasks, otherwise allocates one; the cast
		// throws if tail is a different QueueNode type.
		PcoExportTask task = (PcoExportTask)tail;
		if (task == null) {
			task = new PcoExportTask();
		}
		task.exporter = this.exporter;
		task.lastDate = this.lastDate;
		task.outputFd = this.outputFd;
		return super.orSelf(task);
	}

	@Override
	public void run() {

		// Runs when a descriptor is given, when no size or date is cached yet, or when the cached
		// date equals this task's date; otherwise run does nothing.
		if ((exporter.cachedSize != null && exporter.lastDate != null ? exporter.lastDate.equals(lastDate) : true)
		    || outputFd != null) {

			long elapsed = SystemClock.elapsedRealtime();
			LinkedList<PcoPacket> packets = null;
			Throwable error = null;
			try {
				// A query failure is kept in error, so nothing is written and the descriptor is
				// later closed with that error.
				packets = PcoPacket.queryAllPackets(exporter);
			}
			catch (Throwable tr) {
				error = tr;
			}

			if (packets != null && packets.size() > 0) {

				// create output streams
				LinkedList<OutputStream> streams = new LinkedList<>();
				// Streams are stacked innermost first, so the list tail is the one to wrap next,
				// and removing from the tail closes outer layers before inner ones.
				try {
					// if fd specified
					if (outputFd != null) {
						FileOutputStream outputStream = new FileOutputStream(outputFd.getFileDescriptor());
						streams.add(outputStream);
						// one for flush, one for close
						CountingOutputStream counting = new CountingOutputStream(outputStream);
						streams.add(counting);
						streams.add(new BufferedOutputStream(counting));
					} else {
						// one for close and count
						streams.add(new CountingOutputStream());
					}
				}
				catch (Throwable tr) {
				}

				ZipOutputStream zip = null;
				try {
					// If stream setup threw part way, the zip wraps whatever layer was added last;
					// an empty list means no zip and nothing written.
					if (streams.size() > 0) {
						zip = new ZipOutputStream(streams.getLast());
						if (zip != null) {
							streams.add(zip);
						}
					}
				}
				catch (Throwable tr) {
				}

				try {
					if (zip != null) {
						zip.setLevel(Deflater.BEST_COMPRESSION);
						PcoExtractLog.writeZipPackets(packets, zip);
					}
				}
				catch (Throwable tr) {
					// A write failure suppresses the size record below and makes the descriptor
					// close with the error.
					error = tr;
					Log.d(exporter.getComponentTag(), "fail to write", tr);
				}

				// Unwinds zip, buffer, counter, then file stream, flushing each first so buffered
				// bytes reach the counter before its count is read; flush and close failures are
				// ignored.
				while (streams.size() > 0) {

					OutputStream stream = streams.removeLast();
					if (stream != null) {

						try {
							stream.flush();
						}
						catch (Throwable tr) {
						}

						try {
							stream.close();
						}
						catch (Throwable tr) {
						}

						// The count covers the compressed zip bytes that passed through the
						// counter, and it is recorded only when neither the query nor the write
						// failed.
						if (stream instanceof CountingOutputStream && error == null) {
							// elapsed turns from a start timestamp into a duration here; each
							// branch adds one counter, so this block runs at most once.
							elapsed = SystemClock.elapsedRealtime() - elapsed;
							synchronized (exporter.lock) {
								exporter.lastDate = this.lastDate;
								exporter.cachedSize = (long)(((CountingOutputStream)stream).getCount());
							}
							StringBuilder buffer = new StringBuilder();
							if (outputFd != null) {
								buffer.append("output ");
							}
							buffer.append("log size ").append(exporter.cachedSize)
								.append(" bytes, ").append(exporter.lastDate);
							if (elapsed > 0) {
								buffer.append(", takes ").append(elapsed).append("ms");
							}
							Log.d(exporter.getComponentTag(), buffer.toString());
						}
					}
				}

			} else if (outputFd != null) {
				Log.d(exporter.getComponentTag(), "nothing to send", error);
			}

			// Reached whenever run did any work, including when there were no packets, so the
			// reading side sees either end of data or the error text.
			if (outputFd != null) {
				try {
					if (error != null) {
						outputFd.closeWithError(error.toString());
					} else {
						outputFd.close();
					}
				}
				catch (Throwable tr) {
					Log.d(exporter.getComponentTag(), "fail to close", tr);
				}
			}

		}

	}

}
