/*
 * nameValuePairToString builds a form-encoded body: each value is URL-encoded (a space becomes
 * "+"), pairs are joined with "&", and both an empty list and null give "".
 */
package com.http;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class RequestBeanTest {

    @Test
    public void formBodyEncodesValuesAndJoinsPairs() {
        assertEquals("a=x+y&b=1", RequestBean.nameValuePairToString(Arrays.<NameValuePair>asList(
                new BasicNameValuePair("a", "x y"), new BasicNameValuePair("b", "1"))));
        assertEquals("", RequestBean.nameValuePairToString(Collections.<NameValuePair>emptyList()));
        assertEquals("", RequestBean.nameValuePairToString(null));
    }
}
