/*
 * Empty abstract base type for Exchange content; it declares no members.
 */
package com.android.emailcommon.eas;

public abstract class ExchangeContent {
}
