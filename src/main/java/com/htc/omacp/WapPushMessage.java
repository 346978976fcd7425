/*
 * Mutable holder for one message: types, title, parsed DOM, payload and signature bytes, status
 * fields and intent, plus the construction-time DecodeHandler, its only final field.
 */
package com.htc.omacp;

import android.content.Intent;

import org.w3c.dom.Document;

class WapPushMessage
{
    final DecodeHandler service;
    String contentType;
    String mimeType;
    String title;
    Document document;
    int requestCode;
    int status;
    Boolean isSecure;
    Byte messageType;
    Intent intent;
    byte[] payload;
    byte[] signature;

    WapPushMessage(DecodeHandler handler)
    {
        this.service = handler;
    }
}
