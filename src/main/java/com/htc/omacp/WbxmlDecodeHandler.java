/*
 * Decodes a WBXML byte array into a DOM Document on a Looper thread, as a chain of messages the
 * handler posts to itself. INIT stores the request and gets a DOM implementation, HEADER reads the
 * version, public id, charset and string table, TREE builds the document by recursive descent, and
 * FINISH puts the document or the error into the caller's reply before FINISH_LOOP quits the
 * owner's thread. Every read method shares the byte array and one cursor, position; optional
 * readers restore the cursor on a mismatch so the caller can try the next form. Once the error
 * field is set, later stages skip their work.
 */
package com.htc.omacp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.omacp.util.Logger;
import com.htc.omacp.util.MessageResult;

import java.lang.reflect.Method;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

class WbxmlDecodeHandler extends Handler{
	/**
	 * Stage codes; each stage posts the next one to this same handler, so one decode runs as a
	 * sequence of messages on the Looper thread.
	 */
	static final int INIT =			0;
	static final int HEADER =		1;
	static final int TREE =			2;
	static final int FINISH =		9;
	static final int FINISH_LOOP =	10;
	
	/**
	 * Decoder whose thread is quit after the reply has been sent.
	 */
	final WbxmlDecoder owner;
	
	/**
	 * Resolves tag tokens, attribute start tokens and attribute values for the current code page;
	 * replaced by each request in INIT.
	 */
	WbxmlCallback tagDictionary;
	/**
	 * Message sent back with the document or the error when FINISH runs.
	 */
	Message replyMessage;
	
	/**
	 * Input bytes and the read cursor used by every read method; position is the index of the next
	 * unread byte.
	 */
	byte[]	data;
	int		position;
	/**
	 * Decoded with the document charset; lookupString indexes it by char offset and splits entries
	 * at stringDelimiter.
	 */
	String	stringTable;
	long	stringTableLength;
	/**
	 * Taken from the request and appended to "wbxml_" to form the document type name.
	 */
	String	documentPrefix;
	
	String	charsetEncoding;
	String	charsetName;
	/**
	 * Code page set by the latest SWITCH_PAGE token; null is read as page 0.
	 */
	Short	pageIndex;
	String	publicId;
	String	xmlVersion;
	/**
	 * Terminator (NUL) for inline strings and table entries, compared as a decoded char.
	 */
	char 	stringDelimiter;
	/**
	 * Size in bytes of the encoded delimiter, -1 until the first inline string measures it; for
	 * example 1 for UTF-8 and 2 for UTF-16.
	 */
	int delimiterLength;
	
	/**
	 * First failure of the decode; once set, HEADER and TREE do nothing and FINISH reports it.
	 */
	Exception error;
	Document document;
	Node currentNode;

	/**
	 * Binds the handler to the decoder's Looper and resolves by reflection the platform DOM
	 * implementation class and its getInstance, createDocumentType and createDocument methods. A
	 * failed lookup is only logged and leaves its field null; TREE then creates no document and
	 * the decode ends with the "doc type" error.
	 */
	WbxmlDecodeHandler(WbxmlDecoder wbxmlDecoder, Looper looper) {
		super(looper);
		owner = wbxmlDecoder;

		// Look up the platform DOM implementation by reflection
		try {
			domImplClass = Class.forName("org.apache.harmony.xml.dom.DOMImplementationImpl");
			Logger.debug("WBXML", "DOMImplementationImpl class ready");

			if (domImplClass != null) {
				// getInstance is static and takes no arguments, so INIT invokes it with a null
				// target.
				try {	getInstanceMethod = domImplClass.getMethod("getInstance", null);
					Logger.debug("WBXML", "getInstance() method ready");
				} catch (NoSuchMethodException nsme) {
					Log.e("WBXML", "getInstance() method not found", nsme);
				}
				
				try {	Class<?>[] DOCTYPE_SIG = new Class[] {	String.class,	String.class,	String.class	};
					createDocTypeMethod = domImplClass.getMethod("createDocumentType", DOCTYPE_SIG);
					Logger.debug("WBXML", "createDocumentType() method ready");
				} catch (NoSuchMethodException nsme) {
					Log.e("WBXML", "createDocumentType() method not found", nsme);
				}
				
				try {	Class<?>[] DOCUMENT_SIG = new Class[] {	String.class,	String.class,	DocumentType.class	};
					createDocumentMethod = domImplClass.getMethod("createDocument", DOCUMENT_SIG);
					Logger.debug("WBXML", "createDocument() method ready");
				} catch (NoSuchMethodException nsme) {
					Log.e("WBXML", "createDocument() method not found", nsme);
				}
			}
		} catch (ClassNotFoundException cnfe) {
			Log.e("WBXML", "org.apache.harmony.xml.dom.DOMImplementationImpl class not found", cnfe);
		}
		// Delimiter size not yet measured; readInlineString fills it in on first use.
		delimiterLength = -1;
	}
	
	// DOM implementation accessed by reflection
	Class<?> domImplClass = null;
	Method getInstanceMethod = null;
	Method createDocTypeMethod = null;
	Method createDocumentMethod = null;
	/**
	 * Instance from getInstance, obtained in INIT; stays null if that call fails.
	 */
	Object domImpl = null;


