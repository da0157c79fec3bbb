// Stand-in for Facebook's SDK.
package com.facebook;

public enum HttpMethod
{
    GET,
    POST
}
