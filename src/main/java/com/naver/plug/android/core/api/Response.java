package com.naver.plug.android.core.api;

/**
 * Base of the parsed API responses. Request fills a subclass's public fields from the JSON body.
 */
public abstract class Response {
}
