/*
 * Maps an integer charset number to its charset name, using a fixed table that is filled once when
 * the class loads and only read afterward. Callers pass a number taken from the data they parse
 * and get the stored name string back, or null when the number has no entry. The numbers and names
 * follow the IANA MIBenum registry, and the table holds only a subset of it.
 */
package com.htc.omacp;

import java.util.HashMap;

class CharsetMibEnum {
    /**
     * A raw HashMap keyed by boxed Integer values with String values. It is written only in the
     * static block below and read only by getCharsetName. The JVM finishes class initialisation
     * before any thread can call that method, so every reader sees the whole table.
     */
    private static HashMap mibEnumNames;
    
    static {
        // Each put pairs a number with a name, and no key is used twice. Adding an entry whose key
        // already exists would replace the earlier name without any warning, so check for the key
        // before adding to the table.
        mibEnumNames = new HashMap();
        
        // Numbers 1 and 2 have no entry, so the table starts at 3. Numbers 3 to 12 hold ASCII and
        // ISO 8859 parts 1 to 9, in their year-suffixed form, such as "ISO_8859-1:1987" for 4. A
        // lookup returns that exact spelling and no alias of it.
        mibEnumNames.put(Integer.valueOf(3), "ANSI_X3.4-1968");
        mibEnumNames.put(Integer.valueOf(4), "ISO_8859-1:1987");
        mibEnumNames.put(Integer.valueOf(5), "ISO_8859-2:1987");
        mibEnumNames.put(Integer.valueOf(6), "ISO_8859-3:1988");
        mibEnumNames.put(Integer.valueOf(7), "ISO_8859-4:1988");
        mibEnumNames.put(Integer.valueOf(8), "ISO_8859-5:1988");
        mibEnumNames.put(Integer.valueOf(9), "ISO_8859-6:1987");
        mibEnumNames.put(Integer.valueOf(10), "ISO_8859-7:1987");
        mibEnumNames.put(Integer.valueOf(11), "ISO_8859-8:1988");
        mibEnumNames.put(Integer.valueOf(12), "ISO_8859-9:1989");
        // Numbers 13 to 105 run without gaps and cover ISO and national 7-bit and 8-bit sets,
        // Japanese, Korean and Chinese encodings, and the ISO-2022 families. Each one is stored
        // under one name only, so a lookup can never return an alternative spelling.
        mibEnumNames.put(Integer.valueOf(13), "ISO-8859-10");
        mibEnumNames.put(Integer.valueOf(14), "ISO_6937-2-add");
        mibEnumNames.put(Integer.valueOf(15), "JIS_X0201");
        mibEnumNames.put(Integer.valueOf(16), "JIS_Encoding");
        mibEnumNames.put(Integer.valueOf(17), "Shift_JIS");
        mibEnumNames.put(Integer.valueOf(18), "Extended_UNIX_Code_Packed_Format_for_Japanese");
        mibEnumNames.put(Integer.valueOf(19), "Extended_UNIX_Code_Fixed_Width_for_Japanese");
        mibEnumNames.put(Integer.valueOf(20), "BS_4730");
        mibEnumNames.put(Integer.valueOf(21), "SEN_850200_C");
        mibEnumNames.put(Integer.valueOf(22), "IT");
        mibEnumNames.put(Integer.valueOf(23), "ES");
        mibEnumNames.put(Integer.valueOf(24), "DIN_66003");
        mibEnumNames.put(Integer.valueOf(25), "NS_4551-1");
        mibEnumNames.put(Integer.valueOf(26), "NF_Z_62-010");
        mibEnumNames.put(Integer.valueOf(27), "ISO-10646-UTF-1");
        mibEnumNames.put(Integer.valueOf(28), "ISO_646.basic:1983");
        mibEnumNames.put(Integer.valueOf(29), "INVARIANT");
        mibEnumNames.put(Integer.valueOf(30), "ISO_646.irv:1983");
        mibEnumNames.put(Integer.valueOf(31), "NATS-SEFI");
        mibEnumNames.put(Integer.valueOf(32), "NATS-SEFI-ADD");
        mibEnumNames.put(Integer.valueOf(33), "NATS-DANO");
        mibEnumNames.put(Integer.valueOf(34), "NATS-DANO-ADD");
        mibEnumNames.put(Integer.valueOf(35), "SEN_850200_B");
        mibEnumNames.put(Integer.valueOf(36), "KS_C_5601-1987");
        // The Korean, Japanese and Chinese ISO-2022 variants sit next to EUC-KR at 37 to 40, with
        // 104 and 105 below. Their names use hyphens, unlike the older entries that use
        // underscores, and they are stored exactly as written.
        mibEnumNames.put(Integer.valueOf(37), "ISO-2022-KR");
        mibEnumNames.put(Integer.valueOf(38), "EUC-KR");
        mibEnumNames.put(Integer.valueOf(39), "ISO-2022-JP");
        mibEnumNames.put(Integer.valueOf(40), "ISO-2022-JP-2");
        mibEnumNames.put(Integer.valueOf(41), "JIS_C6220-1969-jp");
        mibEnumNames.put(Integer.valueOf(42), "JIS_C6220-1969-ro");
        mibEnumNames.put(Integer.valueOf(43), "PT");
        mibEnumNames.put(Integer.valueOf(44), "greek7-old");
        mibEnumNames.put(Integer.valueOf(45), "latin-greek");
        mibEnumNames.put(Integer.valueOf(46), "NF_Z_62-010_(1973)");
        mibEnumNames.put(Integer.valueOf(47), "Latin-greek-1");
        mibEnumNames.put(Integer.valueOf(48), "ISO_5427");
        mibEnumNames.put(Integer.valueOf(49), "JIS_C6226-1978");
        mibEnumNames.put(Integer.valueOf(50), "BS_viewdata");
        mibEnumNames.put(Integer.valueOf(51), "INIS");
        mibEnumNames.put(Integer.valueOf(52), "INIS-8");
        mibEnumNames.put(Integer.valueOf(53), "INIS-cyrillic");
        mibEnumNames.put(Integer.valueOf(54), "ISO_5427:1981");
        mibEnumNames.put(Integer.valueOf(55), "ISO_5428:1980");
        mibEnumNames.put(Integer.valueOf(56), "GB_1988-80");
        mibEnumNames.put(Integer.valueOf(57), "GB_2312-80");
        mibEnumNames.put(Integer.valueOf(58), "NS_4551-2");
        mibEnumNames.put(Integer.valueOf(59), "videotex-suppl");
        mibEnumNames.put(Integer.valueOf(60), "PT2");
        mibEnumNames.put(Integer.valueOf(61), "ES2");
        mibEnumNames.put(Integer.valueOf(62), "MSZ_7795.3");
        mibEnumNames.put(Integer.valueOf(63), "JIS_C6226-1983");
        mibEnumNames.put(Integer.valueOf(64), "greek7");
        mibEnumNames.put(Integer.valueOf(65), "ASMO_449");
        mibEnumNames.put(Integer.valueOf(66), "iso-ir-90");
        mibEnumNames.put(Integer.valueOf(67), "JIS_C6229-1984-a");
        mibEnumNames.put(Integer.valueOf(68), "JIS_C6229-1984-b");
        mibEnumNames.put(Integer.valueOf(69), "JIS_C6229-1984-b-add");
        mibEnumNames.put(Integer.valueOf(70), "JIS_C6229-1984-hand");
        mibEnumNames.put(Integer.valueOf(71), "JIS_C6229-1984-hand-add");
        mibEnumNames.put(Integer.valueOf(72), "JIS_C6229-1984-kana");
        mibEnumNames.put(Integer.valueOf(73), "ISO_2033-1983");
        mibEnumNames.put(Integer.valueOf(74), "ANSI_X3.110-1983");
        mibEnumNames.put(Integer.valueOf(75), "T.61-7bit");
        mibEnumNames.put(Integer.valueOf(76), "T.61-8bit");
        mibEnumNames.put(Integer.valueOf(77), "ECMA-cyrillic");
        mibEnumNames.put(Integer.valueOf(78), "CSA_Z243.4-1985-1");
        mibEnumNames.put(Integer.valueOf(79), "CSA_Z243.4-1985-2");
        mibEnumNames.put(Integer.valueOf(80), "CSA_Z243.4-1985-gr");
        mibEnumNames.put(Integer.valueOf(81), "ISO_8859-6-E");
        mibEnumNames.put(Integer.valueOf(82), "ISO_8859-6-I");
        mibEnumNames.put(Integer.valueOf(83), "T.101-G2");
        mibEnumNames.put(Integer.valueOf(84), "ISO_8859-8-E");
        mibEnumNames.put(Integer.valueOf(85), "ISO_8859-8-I");
        mibEnumNames.put(Integer.valueOf(86), "CSN_369103");
        mibEnumNames.put(Integer.valueOf(87), "US_I.B1.002");
        mibEnumNames.put(Integer.valueOf(88), "IEC_P27-1");
        mibEnumNames.put(Integer.valueOf(89), "JUS_I.B1.003-serb");
        mibEnumNames.put(Integer.valueOf(90), "JUS_I.B1.003-mac");
        mibEnumNames.put(Integer.valueOf(91), "greek-ccitt");
        mibEnumNames.put(Integer.valueOf(92), "NC_NC00-10:81");
        mibEnumNames.put(Integer.valueOf(93), "ISO_6937-2-25");
        mibEnumNames.put(Integer.valueOf(94), "GOST_19768-74");
        mibEnumNames.put(Integer.valueOf(95), "ISO_8859-supp");
        mibEnumNames.put(Integer.valueOf(96), "ISO_10367-box");
        mibEnumNames.put(Integer.valueOf(97), "latin-lap");
        mibEnumNames.put(Integer.valueOf(98), "JIS_X0212-1990");
        mibEnumNames.put(Integer.valueOf(99), "DS_2089");
        mibEnumNames.put(Integer.valueOf(100), "us-dk");
        mibEnumNames.put(Integer.valueOf(101), "dk-us");
        mibEnumNames.put(Integer.valueOf(102), "KSC5636");
        mibEnumNames.put(Integer.valueOf(103), "UNICODE-1-1-UTF-7");
        mibEnumNames.put(Integer.valueOf(104), "ISO-2022-CN");
        mibEnumNames.put(Integer.valueOf(105), "ISO-2022-CN-EXT");
        // UTF-8 is number 106. Numbers 107 and 108 are not in the table, so getCharsetName(107)
        // returns null even though the keys on either side of it are present.
        mibEnumNames.put(Integer.valueOf(106), "UTF-8");
        // Numbers 109 to 119 add the later ISO 8859 parts, the Chinese GBK and GB18030 sets, and a
        // few others. After 119 the table jumps straight to 1000, so any number from 120 to 999
        // returns null.
        mibEnumNames.put(Integer.valueOf(109), "ISO-8859-13");
        mibEnumNames.put(Integer.valueOf(110), "ISO-8859-14");
        mibEnumNames.put(Integer.valueOf(111), "ISO-8859-15");
        mibEnumNames.put(Integer.valueOf(112), "ISO-8859-16");
        mibEnumNames.put(Integer.valueOf(113), "GBK");
        mibEnumNames.put(Integer.valueOf(114), "GB18030");
        mibEnumNames.put(Integer.valueOf(115), "OSD_EBCDIC_DF04_15");
        mibEnumNames.put(Integer.valueOf(116), "OSD_EBCDIC_DF03_IRV");
        mibEnumNames.put(Integer.valueOf(117), "OSD_EBCDIC_DF04_1");
        mibEnumNames.put(Integer.valueOf(118), "ISO-11548-1");
        mibEnumNames.put(Integer.valueOf(119), "KZ-1048");
        // Numbers 1000 to 1020 are the Unicode family: UCS-2 and UCS-4, UTF-7, UTF-16 and UTF-32
        // with their byte-order variants, CESU-8 and BOCU-1. For example, 1015 returns the plain
        // "UTF-16", while 1013 returns "UTF-16BE". Numbers 1021 to 1999 have no entries.
        mibEnumNames.put(Integer.valueOf(1000), "ISO-10646-UCS-2");
        mibEnumNames.put(Integer.valueOf(1001), "ISO-10646-UCS-4");
        mibEnumNames.put(Integer.valueOf(1002), "ISO-10646-UCS-Basic");
        mibEnumNames.put(Integer.valueOf(1003), "ISO-10646-Unicode-Latin1");
        mibEnumNames.put(Integer.valueOf(1004), "ISO-10646-J-1");
        mibEnumNames.put(Integer.valueOf(1005), "ISO-Unicode-IBM-1261");
        mibEnumNames.put(Integer.valueOf(1006), "ISO-Unicode-IBM-1268");
        mibEnumNames.put(Integer.valueOf(1007), "ISO-Unicode-IBM-1276");
        mibEnumNames.put(Integer.valueOf(1008), "ISO-Unicode-IBM-1264");
        mibEnumNames.put(Integer.valueOf(1009), "ISO-Unicode-IBM-1265");
        mibEnumNames.put(Integer.valueOf(1010), "UNICODE-1-1");
        mibEnumNames.put(Integer.valueOf(1011), "SCSU");
        mibEnumNames.put(Integer.valueOf(1012), "UTF-7");
        mibEnumNames.put(Integer.valueOf(1013), "UTF-16BE");
        mibEnumNames.put(Integer.valueOf(1014), "UTF-16LE");
        mibEnumNames.put(Integer.valueOf(1015), "UTF-16");
        mibEnumNames.put(Integer.valueOf(1016), "CESU-8");
        mibEnumNames.put(Integer.valueOf(1017), "UTF-32");
        mibEnumNames.put(Integer.valueOf(1018), "UTF-32BE");
        mibEnumNames.put(Integer.valueOf(1019), "UTF-32LE");
        mibEnumNames.put(Integer.valueOf(1020), "BOCU-1");
        // Numbers 2000 to 2109 run without gaps and hold vendor code pages: Windows Latin
        // variants, HP and Adobe sets, IBM and EBCDIC pages, KOI8, Big5 and others. Numbers 2110
        // to 2249 are not in the table and return null.
        mibEnumNames.put(Integer.valueOf(2000), "ISO-8859-1-Windows-3.0-Latin-1");
        mibEnumNames.put(Integer.valueOf(2001), "ISO-8859-1-Windows-3.1-Latin-1");
        mibEnumNames.put(Integer.valueOf(2002), "ISO-8859-2-Windows-Latin-2");
        mibEnumNames.put(Integer.valueOf(2003), "ISO-8859-9-Windows-Latin-5");
        mibEnumNames.put(Integer.valueOf(2004), "hp-roman8");
        mibEnumNames.put(Integer.valueOf(2005), "Adobe-Standard-Encoding");
        mibEnumNames.put(Integer.valueOf(2006), "Ventura-US");
        mibEnumNames.put(Integer.valueOf(2007), "Ventura-International");
        mibEnumNames.put(Integer.valueOf(2008), "DEC-MCS");
        mibEnumNames.put(Integer.valueOf(2009), "IBM850");
        mibEnumNames.put(Integer.valueOf(2010), "IBM852");
        mibEnumNames.put(Integer.valueOf(2011), "IBM437");
        mibEnumNames.put(Integer.valueOf(2012), "PC8-Danish-Norwegian");
        mibEnumNames.put(Integer.valueOf(2013), "IBM862");
        mibEnumNames.put(Integer.valueOf(2014), "PC8-Turkish");
        mibEnumNames.put(Integer.valueOf(2015), "IBM-Symbols");
        mibEnumNames.put(Integer.valueOf(2016), "IBM-Thai");
        mibEnumNames.put(Integer.valueOf(2017), "HP-Legal");
        mibEnumNames.put(Integer.valueOf(2018), "HP-Pi-font");
        mibEnumNames.put(Integer.valueOf(2019), "HP-Math8");
        mibEnumNames.put(Integer.valueOf(2020), "Adobe-Symbol-Encoding");
        mibEnumNames.put(Integer.valueOf(2021), "HP-DeskTop");
        mibEnumNames.put(Integer.valueOf(2022), "Ventura-Math");
        mibEnumNames.put(Integer.valueOf(2023), "Microsoft-Publishing");
        mibEnumNames.put(Integer.valueOf(2024), "Windows-31J");
        mibEnumNames.put(Integer.valueOf(2025), "GB2312");
        mibEnumNames.put(Integer.valueOf(2026), "Big5");
        mibEnumNames.put(Integer.valueOf(2027), "macintosh");
        mibEnumNames.put(Integer.valueOf(2028), "IBM037");
        mibEnumNames.put(Integer.valueOf(2029), "IBM038");
        mibEnumNames.put(Integer.valueOf(2030), "IBM273");
        mibEnumNames.put(Integer.valueOf(2031), "IBM274");
        mibEnumNames.put(Integer.valueOf(2032), "IBM275");
        mibEnumNames.put(Integer.valueOf(2033), "IBM277");
        mibEnumNames.put(Integer.valueOf(2034), "IBM278");
        mibEnumNames.put(Integer.valueOf(2035), "IBM280");
        mibEnumNames.put(Integer.valueOf(2036), "IBM281");
        mibEnumNames.put(Integer.valueOf(2037), "IBM284");
        mibEnumNames.put(Integer.valueOf(2038), "IBM285");
        mibEnumNames.put(Integer.valueOf(2039), "IBM290");
        mibEnumNames.put(Integer.valueOf(2040), "IBM297");
        mibEnumNames.put(Integer.valueOf(2041), "IBM420");
        mibEnumNames.put(Integer.valueOf(2042), "IBM423");
        mibEnumNames.put(Integer.valueOf(2043), "IBM424");
        mibEnumNames.put(Integer.valueOf(2044), "IBM500");
        mibEnumNames.put(Integer.valueOf(2045), "IBM851");
        mibEnumNames.put(Integer.valueOf(2046), "IBM855");
        mibEnumNames.put(Integer.valueOf(2047), "IBM857");
        mibEnumNames.put(Integer.valueOf(2048), "IBM860");
        mibEnumNames.put(Integer.valueOf(2049), "IBM861");
        mibEnumNames.put(Integer.valueOf(2050), "IBM863");
        mibEnumNames.put(Integer.valueOf(2051), "IBM864");
        mibEnumNames.put(Integer.valueOf(2052), "IBM865");
        mibEnumNames.put(Integer.valueOf(2053), "IBM868");
        mibEnumNames.put(Integer.valueOf(2054), "IBM869");
        mibEnumNames.put(Integer.valueOf(2055), "IBM870");
        mibEnumNames.put(Integer.valueOf(2056), "IBM871");
        mibEnumNames.put(Integer.valueOf(2057), "IBM880");
        mibEnumNames.put(Integer.valueOf(2058), "IBM891");
        mibEnumNames.put(Integer.valueOf(2059), "IBM903");
        mibEnumNames.put(Integer.valueOf(2060), "IBM904");
        mibEnumNames.put(Integer.valueOf(2061), "IBM905");
        mibEnumNames.put(Integer.valueOf(2062), "IBM918");
        mibEnumNames.put(Integer.valueOf(2063), "IBM1026");
        mibEnumNames.put(Integer.valueOf(2064), "EBCDIC-AT-DE");
        mibEnumNames.put(Integer.valueOf(2065), "EBCDIC-AT-DE-A");
        mibEnumNames.put(Integer.valueOf(2066), "EBCDIC-CA-FR");
        mibEnumNames.put(Integer.valueOf(2067), "EBCDIC-DK-NO");
        mibEnumNames.put(Integer.valueOf(2068), "EBCDIC-DK-NO-A");
        mibEnumNames.put(Integer.valueOf(2069), "EBCDIC-FI-SE");
        mibEnumNames.put(Integer.valueOf(2070), "EBCDIC-FI-SE-A");
        mibEnumNames.put(Integer.valueOf(2071), "EBCDIC-FR");
        mibEnumNames.put(Integer.valueOf(2072), "EBCDIC-IT");
        mibEnumNames.put(Integer.valueOf(2073), "EBCDIC-PT");
        mibEnumNames.put(Integer.valueOf(2074), "EBCDIC-ES");
        mibEnumNames.put(Integer.valueOf(2075), "EBCDIC-ES-A");
        mibEnumNames.put(Integer.valueOf(2076), "EBCDIC-ES-S");
        mibEnumNames.put(Integer.valueOf(2077), "EBCDIC-UK");
        mibEnumNames.put(Integer.valueOf(2078), "EBCDIC-US");
        mibEnumNames.put(Integer.valueOf(2079), "UNKNOWN-8BIT");
        mibEnumNames.put(Integer.valueOf(2080), "MNEMONIC");
        mibEnumNames.put(Integer.valueOf(2081), "MNEM");
        mibEnumNames.put(Integer.valueOf(2082), "VISCII");
        mibEnumNames.put(Integer.valueOf(2083), "VIQR");
        mibEnumNames.put(Integer.valueOf(2084), "KOI8-R");
        mibEnumNames.put(Integer.valueOf(2085), "HZ-GB-2312");
        mibEnumNames.put(Integer.valueOf(2086), "IBM866");
        mibEnumNames.put(Integer.valueOf(2087), "IBM775");
        mibEnumNames.put(Integer.valueOf(2088), "KOI8-U");
        mibEnumNames.put(Integer.valueOf(2089), "IBM00858");
        mibEnumNames.put(Integer.valueOf(2090), "IBM00924");
        mibEnumNames.put(Integer.valueOf(2091), "IBM01140");
        mibEnumNames.put(Integer.valueOf(2092), "IBM01141");
        mibEnumNames.put(Integer.valueOf(2093), "IBM01142");
        mibEnumNames.put(Integer.valueOf(2094), "IBM01143");
        mibEnumNames.put(Integer.valueOf(2095), "IBM01144");
        mibEnumNames.put(Integer.valueOf(2096), "IBM01145");
        mibEnumNames.put(Integer.valueOf(2097), "IBM01146");
        mibEnumNames.put(Integer.valueOf(2098), "IBM01147");
        mibEnumNames.put(Integer.valueOf(2099), "IBM01148");
        mibEnumNames.put(Integer.valueOf(2100), "IBM01149");
        mibEnumNames.put(Integer.valueOf(2101), "Big5-HKSCS");
        mibEnumNames.put(Integer.valueOf(2102), "IBM1047");
        mibEnumNames.put(Integer.valueOf(2103), "PTCP154");
        mibEnumNames.put(Integer.valueOf(2104), "Amiga-1251");
        mibEnumNames.put(Integer.valueOf(2105), "KOI7-switched");
        mibEnumNames.put(Integer.valueOf(2106), "BRF");
        mibEnumNames.put(Integer.valueOf(2107), "TSCII");
        mibEnumNames.put(Integer.valueOf(2108), "CP51932");
        mibEnumNames.put(Integer.valueOf(2109), "windows-874");
        // For 2250 to 2258 the last digits match the Windows code page, so 2250 + n gives
        // "windows-125n"; for example, 2252 gives "windows-1252". The last key, 2259, is TIS-620,
        // and any number above it returns null.
        mibEnumNames.put(Integer.valueOf(2250), "windows-1250");
        mibEnumNames.put(Integer.valueOf(2251), "windows-1251");
        mibEnumNames.put(Integer.valueOf(2252), "windows-1252");
        mibEnumNames.put(Integer.valueOf(2253), "windows-1253");
        mibEnumNames.put(Integer.valueOf(2254), "windows-1254");
        mibEnumNames.put(Integer.valueOf(2255), "windows-1255");
        mibEnumNames.put(Integer.valueOf(2256), "windows-1256");
        mibEnumNames.put(Integer.valueOf(2257), "windows-1257");
        mibEnumNames.put(Integer.valueOf(2258), "windows-1258");
        mibEnumNames.put(Integer.valueOf(2259), "TIS-620");
    }
    
    /**
     * Takes a long, but keys are ints, so the cast keeps only the low 32 bits. For example,
     * 4294967402 (2^32 + 106) becomes 106 and returns "UTF-8". A negative value or a number
     * without an entry returns null, which the caller must handle.
     */
    public static String getCharsetName(long mibEnumValue) {
        // The cast int is autoboxed to an Integer, which equals the Integer keys stored above;
        // looking up with a Long would never match.
        return (String)mibEnumNames.get((int)mibEnumValue);
    }
}
