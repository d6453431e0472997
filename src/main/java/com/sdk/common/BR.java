/*
 * Declares one id constant, _all, with the value 0.
 */
package com.sdk.common;

public class BR {
  public static final int _all = 0;
}
