/*
 * Validates a WBXML byte slice and its decode options, then hands a copy of the slice to a
 * WbxmlDecodeHandler running on its own HandlerThread. The request also carries the caller's
 * callback and response Message. When validation fails, no thread is started: the error is wrapped
 * into the response Message, which is sent at once. The class also holds a table from numeric
 * public identifiers to DTD strings, plus static helpers that log a DOM tree and format a byte as
 * two hex digits.
 */
package com.htc.omacp;

import android.os.HandlerThread;
import android.os.Message;

import com.htc.omacp.util.Logger;
import com.htc.omacp.util.MessageResult;

import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WbxmlDecoder {
	/**
	 * Logs a DOM subtree as indented pseudo-XML through Logger.debug. For a Document it recurses
	 * into the root element, for an Element into its attributes and children, and for an Attr it
	 * prints name="value". Any other node type, such as text, logs nothing, so element text never
	 * appears.
	 */
	public static final void logNode(Node n, String prefix) {
		if (n instanceof Document) {
			logNode(((Document) n).getDocumentElement(), prefix);
		} else if (n instanceof Element) {
			Element e = (Element) n;
			NamedNodeMap attrs = e.getAttributes();
			NodeList children = e.getChildNodes();
			int attrCount = attrs.getLength();
			int childCount = children.getLength();
			// An element without attributes prints on one line, as <tag> when it has children or
			// <tag /> when it has none.
			if (attrCount <= 0) {
				if (childCount > 0) {
					Logger.debug("WBXML", prefix + "<" + e.getTagName() + ">");
				} else {
					Logger.debug("WBXML", prefix + "<" + e.getTagName() + " />");
				}
			} else {
				// With attributes, the tag name, each attribute one space deeper, and the closing
				// > or /> each go on their own line.
				Logger.debug("WBXML", prefix + "<" + e.getTagName());
				for (int i = 0; i < attrCount; ++i) {
					logNode(attrs.item(i), prefix + " ");
				}
				if (childCount > 0) {
					Logger.debug("WBXML", prefix + ">");
				} else {
					Logger.debug("WBXML", prefix + "/>");
				}
			}
			// Children go four spaces deeper, and a closing tag is printed only when there were
			// children, matching the open forms above.
			if (childCount > 0) {
				for (int i = 0; i < childCount; ++i) {
					logNode(children.item(i), prefix + "    ");
				}
				Logger.debug("WBXML", prefix + "</" + e.getTagName() + ">");
			}
		} else if (n instanceof Attr) {
			Attr attr = (Attr) n;
			Logger.debug("WBXML", prefix + attr.getName() + "=\"" + attr.getValue() + "\"");
		}
		return;
	}

	/**
	 * Writes the low four bits of i as one hex digit, in lowercase because Integer.toString with
	 * radix 16 yields lowercase.
	 */
	private static final void appendHexDigit(StringBuilder buf, int i) {
		i &= 0xF;
		buf.append(Integer.toString(i, 16));
	}

	/**
	 * Formats the low byte of i as two hex digits, high nibble first; the masks drop any bits
	 * above the low eight. Example: for 0x13A, (0x13A >> 4) & 0xF = 3 and 0x13A & 0xF = 10, giving
	 * "3a".
	 */
	static final String toHex(short i) {
		StringBuilder buf = new StringBuilder();
		appendHexDigit(buf, i >> 4);
		appendHexDigit(buf, i);
		return buf.toString();
	}

	/**
	 * Set only when the arguments pass validation; it processes requests on the looper of thread.
	 */
	private WbxmlDecodeHandler handler;
	/**
	 * Its looper backs handler, so decoding runs off the caller's thread.
	 */
	HandlerThread thread;

	/**
	 * Keys are Long values boxed from the long literals below, so a lookup must pass a Long;
	 * get(5) with an int boxes to Integer and finds nothing. Key 1L maps to null, so get returns
	 * null both for it and for an unknown key, and containsKey tells the two apart.
	 */
	static HashMap publicIds = new HashMap();

	static {
		publicIds.put(1L, null);
		publicIds.put(2L, "-//WAPFORUM//DTD WML 1.0//EN");
		publicIds.put(3L, "-//WAPFORUM//DTD WTA 1.0//EN");
		publicIds.put(4L, "-//WAPFORUM//DTD WML 1.1//EN");
		publicIds.put(5L, "-//WAPFORUM//DTD SI 1.0//EN");
		publicIds.put(6L, "-//WAPFORUM//DTD SL 1.0//EN");
		publicIds.put(7L, "-//WAPFORUM//DTD CO 1.0//EN");
		publicIds.put(8L, "-//WAPFORUM//DTD CHANNEL 1.1//EN");
		publicIds.put(9L, "-//WAPFORUM//DTD WML 1.2//EN");
		publicIds.put(10L, "-//WAPFORUM//DTD WML 1.3//EN");
		publicIds.put(11L, "-//WAPFORUM//DTD PROV 1.0//EN");
		publicIds.put(12L, "-//WAPFORUM//DTD WTA-WML 1.2//EN");
		publicIds.put(13L, "-//WAPFORUM//DTD EMN 1.0//EN");
		publicIds.put(14L, "-//OMA//DTD DRMREL 1.0//EN");
		publicIds.put(15L, "-//WIRELESSVILLAGE//DTD CSP 1.0//EN");
		publicIds.put(16L, "-//WIRELESSVILLAGE//DTD CSP 1.1//EN");
		publicIds.put(17L, "-//OMA//DTD WV-CSP 1.2//EN");
		publicIds.put(18L, "-//OMA//DTD IMPS-CSP 1.3//EN");
		publicIds.put(19L, "-//OMA//DRM 2.1//EN");
		publicIds.put(20L, "-//OMA//SRM 1.0//EN");
		publicIds.put(21L, "-//OMA//DCD 1.0//EN");
		publicIds.put(22L, "-//OMA//DTD DS-DataObjectEmail 1.2//EN");
		publicIds.put(23L, "-//OMA//DTD DS-DataObjectFolder 1.2//EN");
		publicIds.put(24L, "-//OMA//DTD DS-DataObjectFile 1.2//EN");
		publicIds.put(0x00000FD1L, "-//SYNCML//DTD SyncML 1.0//EN");
		publicIds.put(0x00000FD2L, "-//SYNCML//DTD DevInf 1.0//EN");
		publicIds.put(0x00000FD3L, "-//SYNCML//DTD SyncML 1.1//EN");
		publicIds.put(0x00000FD4L, "-//SYNCML//DTD DevInf 1.1//EN");
		publicIds.put(0x00001100L, "-//PHONE.COM//DTD ALERT 1.0//EN");
		publicIds.put(0x00001101L, "-//PHONE.COM//DTD CACHE-OPERATION 1.0//EN");
		publicIds.put(0x00001102L, "-//PHONE.COM//DTD SIGNAL 1.0//EN");
		publicIds.put(0x00001103L, "-//PHONE.COM//DTD LIST 1.0//EN");
		publicIds.put(0x00001104L, "-//PHONE.COM//DTD LISTCMD 1.0//EN");
		publicIds.put(0x00001105L, "-//PHONE.COM//DTD CHANNEL 1.0//EN");
		publicIds.put(0x00001106L, "-//PHONE.COM//DTD MMC 1.0//EN");
		publicIds.put(0x00001107L, "-//PHONE.COM//DTD BEARER-CHOICE 1.0//EN");
		publicIds.put(0x00001108L, "-//PHONE.COM//DTD WML 1.1//EN");
		publicIds.put(0x00001109L, "-//PHONE.COM//DTD CHANNEL 1.1//EN");
		publicIds.put(0x0000110AL, "-//PHONE.COM//DTD LIST 1.1//EN");
		publicIds.put(0x0000110BL, "-//PHONE.COM//DTD LISTCMD 1.1//EN");
		publicIds.put(0x0000110CL, "-//PHONE.COM//DTD MMC 1.1//EN");
		publicIds.put(0x0000110DL, "-//PHONE.COM//DTD WML 1.3//EN");
		publicIds.put(0x0000110EL, "-//PHONE.COM//DTD MMC 2.0//EN");
		publicIds.put(0x00001200L, "-//3GPP2.COM//DTD IOTA 1.0//EN");
		publicIds.put(0x00001201L, "-//SYNCML//DTD SyncML 1.2//EN");
		publicIds.put(0x00001202L, "-//SYNCML//DTD MetaInf 1.2//EN");
		publicIds.put(0x00001203L, "-//SYNCML//DTD DevInf 1.2//EN");
		publicIds.put(0x00001204L, "-//NOKIA//DTD LANDMARKS 1.0//EN");
		publicIds.put(0x00001205L, "-//SyncML//Schema SyncML 2.0//EN");
		publicIds.put(0x00001206L, "-//SyncML//Schema DevInf 2.0//EN");
		publicIds.put(0x00001207L, "-//OMA//DTD DRMREL 1.0//EN");
	}

	public WbxmlDecoder(String p, byte[] data, int start, int end, DecodeType type, WbxmlCallback callback, Message response) {
		// Without a response message nothing can be reported, so the constructor returns early and
		// creates no thread or handler.
		if (response == null) {
			Logger.debug("WBXML", "Error no response message");
			return;
		}
		Exception ex = null;
		// Runs as a single pass: each failed check records an exception and breaks out, and the
		// final break ends the loop when every check passes.
		do {
			if (data == null || callback == null) {
				ex = new Exception("Incorrect parameter");
				break;
			}
			if (start < 0 || start > data.length) {
				ex = new Exception("Incorrect starting parameter");
				break;
			}
			// end is a byte count from start, not an index. Example: with 10 bytes, start 2 and
			// end 8 copies bytes 2 to 9, while end 9 fails because 2 + 9 > 10. A start equal to
			// data.length passes the start check but always fails here, since end must be at least
			// 1.
			if (end <= 0 || start + end > data.length) {
				ex = new Exception("Incorrect ending parameter");
				break;
			}
			// Both enum constants pass. The default case only sets the error, and the break after
			// the switch leaves the loop either way.
			switch (type) {
			case HEAD:
			case BODY:
				break;
			default:
				ex = new Exception("Incorrect decode parameter");
				break;
			}
			break;
		} while (true);
		if (ex == null) {
			thread = new HandlerThread("WBXML");
			thread.start();
			handler = new WbxmlDecodeHandler(this, thread.getLooper());
			DecodeRequest req = new DecodeRequest(this);
			req.publicId = p;
			// Copies the slice so the caller may reuse or change its array while the handler
			// thread decodes.
			req.data = new byte[end];
			System.arraycopy(data, start, req.data, 0, end);
			req.type = type;
			req.callback = callback;
			req.response = response;
			Logger.debug("WBXML", "start decode " + type);
			// Message what 0 carries the request to the handler thread, and the constructor
			// returns without waiting.
			handler.sendMessage(handler.obtainMessage(0, req));
		} else {
			// On invalid input, the error is wrapped into the caller's response with a null result
			// and sent immediately from the constructor.
			Logger.debug("WBXML", "Error creation=" + ex);
			MessageResult.wrap(response, null, ex);
			response.sendToTarget();
		}
	}
}
