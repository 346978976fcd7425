/*
 * Maps WBXML tokens of a provisioning document to element names, attribute names and attribute
 * values through the three callback methods it implements. Every lookup keys on the code page and
 * token together. tokenToString reads the tagNames map with the integer page<<8|token.
 * tokenToValues and matchAttribute turn that number into a zero-padded "0xPPTT" string and search
 * String arrays row by row. tokenToValues picks one array by the enclosing tag name and returns an
 * attribute name with an optional value prefix. matchAttribute appends value text onto a DOM Attr,
 * so successive value tokens concatenate. All tables are static; instances hold no state.
 */
package com.htc.omacp;

import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class WbxmlTagTable implements WbxmlCallback
{
    public WbxmlTagTable()
    {
    }

    /**
     * Element names keyed by the integer page<<8|token, filled by the static block below; the map
     * is raw, so tokenToString casts what it gets.
     */
    private static HashMap tagNames = new HashMap();
    /**
     * Rows in these tables are {code, attribute name, value prefix or null}, where code is "0x"
     * plus four hex digits with the page in the first two. For wap-provisioningdoc, 0x45 on page 0
     * names a version attribute with no value and 0x46 names it with value 1.0.
     */
    private static final String[][] docAttributes =
    {
        {
            "0x0045", "version", null
        },
        {
            "0x0046", "version", "1.0"
        }
    };
    /**
     * Rows for the type attribute of a characteristic element; the page 1 codes (0x01NN) add
     * APPLICATION, APPADDR, APPAUTH and RESOURCE. Row order does not matter, since findEntry scans
     * until the first equal code.
     */
    private static final String[][] characteristicTypes =
    {
        {
            "0x0050", "type", null
        },
        {
            "0x0051", "type", "PXLOGICAL"
        },
        {
            "0x0052", "type", "PXPHYSICAL"
        },
        {
            "0x0053", "type", "PORT"
        },
        {
            "0x0054", "type", "VALIDITY"
        },
        {
            "0x0055", "type", "NAPDEF"
        },
        {
            "0x0056", "type", "BOOTSTRAP"
        },
        {
            "0x0057", "type", "VENDORCONFIG"
        },
        {
            "0x0058", "type", "CLIENTIDENTITY"
        },
        {
            "0x0059", "type", "PXAUTHINFO"
        },
        {
            "0x005A", "type", "NAPAUTHINFO"
        },
        {
            "0x005B", "type", "ACCESS"
        },
        {
            "0x0150", "type", null
        },
        {
            "0x0153", "type", "PORT"
        },
        {
            "0x0158", "type", "CLIENTIDENTITY"
        },
        {
            "0x0155", "type", "APPLICATION"
        },
        {
            "0x0156", "type", "APPADDR"
        },
        {
            "0x0157", "type", "APPAUTH"
        },
        {
            "0x0159", "type", "RESOURCE"
        }
    };
    /**
     * Rows for parm elements. Most give the name attribute with a fixed parm name; for example,
     * 0x08 on page 0 yields {name, NAP-ADDRESS}. 0x05 and 0x06, and 0x0105 and 0x0106 on page 1,
     * give the name or value attribute with a null prefix, that is, with no text.
     */
    private static final String[][] parmNames =
    {
        {
            "0x0005", "name", null
        },
        {
            "0x0006", "value", null
        },
        {
            "0x0007", "name", "NAME"
        },
        {
            "0x0008", "name", "NAP-ADDRESS"
        },
        {
            "0x0009", "name", "NAP-ADDRTYPE"
        },
        {
            "0x000A", "name", "CALLTYPE"
        },
        {
            "0x000B", "name", "VALIDUNTIL"
        },
        {
            "0x000C", "name", "AUTHTYPE"
        },
        {
            "0x000D", "name", "AUTHNAME"
        },
        {
            "0x000E", "name", "AUTHSECRET"
        },
        {
            "0x000F", "name", "LINGER"
        },
        {
            "0x0010", "name", "BEARER"
        },
        {
            "0x0011", "name", "NAPID"
        },
        {
            "0x0012", "name", "COUNTRY"
        },
        {
            "0x0013", "name", "NETWORK"
        },
        {
            "0x0014", "name", "INTERNET"
        },
        {
            "0x0015", "name", "PROXY-ID"
        },
        {
            "0x0016", "name", "PROXY-PROVIDER-ID"
        },
        {
            "0x0017", "name", "DOMAIN"
        },
        {
            "0x0018", "name", "PROVURL"
        },
        {
            "0x0019", "name", "PXAUTH-TYPE"
        },
        {
            "0x001A", "name", "PXAUTH-ID"
        },
        {
            "0x001B", "name", "PXAUTH-PW"
        },
        {
            "0x001C", "name", "STARTPAGE"
        },
        {
            "0x001D", "name", "BASAUTH-ID"
        },
        {
            "0x001E", "name", "BASAUTH-PW"
        },
        {
            "0x001F", "name", "PUSHENABLED"
        },
        {
            "0x0020", "name", "PXADDR"
        },
        {
            "0x0021", "name", "PXADDRTYPE"
        },
        {
            "0x0022", "name", "TO-NAPID"
        },
        {
            "0x0023", "name", "PORTNBR"
        },
        {
            "0x0024", "name", "SERVICE"
        },
        {
            "0x0025", "name", "LINKSPEED"
        },
        {
            "0x0026", "name", "DNLINKSPEED"
        },
        {
            "0x0027", "name", "LOCAL-ADDR"
        },
        {
            "0x0028", "name", "LOCAL-ADDRTYPE"
        },
        {
            "0x0029", "name", "CONTEXT-ALLOW"
        },
        {
            "0x002A", "name", "TRUST"
        },
        {
            "0x002B", "name", "MASTER"
        },
        {
            "0x002C", "name", "SID"
        },
        {
            "0x002D", "name", "SOC"
        },
        {
            "0x002E", "name", "WSP-VERSION"
        },
        {
            "0x002F", "name", "PHYSICAL-PROXY-ID"
        },
        {
            "0x0030", "name", "CLIENT-ID"
        },
        {
            "0x0031", "name", "DELIVERY-ERR-SDU"
        },
        {
            "0x0032", "name", "DELIVERY-ORDER"
        },
        {
            "0x0033", "name", "TRAFFIC-CLASS"
        },
        {
            "0x0034", "name", "MAX-SDU-SIZE"
        },
        {
            "0x0035", "name", "MAX-BITRATE-UPLINK"
        },
        {
            "0x0036", "name", "MAX-BITRATE-DNLINK"
        },
        {
            "0x0037", "name", "RESIDUAL-BER"
        },
        {
            "0x0038", "name", "SDU-ERROR-RATIO"
        },
        {
            "0x0039", "name", "TRAFFIC-HANDL-PRIO"
        },
        {
            "0x003A", "name", "TRANSFER-DELAY"
        },
        {
            "0x003B", "name", "GUARANTEED-BITRATE-UPLINK"
        },
        {
            "0x003C", "name", "GUARANTEED-BITRATE-DNLINK"
        },
        {
            "0x003D", "name", "PXADDR-FQDN"
        },
        {
            "0x003E", "name", "PROXY-PW"
        },
        {
            "0x003F", "name", "PPGAUTH-TYPE"
        },
        {
            "0x0047", "name", "PULLENABLED"
        },
        {
            "0x0048", "name", "DNS-ADDR"
        },
        {
            "0x0049", "name", "MAX-NUM-RETRY"
        },
        {
            "0x004A", "name", "FIRST-RETRY-TIMEOUT"
        },
        {
            "0x004B", "name", "REREG-THRESHOLD"
        },
        {
            "0x004C", "name", "T-BIT"
        },
        {
            "0x004E", "name", "AUTH-ENTITY"
        },
        {
            "0x004F", "name", "SPI"
        },
        {
            "0x0105", "name", null
        },
        {
            "0x0106", "value", null
        },
        {
            "0x0107", "name", "NAME"
        },
        {
            "0x0114", "name", "INTERNET"
        },
        {
            "0x011C", "name", "STARTPAGE"
        },
        {
            "0x0122", "name", "TO-NAPID"
        },
        {
            "0x0123", "name", "PORTNBR"
        },
        {
            "0x0124", "name", "SERVICE"
        },
        {
            "0x012E", "name", "AACCEPT"
        },
        {
            "0x012F", "name", "AAUTHDATA"
        },
        {
            "0x0130", "name", "AAUTHLEVEL"
        },
        {
            "0x0131", "name", "AAUTHNAME"
        },
        {
            "0x0132", "name", "AAUTHSECRET"
        },
        {
            "0x0133", "name", "AAUTHTYPE"
        },
        {
            "0x0134", "name", "ADDR"
        },
        {
            "0x0135", "name", "ADDRTYPE"
        },
        {
            "0x0136", "name", "APPID"
        },
        {
            "0x0137", "name", "APROTOCOL"
        },
        {
            "0x0138", "name", "PROVIDER-ID"
        },
        {
            "0x0139", "name", "TO-PROXY"
        },
        {
            "0x013A", "name", "URI"
        },
        {
            "0x013B", "name", "RULE"
        }
    };
    /**
     * Value rows are {code, name of the attribute or parm they belong to, value text}. A code
     * repeats under several names, so findValue needs the name to pick a row; 0x0087 gives E164
     * for ADDRTYPE, NAP-ADDRTYPE, PXADDRTYPE and LOCAL-ADDRTYPE alike. Codes written "0x--NN"
     * carry no page and match that token on any page. Some texts are fragments, such as "HTTP-"
     * and "BASIC" under AAUTHTYPE, which join when appended one after the other.
     */
    private static final String[][] attributeValues =
    {
        {
            "0x0085", "ADDRTYPE", "IPV4"
        },
        {
            "0x0086", "ADDRTYPE", "IPV6"
        },
        {
            "0x0087", "ADDRTYPE", "E164"
        },
        {
            "0x0088", "ADDRTYPE", "ALPHA"
        },
        {
            "0x0089", "ADDRTYPE", "APN"
        },
        {
            "0x008A", "ADDRTYPE", "SCODE"
        },
        {
            "0x008B", "ADDRTYPE", "TETRA-ITSI"
        },
        {
            "0x008C", "ADDRTYPE", "MAN"
        },
        {
            "0x0186", "ADDRTYPE", "IPV6"
        },
        {
            "0x0187", "ADDRTYPE", "E164"
        },
        {
            "0x0188", "ADDRTYPE", "ALPHA"
        },
        {
            "0x018D", "ADDRTYPE", "APPSRV"
        },
        {
            "0x018E", "ADDRTYPE", "OBEX"
        },
        {
            "0x0085", "NAP-ADDRTYPE", "IPV4"
        },
        {
            "0x0086", "NAP-ADDRTYPE", "IPV6"
        },
        {
            "0x0087", "NAP-ADDRTYPE", "E164"
        },
        {
            "0x0088", "NAP-ADDRTYPE", "ALPHA"
        },
        {
            "0x0089", "NAP-ADDRTYPE", "APN"
        },
        {
            "0x008A", "NAP-ADDRTYPE", "SCODE"
        },
        {
            "0x008B", "NAP-ADDRTYPE", "TETRA-ITSI"
        },
        {
            "0x008C", "NAP-ADDRTYPE", "MAN"
        },
        {
            "0x0186", "NAP-ADDRTYPE", "IPV6"
        },
        {
            "0x0187", "NAP-ADDRTYPE", "E164"
        },
        {
            "0x0188", "NAP-ADDRTYPE", "ALPHA"
        },
        {
            "0x018D", "NAP-ADDRTYPE", "APPSRV"
        },
        {
            "0x018E", "NAP-ADDRTYPE", "OBEX"
        },
        {
            "0x0085", "PXADDRTYPE", "IPV4"
        },
        {
            "0x0086", "PXADDRTYPE", "IPV6"
        },
        {
            "0x0087", "PXADDRTYPE", "E164"
        },
        {
            "0x0088", "PXADDRTYPE", "ALPHA"
        },
        {
            "0x0089", "PXADDRTYPE", "APN"
        },
        {
            "0x008A", "PXADDRTYPE", "SCODE"
        },
        {
            "0x008B", "PXADDRTYPE", "TETRA-ITSI"
        },
        {
            "0x008C", "PXADDRTYPE", "MAN"
        },
        {
            "0x0186", "PXADDRTYPE", "IPV6"
        },
        {
            "0x0187", "PXADDRTYPE", "E164"
        },
        {
            "0x0188", "PXADDRTYPE", "ALPHA"
        },
        {
            "0x018D", "PXADDRTYPE", "APPSRV"
        },
        {
            "0x018E", "PXADDRTYPE", "OBEX"
        },
        {
            "0x0085", "LOCAL-ADDRTYPE", "IPV4"
        },
        {
            "0x0086", "LOCAL-ADDRTYPE", "IPV6"
        },
        {
            "0x0087", "LOCAL-ADDRTYPE", "E164"
        },
        {
            "0x0088", "LOCAL-ADDRTYPE", "ALPHA"
        },
        {
            "0x0089", "LOCAL-ADDRTYPE", "APN"
        },
        {
            "0x008A", "LOCAL-ADDRTYPE", "SCODE"
        },
        {
            "0x008B", "LOCAL-ADDRTYPE", "TETRA-ITSI"
        },
        {
            "0x008C", "LOCAL-ADDRTYPE", "MAN"
        },
        {
            "0x0186", "LOCAL-ADDRTYPE", "IPV6"
        },
        {
            "0x0187", "LOCAL-ADDRTYPE", "E164"
        },
        {
            "0x0188", "LOCAL-ADDRTYPE", "ALPHA"
        },
        {
            "0x018D", "LOCAL-ADDRTYPE", "APPSRV"
        },
        {
            "0x018E", "LOCAL-ADDRTYPE", "OBEX"
        },
        {
            "0x--90", "CALLTYPE", "ANALOG-MODEM"
        },
        {
            "0x--91", "CALLTYPE", "V.120"
        },
        {
            "0x--92", "CALLTYPE", "V.110"
        },
        {
            "0x--93", "CALLTYPE", "X.31"
        },
        {
            "0x--94", "CALLTYPE", "BIT-TRANSPARENT"
        },
        {
            "0x--95", "CALLTYPE", "DIRECT-ASYNCHRONOUS-DATA-SERVICE"
        },
        {
            "0x--9A", "AUTHTYPE", "PAP"
        },
        {
            "0x--9B", "AUTHTYPE", "CHAP"
        },
        {
            "0x--9C", "AUTHTYPE", "HTTP-BASIC"
        },
        {
            "0x--9D", "AUTHTYPE", "HTTP-DIGEST"
        },
        {
            "0x--9E", "AUTHTYPE", "WTLS-SS"
        },
        {
            "0x--9F", "AUTHTYPE", "MD5"
        },
        {
            "0x--9A", "PXAUTH-TYPE", "PAP"
        },
        {
            "0x--9B", "PXAUTH-TYPE", "CHAP"
        },
        {
            "0x--9C", "PXAUTH-TYPE", "HTTP-BASIC"
        },
        {
            "0x--9D", "PXAUTH-TYPE", "HTTP-DIGEST"
        },
        {
            "0x--9E", "PXAUTH-TYPE", "WTLS-SS"
        },
        {
            "0x--9F", "PXAUTH-TYPE", "MD5"
        },
        {
            "0x--9A", "PPGAUTH-TYPE", "PAP"
        },
        {
            "0x--9B", "PPGAUTH-TYPE", "CHAP"
        },
        {
            "0x--9C", "PPGAUTH-TYPE", "HTTP-BASIC"
        },
        {
            "0x--9D", "PPGAUTH-TYPE", "HTTP-DIGEST"
        },
        {
            "0x--9E", "PPGAUTH-TYPE", "WTLS-SS"
        },
        {
            "0x--9F", "PPGAUTH-TYPE", "MD5"
        },
        {
            "0x--A2", "BEARER", "GSM-USSD"
        },
        {
            "0x--A3", "BEARER", "GSM-SMS"
        },
        {
            "0x--A4", "BEARER", "ANSI-136-GUTS"
        },
        {
            "0x--A5", "BEARER", "IS-95-CDMA-SMS"
        },
        {
            "0x--A6", "BEARER", "IS-95-CDMA-CSD"
        },
        {
            "0x--A7", "BEARER", "IS-95-CDMA-PACKET"
        },
        {
            "0x--A8", "BEARER", "ANSI-136-CSD"
        },
        {
            "0x--A9", "BEARER", "ANSI-136-GPRS"
        },
        {
            "0x--AA", "BEARER", "GSM-CSD"
        },
        {
            "0x--AB", "BEARER", "GSM-GPRS"
        },
        {
            "0x--AC", "BEARER", "AMPS-CDPD"
        },
        {
            "0x--AD", "BEARER", "PDC-CSD"
        },
        {
            "0x--AE", "BEARER", "PDC-PACKET"
        },
        {
            "0x--AF", "BEARER", "IDEN-SMS"
        },
        {
            "0x--B0", "BEARER", "IDEN-CSD"
        },
        {
            "0x--B1", "BEARER", "IDEN-PACKET"
        },
        {
            "0x--B2", "BEARER", "FLEX/REFLEX"
        },
        {
            "0x--B3", "BEARER", "PHS-SMS"
        },
        {
            "0x--B4", "BEARER", "PHS-CSD"
        },
        {
            "0x--B5", "BEARER", "TETRA-SDS"
        },
        {
            "0x--B6", "BEARER", "TETRA-PACKET"
        },
        {
            "0x--B7", "BEARER", "ANSI-136-GHOST"
        },
        {
            "0x--B8", "BEARER", "MOBITEX-MPAK"
        },
        {
            "0x--B9", "BEARER", "CDMA2000-1X-SIMPLE-IP"
        },
        {
            "0x--BA", "BEARER", "CDMA2000-1X-MOBILE-IP"
        },
        {
            "0x--C5", "LINKSPEED", "AUTOBAUDING"
        },
        {
            "0x--CA", "SERVICE", "CL-WSP"
        },
        {
            "0x--CB", "SERVICE", "CO-WSP"
        },
        {
            "0x--CC", "SERVICE", "CL-SEC-WSP"
        },
        {
            "0x--CD", "SERVICE", "CO-SEC-WSP"
        },
        {
            "0x--CE", "SERVICE", "CL-SEC-WTA"
        },
        {
            "0x--CF", "SERVICE", "CO-SEC-WTA"
        },
        {
            "0x--D0", "SERVICE", "OTA-HTTP-TO"
        },
        {
            "0x--D1", "SERVICE", "OTA-HTTP-TLS-TO"
        },
        {
            "0x--D2", "SERVICE", "OTA-HTTP-PO"
        },
        {
            "0x--D3", "SERVICE", "OTA-HTTP-TLS-PO"
        },
        {
            "0x0190", "AAUTHTYPE", ","
        },
        {
            "0x0191", "AAUTHTYPE", "HTTP-"
        },
        {
            "0x0192", "AAUTHTYPE", "BASIC"
        },
        {
            "0x0193", "AAUTHTYPE", "DIGEST"
        },
        {
            "0x00E0", "AUTH-ENTITY", "AAA"
        },
        {
            "0x00E1", "AUTH-ENTITY", "HA"
        },
        {
            "0x018D", "AAUTHLEVEL", "APPSRV"
        },
        {
            "0x018E", "AAUTHLEVEL", "OBEX"
        }
    };

    /**
     * Shifts the page into the high byte and ORs in the token; page 1, token 6 gives 262,
     * "characteristic". A key with no entry gives null. Because nToken is a byte, 0x80 or above
     * sign-extends to a negative int, and that key matches nothing.
     */
    @Override
	public String tokenToString(byte nToken, short nPage)
    {
        int _WORD0 = nPage << 8 | nToken;
        return (String)tagNames.get(Integer.valueOf(_WORD0));
    }

    /**
     * Returns a new two-element array {attribute name, value prefix} from the first row whose code
     * equals the page-and-token string, ignoring case, or null when no row matches.
     */
    private String[] findEntry(String[][] aInputArray, byte nToken, short nPage)
    {
        String[] aReturnArray = null;

        // Left-pad the hex token to the "0xNNNN" form used in the tables
        String _Wilcard = "0x0000";
        int subLenWildcard = _Wilcard.length();
        // nToken must be below 0x80. A negative byte sign-extends to eight hex digits, the
        // substring end on the next line turns negative, and substring throws
        // StringIndexOutOfBoundsException.
        String tokenStr = "0x" + Integer.toHexString(nPage << 8 | nToken);
        // The hex text has no leading zeros, so only as many characters of "0x0000" are kept as
        // digits are missing. Page 0, token 0x50 gives "50", keeps "0x00" and makes "0x0050"; page
        // 1, token 0x55 gives "155", keeps "0x0" and makes "0x0155".
        tokenStr = _Wilcard.substring(0, subLenWildcard - (tokenStr.length() - 2)) + tokenStr.substring(2);

        int i = 0;
        for (int size = aInputArray.length; i < size; i++)
        {
            String[] docEntry = aInputArray[i];
            if (tokenStr.compareToIgnoreCase(docEntry[0]) == 0)
            {
                aReturnArray = new String[2];
                // Copies columns 1 and 2 into a fresh array, leaving the static row untouched; a
                // null prefix, as in {"0x0050","type",null}, comes back as {type, null}.
                System.arraycopy(docEntry, 1, aReturnArray, 0, aReturnArray.length);
                break;
            }
        }
        return aReturnArray;
    }

    /**
     * Chooses the table by the enclosing tag's name, ignoring case: wap-provisioningdoc,
     * characteristic or parm. A null tag or any other name returns null with no lookup, as does a
     * token with no row. Tag characteristic, page 0, token 0x55 returns {type, NAPDEF}.
     */
    @Override
	public String[] tokenToValues(String nTag, byte nToken, short nPage)
    {
        String[] aReturnArray = null;

        if (nTag != null)
        {
            if (nTag.compareToIgnoreCase("wap-provisioningdoc") == 0)
            {
                aReturnArray = findEntry(docAttributes, nToken, nPage);
            }
            else if (nTag.compareToIgnoreCase("characteristic") == 0)
            {
                aReturnArray = findEntry(characteristicTypes, nToken, nPage);
            }
            else if (nTag.compareToIgnoreCase("parm") == 0)
            {
                aReturnArray = findEntry(parmNames, nToken, nPage);
            }
        }

        return aReturnArray;
    }

    /**
     * Returns a copy of the text from the first row whose code equals either the full
     * page-and-token form or the page-free form, and whose name equals nName, both ignoring case;
     * null if none. Callers check nName for null, since compareToIgnoreCase throws on a null
     * argument.
     */
    private String findValue(String[][] aInputArray, String nName, short nToken, short nPage)
    {
        String aReturnString = null;

        // Full token including the code page, and the page-independent "0x--NN" form
        String _Wilcard = "0x0000";
        int subLenWildcard = _Wilcard.length();
        String tokenStr = "0x" + Integer.toHexString(nPage << 8 | nToken);
        tokenStr = _Wilcard.substring(0, subLenWildcard - (tokenStr.length() - 2)) + tokenStr.substring(2);

        String _CodeWilcard = "0x--00";
        String codeStr = "0x" + Integer.toHexString(nToken);
        // Same padding with a "0x--" prefix: token 0x9A gives "9a" and then "0x--9a", which equals
        // "0x--9A" ignoring case; token 0x05 gives "0x--05".
        codeStr = _CodeWilcard.substring(0, _CodeWilcard.length() - (codeStr.length() - 2)) + codeStr.substring(2);

        int i = 0;
        for (int size = aInputArray.length; i < size; i++)
        {
            String[] docEntry = aInputArray[i];

            // A row is skipped only when neither form matches. For page 1, token 0x90, both row
            // 0x0190 and wildcard row 0x--90 qualify, and the name decides: AAUTHTYPE gives ","
            // and CALLTYPE gives ANALOG-MODEM.
            if (tokenStr.compareToIgnoreCase(docEntry[0]) != 0 && codeStr.compareToIgnoreCase(docEntry[0]) != 0)
            {
                continue;
            }
            // A code match under another name does not end the scan. For name PXADDRTYPE with page
            // 0, token 0x85, the ADDRTYPE and NAP-ADDRTYPE rows for 0x0085 are passed over before
            // the PXADDRTYPE row returns IPV4.
            if (nName.compareToIgnoreCase(docEntry[1]) == 0)
            {
                aReturnString = new String(docEntry[2]);
                break;
            }
        }

        return aReturnString;
    }

    /**
     * Returns true only when both arguments are non-null and a row was found; otherwise anAttr is
     * left unchanged.
     */
    private boolean tryAppendValue(Attr anAttr, String nName, short nToken, short nPage)
    {
        boolean bReturn = false;

        if (anAttr != null && nName != null)
        {
            String sValue = findValue(attributeValues,nName,nToken,nPage);

            if (sValue != null)
            {
                appendAttrValue(anAttr,sValue);
                bReturn = true;
            }
        }

        return bReturn;
    }

    /**
     * Appends rather than replaces, treating a null current value as empty, so successive tokens
     * build one string: "HTTP-" then "BASIC" on an empty attribute leaves "HTTP-BASIC". A null
     * nValue changes nothing.
     */
    private void appendAttrValue(Attr anAttr, String nValue)
    {
        if (nValue != null)
        {
            String sValue = anAttr.getValue();
            anAttr.setValue((sValue == null ? "" : new String(sValue)) + nValue);
        }
    }

    /**
     * Tries three places in order and stops at the first that takes a value. First, a lookup by
     * nAttr's own name, appended to nAttr. Next, for a value found under the element's name
     * attribute, the element attribute named after it, or else the element's value attribute and
     * nAttr when nAttr is named value. Last, a lookup by the element's tag name, appended to
     * nAttr. Returns false when none matched, with no attribute changed.
     */
    @Override
	public boolean matchAttribute(Element nElement, Attr nAttr,short anToken, short aPage)
    {
        boolean bReturn = false;
        String sFindName = null;

        if (nAttr != null)
        {
            sFindName = nAttr.getName();

            // Covers an attribute that is itself named like a table entry; an attribute called
            // ADDRTYPE, with token 0x85 on page 0, gets IPV4 appended.
            if (tryAppendValue(nAttr,sFindName,anToken,aPage))
            {
                return true;
            }
        }

        if (nElement != null)
        {
            // DOM getAttribute returns an empty string for an absent attribute, and no row has an
            // empty name, so such elements find no value here and fall through to the tag-name
            // lookup.
            sFindName = nElement.getAttribute("name");

            if (sFindName != null)
            {
                String sValue = findValue(attributeValues, sFindName, anToken,aPage);

                if (sValue != null)
                {
                    // For a parm with name="NAP-ADDRTYPE" and page 0, token 0x87, the text E164
                    // goes first to an attribute literally named NAP-ADDRTYPE, if the element has
                    // one.
                    Attr aNestedAttr = nElement.getAttributeNode(sFindName);

                    if (aNestedAttr != null)
                    {
                        appendAttrValue(aNestedAttr,sValue);
                        return true;
                    }

                    bReturn = false;
                    // Otherwise the text goes to the element's value attribute, if present, and
                    // separately to nAttr when nAttr is named value; the method returns true if
                    // either received it.
                    aNestedAttr = nElement.getAttributeNode("value");
                    if (aNestedAttr != null)
                    {
                        appendAttrValue(aNestedAttr,sValue);
                        bReturn = true;
                    }

                    if (nAttr != null && nAttr.getName().compareToIgnoreCase("value") == 0)
                    {
                        appendAttrValue(nAttr,sValue);
                        bReturn = true;
                    }

                    if (bReturn)
                    {
                        return true;
                    }
                }
            }

            // Last try uses the tag name as the lookup name and appends to nAttr. It is also
            // reached when a value was found under the name attribute but no attribute took it,
            // and it fails when nAttr is null.
            if(tryAppendValue(nAttr,nElement.getTagName(),anToken,aPage))
            {
                return true;
            }
        }

        return false;
    }

    static {
        // Keys 5, 6 and 7 are page 0 tokens; 262 and 263 are page 1 tokens 6 and 7. Page 1, token
        // 5 (261) has no name, so tokenToString returns null for it.
        tagNames.put(5, "wap-provisioningdoc");
        tagNames.put(6, "characteristic");
        tagNames.put(7, "parm");
        tagNames.put(262, "characteristic");
        tagNames.put(263, "parm");
    }
}