	@Override
	public void handleMessage(Message msg) {
		Short pid = null;
		Object ret = null;
		
	    Log.d("WBXML", "decode process "+msg.what);
		switch (msg.what) {
		case INIT:
			// The request supplies the bytes, the dictionary callback, the reply message and the
			// prefix; the cursor and the error are reset for the new input.
			DecodeRequest decodeRequest = (DecodeRequest) msg.obj;

			documentPrefix = decodeRequest.publicId;
			data = decodeRequest.data;
			tagDictionary = decodeRequest.callback;
			replyMessage = decodeRequest.response;
			
			position = 0;
			error = null;
			
			try {
				if (getInstanceMethod != null) {
					domImpl = getInstanceMethod.invoke(null, null);
				}
			} catch(Exception e) {
				Log.e("WBXML", "invoke exception", e);
			}
			
			// A HEAD request reads the header first; any other type goes straight to TREE, which
			// reads the body from offset 0 with the header fields not set by this request.
			if (decodeRequest.type == DecodeType.HEAD) {
				sendEmptyMessage(HEADER);
			} else {
				sendEmptyMessage(TREE);
			}
			break;
			
		case HEADER:
			if (error == null) {
				Logger.debug("WBXML", "    read "+position+": Version");
				// High nibble plus one is the major version and the low nibble is the minor, so
				// 0x03 gives "1.3" and 0x12 gives "2.2".
				short ver = readByte();
				if (ver >= 0) {
				    xmlVersion = String.valueOf(((ver)>>4)+1)+"."+((ver)&0x0F);
				} else {
					error = new Exception("Incorrect data length ver");
				}
			}
			if (error == null) {
				Logger.debug("WBXML", "    read "+position+": Public ID");
				short head = readByte(); // index of known public id, or index into stringtable
				if (head > 0) {
					
					// A non-zero first byte starts a known public id written as a multi-byte
					// integer, so the cursor steps back to read it whole; for example 0x81 0x02
					// gives (1<<7)|2 = 130.
					position --;
					long pidVerify = readMultiByteInt();
					if (pidVerify > 0) {
						Long idIndex = new Long(pidVerify);
						// An id missing from the decoder's table gives an empty public id, not an
						// error.
						if (WbxmlDecoder.publicIds.containsKey(idIndex)) {
							publicId = (String) WbxmlDecoder.publicIds.get(idIndex);
						} else {
							Logger.debug("WBXML", "    public id "+idIndex+" unknown");
							publicId = ""; // unknown type
						}
					} else if (pidVerify == 0) {
						pid = new Short((short)0);
					} else {
						error = new Exception("Incorrect data length pid");
					}
				} else if (head == 0) {
					// A zero byte means the public id is a table string whose offset follows; it
					// can only be resolved after the string table below has been read.
					long pidIdx = readMultiByteInt(); // index into string table
					if (pidIdx >= 0 && pidIdx <= Short.MAX_VALUE) {
						pid = new Short((short)pidIdx);
					} else {
						error = new Exception("Incorrect data length pid");
					}
				} else {
					error = new Exception("Incorrect data length pid head");
				}
			}

			if (error == null) {
				Logger.debug("WBXML", "    read "+position+": CharacterSet");
				// MIBenum 0 or an unmapped value decodes as UTF-8 and records the charset name as
				// "unknown"; a negative result means the integer ran past the data.
				long mibEnum = readMultiByteInt();
				boolean unknown = false;
				
				if (mibEnum > 0) {
					charsetName = CharsetMibEnum.getCharsetName(mibEnum);
						
					if (charsetName == null) {
						Logger.debug("WBXML", "    MIBenum "+mibEnum+" unknown");
						unknown = true;
					}
					charsetEncoding = unknown ? "UTF-8" : charsetName;
				} else if (mibEnum == 0) {
					charsetEncoding = "UTF-8";
					unknown = true;
				} else {
					error = new Exception("Incorrect data length char");
				}
				
				if (unknown) {
					charsetName ="unknown";
				}
				stringDelimiter = (char) 0;
			}
			if (error == null) {
				Logger.debug("WBXML", "    read "+position+": String table");
				// With length 0 every lookupString call returns null, because no index is below
				// stringTableLength.
				stringTableLength = readMultiByteInt();
				if (stringTableLength > 0) {	
					// Table length is given in bytes
					long endPos = Math.min(position + stringTableLength, data.length);
					
					try {
						// decode exactly the bytes of the table
						stringTable = new String(data, position, (int)(endPos - position), charsetEncoding);
						byte[] strTblBytes = stringTable.getBytes();
						Logger.debug("WBXML", "    strtbl "+stringTableLength+" read from "+position+" len "+(int)(endPos - position)+" get "+stringTable.length()+"(bytes "+strTblBytes.length+")");
						
						// The cursor moves by the byte length, not the decoded char count, so the
						// body starts right after the table.
						position = (int)endPos;
					} catch (Exception e) {
						Logger.debug("WBXML", "    strtbl creation exception: "+e);
						error = new Exception("Incorrect data strtbl "+stringTableLength+" ");
					}
				} else if (stringTableLength != 0) {
					error = new Exception("Incorrect data length tbl head");
				}
			}
			
			// Done only now because an indexed public id needs the string table.
			if (error == null && pid != null) {
				publicId = lookupString(pid);
				if (publicId == null) {
					error = new Exception("Incorrect data length pid tbl "+pid);
				}
			}
			
			// On error TREE is skipped, but FINISH still runs so the caller always gets a reply.
			sendEmptyMessage((error == null) ? TREE : FINISH);
			break;
		case TREE:
			if (error == null) {
				try{
					// Without all the reflected DOM parts no document is made, and the check below
					// turns that into an error.
					if (domImpl != null && createDocTypeMethod != null && createDocumentMethod != null) {
						// Document type named from the prefix, with the header's public id (null
						// when HEADER did not run) and no system id.
						Object[] docTypeParam = new Object[]{	"wbxml_" + ((documentPrefix != null) ? documentPrefix : ""),
																publicId,
																null	};
				    	DocumentType docType = (DocumentType)createDocTypeMethod.invoke(domImpl, docTypeParam);

						Object[] docParam = new Object[] {null, null, docType};
						document = (Document)createDocumentMethod.invoke(domImpl, docParam);
					}

				} catch(Exception e) {
					Log.e("WBXML", "invoke exception", e);
				}
				if (document == null) 	error = new Exception("Incorrect data doc type");
				if (error == null) {
					// The document is the first parent: readElement appends each element to
					// currentNode.
					currentNode = document;
					document.setXmlVersion(xmlVersion);
				}
			}
			if (error == null) {
				try {
					readBody("Incorrect data body");
				} catch (Exception e) {
					error = e;
				} catch (StackOverflowError soe) {
					Log.e("WBXML", "element nesting too deep", soe);
					error = new Exception("Incorrect data body nesting");
				}
				
				if (error == null) {
					// readBody pushes back any byte it did not use, so a byte here is data after
					// the body; it is logged, not treated as an error.
					if (readByte() >= 0) { // trailing data after the body
						Log.w("WBXML", "remaining data len="+(data.length - (position-1)));
						WbxmlDecoder.logNode(document, "");
					} else {
						WbxmlDecoder.logNode(document, "");
					}
				}
			}
			sendEmptyMessage(FINISH);
			break;
		case FINISH:
			if (error != null) {
				Logger.debug("WBXML", "Error="+error);
			}
			// On error the result is ret, which is null here, together with the error.
			MessageResult.wrap(replyMessage, (error == null) ? document : ret, error);
			replyMessage.sendToTarget();
			// The thread is quit in a separate message, after the reply has been queued.
			sendEmptyMessage(FINISH_LOOP);
			break;
		case FINISH_LOOP:
			owner.thread.quit();
			break;
		}
	}
	
