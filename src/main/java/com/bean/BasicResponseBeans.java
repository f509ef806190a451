package com.bean;

/**
 * The server's envelope; data is a JSON array whose elements callers convert to their own type.
 */
public class BasicResponseBeans extends ResponseEnvelope<Object[]> {
}
