/*
 * Empty base type that the stub helper classes extend.
 */
package com.htc.telecomm.fake;

public class FakeStub { }
