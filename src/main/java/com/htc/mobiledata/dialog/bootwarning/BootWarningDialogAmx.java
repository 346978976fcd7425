/*
 * Supplies the carrier page for the generic boot warning by matching curMccMnc against a flat
 * table of prefix, prefix, URL triples. The log tag is the only other member it overrides; dialog
 * building and showing are inherited unchanged.
 */
package com.htc.mobiledata.dialog.bootwarning;

import android.content.Context;

public class BootWarningDialogAmx extends BootWarningDialogGeneric {
    @Override
    public String getLogTag() {
        return "MdUiBootUiAmx";
    }
    
    @Override
    protected String getCarrierUri(Context context, String curMccMnc) {
        String[] table = carrierUrlTable;
        String cu = null;
        int ix = 0;
        boolean found = false;
        
        if (curMccMnc != null) {
            // Walks the table three entries per pass and stops at the first triple whose two
            // prefix parts, joined, begin curMccMnc. A null curMccMnc skips the loop and returns
            // null.
            while (!found && ix < table.length) {
                StringBuilder buf = new StringBuilder();
                // prefix
                if (ix < table.length) {
                    if (table[ix] != null)
                        buf.append(table[ix]);
                    ix++;
                }
            
                // prefix
                if (ix < table.length) {
                    if (table[ix] != null)
                        buf.append(table[ix]);
                    ix++;
                }
            
                // compare prefix against START of curMccMnc
                if (ix < table.length) {
                    // The length check skips a triple whose prefix parts are both null. Example:
                    // "73003..." joins "730"+"03" on the third pass and returns that URL.
                    // "72405..." matches the second triple and returns its null URL, which ends
                    // the search with no page.
                    if (buf.length() > 0 && curMccMnc.startsWith(buf.toString())) {
                        found = true;
                        cu = table[ix];
                    }
                    ix++;
                }
            }
        }
        
        return cu;
    }
    
    /**
     * Flat triples: two strings concatenated as the prefix, then the URL or null. The first match
     * wins, so a shorter prefix placed earlier would hide a longer one placed after it.
     */
    private static final String[] carrierUrlTable = {
        /* prefix */ "722", "310", /* URL */ "http://www.carrier-ar.example/packsdeinternet",
        /* prefix */ "724", "05", /* URL */ null,
        /* prefix */ "730", "03", /* URL */ "http://portal.carrier-cl.example",
        /* prefix */ "732", "101", /* URL */ null,
        /* prefix */ "712", "03", /* URL */ "http://internet.carrier-cr.example",
        /* prefix */ "740", "01", /* URL */ "https://m.carrier-ec.example",
        /* prefix */ "706", "01", /* URL */ "http://internet.carrier-sv.example",
        /* prefix */ "704", "01", /* URL */ "http://internet.carrier-gt.example",
        /* prefix */ "708", "001", /* URL */ "http://internet.carrier-hn.example",
        /* prefix */ "334", "020", /* URL */ "http://pqta.carrier-mx.example",
        /* prefix */ "710", "21", /* URL */ "http://internet.carrier-ni.example",
        /* prefix */ "710", "73", /* URL */ "http://internet.carrier-ni.example",
        /* prefix */ "714", "03", /* URL */ "http://m.carrier-pa.example/site/precio-y-promociones-im",
        /* prefix */ "744", "02", /* URL */ "http://www.carrier-py.example/packsdeinternet",
        /* prefix */ "716", "10", /* URL */ "http://www.carrier-pe.example",
        /* prefix */ "330", "110", /* URL */ "http://contenidos.carrier-pr.example/wps/portal/pr/pc/personas/movil/banda_ancha_4g/pr.personas.movil.banda_ancha_4g.planes/paquete-internet-movil",
        /* prefix */ "370", "02", /* URL */ "http://www.carrier-do.example/wps/portal/do/sc/personas/movil/planes-de-voz-datos",
        /* prefix */ "748", "10", /* URL */ "http://www.carrier-uy.example/packsdeinternet",
        /* prefix */ "310", "410", /* URL */ null,
    };
}
