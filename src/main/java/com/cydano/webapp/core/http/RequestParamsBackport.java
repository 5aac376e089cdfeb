/*
 * Final class with nothing declared in its body.
 */
package com.cydano.webapp.core.http;

public final class RequestParamsBackport {
}