	/**
	 * Returns the next byte as 0..255 and advances, or returns -1 at the end without moving;
	 * callers therefore hold bytes in a short and test for a negative value.
	 */
	private short readByte() {
		if (data.length <= position) {
			return -1;
		}
		short ret = (short)(data[position] & 0x0FF);
		position ++;

		return ret;
	}
	
	// assume maximum length of a MB uint32 is limited to 5 octets
	// Use long instead of int for easy check of -1
	private long readMultiByteInt() {
		long value = 0;
		boolean carry = true;
		int length = 5;

		// Big-endian groups of 7 bits, where a set high bit means more bytes follow; for example
		// 0x83 0x7F gives (3<<7)|0x7F = 511. Running off the data, or five bytes that all have the
		// high bit set, gives -1.
		while(length > 0 && carry) {
			if (data.length <= position) {
				return -1;
			}
			value = (value << 7) | (data[position] & 0x7F);
			carry = (data[position] & 0x80) != 0;
			length --;
			position ++;
		}
		return (!carry && length >= 0) ? value : -1;
	}

	/**
	 * Returns the entry that starts at char offset index, up to the next delimiter or the end of
	 * the table; for the table "ab\0cd\0", index 0 gives "ab", 3 gives "cd" and 2 gives "". An
	 * index out of range gives null.
	 */
	private String lookupString(long index) {
		if (index < stringTableLength && index <= stringTable.length()) {
			for(int i = (int)index; i < stringTable.length(); ++i) {
				if (stringTable.charAt(i) == stringDelimiter) {
					return (i == (int)index) ? "" : stringTable.substring((int)index, i);
				}
			}
			return stringTable.substring((int)index);
		} else {
			return null;
		}
	}
	
	/**
	 * Page 0 until a SWITCH_PAGE token sets pageIndex.
	 */
	private short currentPage() { 
		return ((pageIndex != null) ? pageIndex.shortValue() : 0);
	}
	
	
	/**
	 * SWITCH_PAGE (0) consumes the page byte after it and makes that the current page, throwing if
	 * the byte is missing; any other token returns false and reads nothing.
	 */
	private boolean readSwitchPage(short ele, String errContext) throws Exception {
		boolean switched = true;
		if (ele == 0) {
			short subid = readByte();
			if (subid < 0) {
				throw new Exception(errContext+" pageIndex");
			}
			Logger.debug("WBXML", "Switch to page "+subid+" - "+position);
			pageIndex = new Short(subid);
		} else {
			switched = false;
		}
		return switched;
	}
	private String readStringTableRef(String errContext) throws Exception {
		// A one-byte offset, so only table offsets 0..255 can be reached this way.
		short idx = readByte(); // length is fixed to 1 octet
		if (idx < 0) {
			throw new Exception(errContext);
		}
		return lookupString(idx);
	}
	
