/*
 * Empty public class with no fields or methods here.
 */
package com.obvator.mobilesdk.sdk;

public class YCMobileSDK {}
