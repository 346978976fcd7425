package com.htc.apputil2.cmd;

/**
 * The provider component a group of registrants (BaseRegistrant.target) shares: their base path,
 * expected package and access check, as IntentHandler is for its receivers.
 */
public class RegistrantGroup extends PermissionProvider {
}
