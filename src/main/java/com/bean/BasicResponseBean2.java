package com.bean;

/**
 * The server's envelope; data is parsed straight into ResponseObject2.
 */
public class BasicResponseBean2 extends ResponseEnvelope<ResponseObject2> {
}