	/**
	 * LITERAL (4) reads a table offset and stores the string in entry.name; other tokens return
	 * false without reading.
	 */
	private boolean readStringTableLiteral(short ele, AttrEntry entry, String errContext) throws Exception {
		boolean literal = true;
		if (ele == 4) { // string identified by string table index
			String str = readStringTableRef(errContext+" tblIdx");
			Logger.debug("WBXML", "String(L):"+str+". - "+position);
			entry.name = str;
		} else {
			literal = false;
		}
		return literal;
	}
	/**
	 * Fills attr.values: values[0] is the attribute name, or null to append to the attribute
	 * before it, and values[1] is an optional value prefix, as readAttribute uses them. A LITERAL
	 * gives only the name from the table; a page switch is consumed before the token. On a
	 * mismatch, err true throws and err false restores the cursor and returns false.
	 */
	private boolean readAttrStart(short ele, boolean err, AttrEntry attr, String errContext) throws Exception {
		Logger.debug("WBXML", "    read(p) "+(position-1)+": AttrStart    after ["+WbxmlDecoder.toHex(ele)+"]");
		
		boolean ret = false;
		int start = position;
		AttrEntry constant = new AttrEntry(this); // will be drop
		if (readStringTableLiteral(ele, constant, errContext + " lt[" + WbxmlDecoder.toHex(ele) + "]")) {
			attr.values = new String[2];
			attr.values[0] = constant.name;
			return true;
		} else if  (readSwitchPage(ele, errContext + " pg[" + WbxmlDecoder.toHex(ele) + "]")) {
			ele = readByte();
		}
				
		// Tokens 0..127 other than END and LITERAL are looked up in the callback under the current
		// element's name and code page.
		if (ele >= 0 && ele < 128 && ele != 4 && ele != 1) { // attribute start token from the code page
			Logger.debug("WBXML", "    read(p) "+(position-1)+": AttrStart within ["+currentNode.getNodeName()+"/"+WbxmlDecoder.toHex(ele)+"]");
			attr.values = tagDictionary.tokenToValues(currentNode.getNodeName(), (byte)ele, currentPage());
			if (attr.values == null) {
				if (err) {
					throw new Exception(errContext+" not-match["+WbxmlDecoder.toHex(ele)+"]"); // Incorrect data
				} else {
					position = start;
					return ret;
				}
			}
			ret = true;
		} else if(err) {
			throw new Exception(errContext+" no["+WbxmlDecoder.toHex(ele)+"]"); // Incorrect data
		} else {
			position = start;
		}
		return ret;
	}

	/**
	 * STR_I (3) decodes the rest of the data, cuts it at the first NUL and advances the cursor by
	 * the string's re-encoded byte length plus the delimiter size; for example UTF-8 bytes 'h' 'i'
	 * 0 move it by 2 + 1 = 3. STR_T (0x83) reads a multi-byte table offset instead.
	 */
	private boolean readInlineString(short ele, AttrEntry entry, String errContext) throws Exception {
		String str;
		
		if (ele == 3) { // string comes end with '\000'
			try {
				str = new String(data, position, data.length - position, charsetEncoding);
				
				int endPos = str.indexOf(stringDelimiter);
				// "UTF-16" would count a byte-order mark that the data does not hold
				String byteEncoding = "UTF-16".equalsIgnoreCase(charsetEncoding) ? "UTF-16BE" : charsetEncoding;
				if (endPos >= 0) {
					// delimiter length in bytes depends on the encoding
					if (delimiterLength < 0) {
						// Measured once per handler from the decoded NUL and reused for every
						// later string.
						delimiterLength = str.substring(endPos, endPos+1).getBytes(byteEncoding).length;
						Logger.debug("WBXML", "    string ending bytes "+delimiterLength);
					}
					if (endPos == 0) {
						str = "";
					} else {		
						str = str.substring(0, endPos);
						
						byte[]strBytes = str.getBytes(byteEncoding);
						Logger.debug("WBXML", "    string bytes "+strBytes.length);
					
						position += strBytes.length;
					}
					position += delimiterLength;
				} else {
					// Without a terminator the string runs to the end of the data and the cursor
					// moves to the end.
					position = data.length;
				}
				Logger.debug("WBXML", "String(I):"+str+". - "+position);
			} catch (Exception e) {
				throw new Exception(errContext+" "+e);
			}
		} else if (ele == (3 | 0x80)) { // string comes with multibyte index
			long strIdx = readMultiByteInt();
			if (strIdx < 0) {
				throw new Exception(errContext+" strIdx");
			}
			// An offset out of range gives a null string, not an error.
			str = lookupString(strIdx);
			Logger.debug("WBXML", "String(T):"+str+". - "+position);
		} else {
			return false;
		}
		entry.name = str;
		return true;
	}
	/**
	 * A null attribute or a null string leaves the value unchanged.
	 */
	private void appendAttrValue(Attr attr, String str) {
		if (attr != null && str != null) {
			attr.setValue(attr.getValue() + str);
		}
	}

