package com.bean;

/**
 * The server's envelope; data is left as parsed JSON (maps and lists); callers convert it to their own type.
 */
public class BasicResponseBean extends ResponseEnvelope<Object> {
}
