/*
 * Placeholder helpers: identity hands back its argument, and the size, offset and limit lookups
 * always return null whatever service and builder they receive.
 */
package com.htc.telecomm.fake;

import com.htc.apputil2.cmd.ServiceBase;

public class EasUtils extends FakeStub {
    public static String identity(String string) {
        return string;
    }

    public static Integer getSize(ServiceBase sb, StringBuilder ret) {
        return null;
    }

    public static Integer getOffset(ServiceBase sb, StringBuilder ret) {
        return null;
    }

    public static Integer getLimit(ServiceBase sb, StringBuilder ret) {
        return null;
    }
}