	/**
	 * Reads one value token into attr. Strings and entities add text, opaque and extension tokens
	 * are consumed and add nothing, and a token of 128 or above is passed to the callback's
	 * matchAttribute for the current element. A miss restores the cursor and returns false; with
	 * err true most misses throw instead.
	 */
	private boolean readAttrValue(short ele, boolean err, Attr attr, String errContext) throws Exception {
		Logger.debug("WBXML", "    read(p) "+(position-1)+": AttrValue    after ["+WbxmlDecoder.toHex(ele)+"]");

		boolean ret = false;
		int start =	position;
		AttrEntry inlineValue = new AttrEntry(this);
		
		if (readInlineString(ele, inlineValue, errContext + " str[" + WbxmlDecoder.toHex(ele) + "]")) {
			appendAttrValue(attr, inlineValue.name);
			ret = true;
		} else if (readEntity(ele, inlineValue, errContext + " ent[" + WbxmlDecoder.toHex(ele) + "]")) {
			appendAttrValue(attr, inlineValue.name);
			ret = true;
		} else if (readOpaque(ele, errContext + " opq[" + WbxmlDecoder.toHex(ele) + "]")) {
			ret = true;
		} else if (readExtension(ele, err, errContext + " ext[" + WbxmlDecoder.toHex(ele) + "]")) {
			ret = true;
		} else if (readSwitchPage(ele, errContext + " pg[" + WbxmlDecoder.toHex(ele) + "]")) {
			ele = readByte();
			if (ele < 0) {
				if (err) {
					throw new Exception(errContext+" attrVl"); // Incorrect data
				}
				position = start;
				return ret;
			}
		}
		
		if (!ret) {
			if (ele >= 128) {
				// Values are resolved only for elements; under a processing instruction a value
				// token just fails to match, without an error.
				if (currentNode instanceof Element) {
				    Logger.debug("WBXML", "    read(p) "+(position-1)+": AttrValue within ["+((Element)currentNode).getNodeName()+"/"+WbxmlDecoder.toHex(ele)+"]");
					ret = tagDictionary.matchAttribute((Element)currentNode, attr, ele, currentPage());
					if (!ret && err) {
						throw new Exception(errContext+" attrVl dec["+WbxmlDecoder.toHex(ele)+"]"); // Incorrect data
					}
				} else if (currentNode instanceof ProcessingInstruction) {
					Logger.info("WBXML", "Unsupported - "+errContext+" PI["+WbxmlDecoder.toHex(ele)+"]"); // not ready for PI
					ret = false; // avoid error now
				} else {
					if (err) {
						throw new Exception(errContext+" attrVl el["+WbxmlDecoder.toHex(ele)+"]"); // Incorrect data
					}
				}
			} else if (err) {
				throw new Exception(errContext+" attrVlRange["+WbxmlDecoder.toHex(ele)+"]"); // Incorrect data
			}
		}
		if (!ret) {
			position = start;
		}
		return ret;
	}
	
	/**
	 * PI (0x43) reads one target-and-value group through readAttribute with err true, requires an
	 * END token after it and throws the result away. Other tokens return false without reading.
	 */
	private boolean readProcessingInstruction(short ele, String errContext) throws Exception {
		boolean pi = true;
		if (ele == 0x43) {
			Logger.debug("WBXML", "    read "+(position-1)+": PI");
				
			short end = readByte();
			if (end < 0) {
				throw new Exception(errContext+" start"); // Incorrect data
			}
			
			AttrEntry constant = new AttrEntry(this); // will be drop
			readAttribute(end, true, constant, errContext + " attr");

			end = readByte();
			if (end != 1) {
				throw new Exception(errContext+" end"); // Incorrect data
			}
			Logger.info("WBXML", "Unsupported - "+errContext+" PI");
			Logger.debug("WBXML", "^---- PI");

		} else {
			pi = false;
		}
		return pi;
   	}
	
	/**
	 * The low six bits pick the tag and the two high bits are the attribute and content flags that
	 * readElement reads, so 0x45 and 0xC5 both give tag 5. LITERAL takes the name from the table
	 * by a one-byte offset; any other token goes to the callback for the current page, and an
	 * unknown token returns false with the cursor unchanged.
	 */
	private boolean readTag(short ele, AttrEntry entry, String errContext ) throws Exception {
		Logger.debug("WBXML", "    read(p) "+(position-1)+": Tag    after ["+WbxmlDecoder.toHex(ele)+"]");
		String tag;
		
		ele = (short)(ele & 0x3F);
		if (ele == 4) { // tag comes with string index
			short idx = readByte(); // length is fixed to 1 octet
			if (idx < 0) {
				throw new Exception(errContext+" tblidx"); // Incorrect data
			}
			tag = lookupString(idx);
			Logger.debug("WBXML", "Tag(L):"+tag+".");
		} else {
			{
				int start = position;
				tag = tagDictionary.tokenToString((byte)ele, currentPage());
				
				if (tag == null) {
					position = start;
					return false;
				}
				Logger.debug("WBXML", "Tag:"+tag+".");
			}
		}
		entry.name = tag;
		return true;
	}

