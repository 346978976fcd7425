/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package com.htc.mobiledata.config;

public abstract class MobileDataBase {
}
