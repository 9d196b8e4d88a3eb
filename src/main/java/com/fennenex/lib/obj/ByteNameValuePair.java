/*
 * Carries a name with a byte-array value behind the NameValuePair interface. getValue always
 * returns null, so the content is reachable only through getByteValue.
 */
package com.fennenex.lib.obj;

import org.apache.http.NameValuePair;

public class ByteNameValuePair implements NameValuePair {
    private String name;    
    private byte[] value;
    
    public ByteNameValuePair(String name, byte[] value) {
        this.name = name;
        this.value = value;
    }
    
    public byte[] getByteValue() { return value; }

    @Override
    public String getName() { return name; }

    @Override
    public String getValue() { return null; }
}