	/**
	 * Reads a start token and then value tokens until the next start token, END or LITERAL, which
	 * is pushed back for the caller. A start token with a name makes a new Attr; one with a null
	 * name appends to attr.attr, the attribute read before. The result is left in attr.attr for
	 * the caller to attach.
	 */
	private boolean readAttribute(short ele, boolean err, AttrEntry attr, String errContext) throws Exception {
		boolean ret = true;
		int start = position;
		AttrEntry constant = new AttrEntry(this); // will be drop
		Attr attribute = null;
		
		if (readAttrStart(ele, err, constant, errContext + " st[" + WbxmlDecoder.toHex(ele) + "]")) {
			Logger.debug("WBXML", "Attr:"+constant.values[0]+(constant.values[1] == null ? "" : ".="+constant.values[1])+".");
			if (constant.values[0] == null) { // just append to variable part from string table
				attribute = attr.attr;
				appendAttrValue(attribute, constant.values[1]);
			} else {
				attribute = document.createAttribute(constant.values[0]);
				// Keep pending to add to element until all appending to attribute is done
				attribute.setValue(constant.values[1] == null ? "" : constant.values[1]);
			}
		} else {
			return false;
		}
		
		int index = 0;
		ele = readByte();
		while(ele >= 0) {
			int tokenPos = position - 1;
			// END and LITERAL are kept out of readAttrStart, whose LITERAL branch would consume
			// the offset byte, so they end the value list and stay for the caller.
			if (ele != 1 && ele != 4 && readAttrStart(ele, false, constant, errContext + " st" + index + "[" + WbxmlDecoder.toHex(ele) + "]") == false) {
				if (readAttrValue(ele, err, attribute, errContext + " vl" + index + "[" + WbxmlDecoder.toHex(ele) + "]")) {
					ele = readByte();
					index ++;
				} else {
					if (err) {
						throw new Exception(errContext + " par vl"+index+"["+WbxmlDecoder.toHex(ele)+"]"); // Incorrect data
					} else {
						// Back to where this call began, just after the start token the caller
						// read.
						position = start;
						return false;
					}
				}
			} else {
				position = tokenPos; // leave the token for the caller
				ele = -1;
			}
		}
		ret = true;
		attr.attr = attribute;
		Logger.debug("WBXML", "attribute:"+attribute.getName()+"="+attribute.getValue()+".");

		return ret;
	}

	/**
	 * ENTITY (2) writes the multi-byte code point as four big-endian bytes, decodes them as UCS-4
	 * and keeps the chars of one code point; for example 0x81 0x20 gives 160, a no-break space.
	 */
	private boolean readEntity(short ele, AttrEntry entry, String errContext) throws Exception {
		boolean ret = true;
		
		if (ele == 2) { // character entity
			Logger.debug("WBXML", "    read "+(position-1)+": Entity");
			
			long code = readMultiByteInt();
			if (code < 0) {
				throw new Exception(errContext+" ent"); // Incorrect data
			}
			
			byte[] codeBytes = new byte[4];
			codeBytes[0] = (byte)((code >> 24) & 0xFF);
			codeBytes[1] = (byte)((code >> 16) & 0xFF);
			codeBytes[2] = (byte)((code >> 8) & 0xFF);
			codeBytes[3] = (byte)(code & 0xFF);

			String codeStr = new String(codeBytes, 0, 4, "ISO-10646-UCS-4");
			Logger.debug("WBXML", "Entity:"+codeStr+".");
			entry.name = codeStr.substring(0, Character.charCount(codeStr.codePointAt(0))); 	
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * OPAQUE (0xC3) reads a multi-byte length and skips that many bytes, throwing if the length is
	 * missing or runs past the data; the bytes are not added to the document.
	 */
	private boolean readOpaque(short ele, String errContext) throws Exception {
		boolean ret = true;
		
		if (ele == 0xC3) { // Opaque
			Logger.debug("WBXML", "    read "+(position-1)+": Opaque");
			
			long len = readMultiByteInt();
			if (len < 0) {
				throw new Exception(errContext+" len"); // Incorrect data
			}
			if (position + len > data.length) {
				throw new Exception(errContext+" len"+len); // Incorrect data
			}
			if (len > 0) {
				byte[] opaque = new byte[(int)len];
				System.arraycopy(data, position, opaque, 0, (int)len);
				position += (int)len;
			}
			
			Logger.info("WBXML", "Unsupported - "+errContext+" opaque"); // ignored
			Logger.debug("WBXML", "^---- opaque");
		} else {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Consumes an extension token, after an optional page switch. For 0x40-0x42 and 0xC0-0xC2 only
	 * the token byte is read, and 0x80-0x82 also read a multi-byte integer; each is logged as
	 * unsupported. Any other token restores the cursor and returns false.
	 */
	private boolean readExtension(short ele, boolean err, String errContext) throws Exception {
		boolean ret = true;

		Logger.debug("WBXML", "    read(p) "+(position-1)+": Extension    after ["+WbxmlDecoder.toHex(ele)+"]");
		
		int start = position;
		if (readSwitchPage(ele, errContext + " pg[" + WbxmlDecoder.toHex(ele) + "]")) {
			ele = readByte();
			if (ele < 0) {
				if (err) {
					throw new Exception(errContext+" ext"); // Incorrect data
				}
				position = start;
				return false;
			}
		}
		
		switch(ele) {
		case 0x40:
			Logger.info("WBXML", "Unsupported - "+errContext+" extension["+WbxmlDecoder.toHex(ele)+"]");
			break;
		case 0x80:
			if (readMultiByteInt() >= 0) {
				Logger.info("WBXML", "Unsupported - "+errContext+" extension skip["+WbxmlDecoder.toHex(ele)+"]");
				break;
			} else {
				if (err) {
					throw new Exception(errContext+" ext"); // Incorrect data
				}
				position = start;
				return false;
			}
		case 0xC0:
			Logger.info("WBXML", "Unsupported - "+errContext+" extension skip["+WbxmlDecoder.toHex(ele)+"]");
			break;
		case 0x41:
			Logger.info("WBXML", "Unsupported - "+errContext+" extension["+WbxmlDecoder.toHex(ele)+"]");
			break;
		case 0x81:
			if (readMultiByteInt() < 0) {
				if (err) {
					throw new Exception(errContext+" ext"); // Incorrect data
				}
				position = start;
				return false;
			}
			Logger.info("WBXML", "Unsupported - "+errContext+" extension skip["+WbxmlDecoder.toHex(ele)+"]");
			break;
		case 0xC1:
			Logger.info("WBXML", "Unsupported - "+errContext+" extension skip["+WbxmlDecoder.toHex(ele)+"]");
			break;
		case 0x42:
			Logger.info("WBXML", "Unsupported - "+errContext+" extension["+WbxmlDecoder.toHex(ele)+"]");
			break;
		case 0x82:
			if (readMultiByteInt() < 0) {
				if (err) {
					throw new Exception(errContext+" ext"); // Incorrect data
				}
				position = start;
				return false;
			}
			Logger.info("WBXML", "Unsupported - "+errContext+" extension skip["+WbxmlDecoder.toHex(ele)+"]");
			break;
		case 0xC2:
			Logger.info("WBXML", "Unsupported - "+errContext+" extension skip["+WbxmlDecoder.toHex(ele)+"]");
			break;	
		default:
			ret = false;
			position = start;
			break;
		}
		if (ret) {
			Logger.debug("WBXML", "^---- extension"); // ignored
		}
		return ret;
	}
	/**
	 * Tries each content form in turn: inline string, entity, opaque, processing instruction,
	 * extension, then a nested element one level deeper. Strings and entities are read but not
	 * added to the tree. A page switch before a tag gets past readExtension, which restores the
	 * cursor, and is read again by readElement.
	 */
	private boolean readContent(short ele, boolean err, int depth, String errContext) throws Exception {
		boolean ret = false;
		
		Logger.debug("WBXML", "    read(p) "+(position-1)+": Content    after ["+WbxmlDecoder.toHex(ele)+"]");
		
		int start =	position;
		AttrEntry constant = new AttrEntry(this);
		if (readInlineString(ele, constant, errContext + " str[" + WbxmlDecoder.toHex(ele) + "]")) {
			Logger.info("WBXML", "Unsupported - "+errContext+" Content skip");
			ret = true;
		} else if (readEntity(ele, constant, errContext + " ent[" + WbxmlDecoder.toHex(ele) + "]")) {
			Logger.info("WBXML", "Unsupported - "+errContext+" Content skip");
			ret = true;
		} else if (readOpaque(ele, errContext + " opq[" + WbxmlDecoder.toHex(ele) + "]")) {
			ret = true;
		} else if (readProcessingInstruction(ele, errContext + " pi[" + WbxmlDecoder.toHex(ele) + "]")) {
			ret = true;
		} else if (readExtension(ele, err, errContext + " ext[" + WbxmlDecoder.toHex(ele) + "]")) {
			ret = true;
		} else if (readElement(ele, err, depth + 1, errContext + " elm[" + WbxmlDecoder.toHex(ele) + "]")) {	
			ret = true;			
		}
		
		return ret;
	}

	/**
	 * Reads an optional page switch and a tag; then, if bit 0x80 is set, an attribute list ended
	 * by END, and if bit 0x40 is set, content items ended by END. While these are read,
	 * currentNode is the new element, so nested elements and attribute lookups use it as parent. A
	 * malformed element throws when err is true, otherwise it restores the cursor and returns
	 * false.
	 */
	private boolean readElement(short ele, boolean err, int depth, String errContext) throws Exception {
		Logger.debug("WBXML", "    read(p) "+(position-1)+": Element("+depth+")    after ["+WbxmlDecoder.toHex(ele)+"]");
		int start = position;
		
		if (readSwitchPage(ele, errContext + " pg[" + WbxmlDecoder.toHex(ele) + "]")) {
			ele = readByte();
		}
		if (ele < 0) {
			if (err) {
				throw new Exception(errContext+" pg idx"); // Incorrect data
			}
			position = start;
			return false;
		}
		
		AttrEntry constant = new AttrEntry(this);
		if (!readTag(ele, constant, errContext + " stag[" + WbxmlDecoder.toHex(ele) + "]")) {
			if (err) {
				throw new Exception(errContext+" stag TAG:"+WbxmlDecoder.toHex(ele)); // Incorrect data
			}
			position = start;
			return false;
		}
			
		Element element = document.createElement(constant.name);
		Logger.debug("WBXML", "    read Element:"+constant.name+" - "+(start - 1));
		
		// For example 0xC5 has attributes and content, 0x45 has content only and 0x05 is empty.
		boolean attr = (ele & 0x80) != 0;
		boolean content = (ele & 0x40) != 0;
		
		do {
			if (attr || content) {
				Logger.debug("WBXML", "v---- Element("+depth+") Attribute("+(attr?"v":"x")+") or Content("+(content?"v":"x")+")["+WbxmlDecoder.toHex(ele)+"]");
				ele = readByte();
				if (ele < 0) {
					if (err) {
						throw new Exception(errContext+" contain:"+attr+","+content); // Incorrect data
					}
					position = start;
					return false;
				}
				
				Node parent = currentNode;
				currentNode = element;
				
				if (attr) {
					int index = 0;
					constant.attr = null;
					// The first attribute must parse or this throws; later ones are tried with err
					// false until END.
					readAttribute(ele, true, constant, errContext + " attr0[" + WbxmlDecoder.toHex(ele) + "]"); // No recover!!
					element.setAttributeNode(constant.attr);
					index ++;
					ele = readByte();
						
					while(ele >= 0 && ele != 1 && readAttribute(ele, false, constant, errContext + " attr" + index + "[" + WbxmlDecoder.toHex(ele) + "]")) {
						element.setAttributeNode(constant.attr);
						index ++;
						ele = readByte();
					}
					
					if (ele != 1) {
						if (err) {
							throw new Exception(errContext+" attr"+index+" end at ["+WbxmlDecoder.toHex(ele)+"]"); // Incorrect data
						}
						position = start;
						currentNode = parent;
						return false;
					}
					ele = readByte();
					Logger.debug("WBXML", "^---- Attr XML");
				}
				if (content) {
					int index = 0;
					boolean endCont = true;
					do {
						endCont = false;
						// err false lets an unknown token stop the loop instead of throwing; the
						// checks below decide what to do with it.
						while(ele >= 0 && ele != 1 && readContent(ele, false, depth, errContext + " cont" + index + "[" + WbxmlDecoder.toHex(ele) + "]")) {
							index ++;
							ele = readByte();
						}
						
						if (ele == 1) {
							ele = readByte();
						} else if (ele >= 0 || index == 0) {
							String msg = errContext + " cont" + index + " end at ["+WbxmlDecoder.toHex(ele)+"]";
							
							int skip = 0;
							// Only nested elements skip bytes up to the next END, log them and go
							// on reading content; at the root the token is an error or a rollback.
							if (depth > 0) {
								// skip unknown content up to the end token
								while(ele >= 0 && ele != 1) {
									skip ++;
									index ++;
									ele = readByte();
								}
								if (ele == 1) {
									skip ++;
									index ++;
									endCont = true;
									ele = readByte();
								}
							}
							if (endCont) {
								Log.w("WBXML", msg+" skip "+skip);
							} else if (err) {
								throw new Exception(msg); // Incorrect data
							} else {
								position = start;
								currentNode = parent;
								return false;
							}
						}
					} while(endCont);
					Logger.debug("WBXML", "^---- Content XML");
				}
				
				// The byte after END belongs to the caller, whose loop reads it again, so it is
				// pushed back when present.
				if (ele >= 0) {
					position --; // push back the token for the caller
				}
				currentNode = parent;
			}
			
			// Attached only once fully read, so an element rolled back above never enters the
			// tree.
			currentNode.appendChild(element); // add to parent
			
			Logger.debug("WBXML", "^---- Element("+depth+") "+element.getTagName()+" XML - "+position);
		} while(false);

		return true;
	}
	
	/**
	 * Reads leading processing instructions, then the single root element at depth 0 with err
	 * true, then trailing processing instructions. The first byte that is not a PI is pushed back
	 * so TREE can detect data after the body. Throws if the data ends before the root element.
	 */
	private boolean readBody(String errContext) throws Exception {
		Logger.debug("WBXML", "    read Body - "+position);
		short ele = readByte();
		int index = 0;
		
		while(ele >= 0 && readProcessingInstruction(ele, errContext + " pi hd"+index)) {
			index ++;
			ele = readByte();
		}
		
		if (ele < 0) {
			throw new Exception(errContext+" pi"+index);
		}
		
		readElement(ele, true, 0, errContext + " el");
		
		ele = readByte();
		index = 0;
		while(ele >= 0 && readProcessingInstruction(ele, errContext + " pi tl"+index)) {
			index ++;
			ele = readByte();			
		}
		
		if (ele >= 0) { // revert back for check of tailing data so far
			position --;
		}
		Logger.debug("WBXML", "^---- body - "+position);

		return true;
	}
}
