/*
 * Wraps a 64-bit value as a Number, built from a long or from exactly eight bytes, with equality
 * and hashing based on the stored long. The bits are kept in a signed long, so doubleValue and
 * floatValue convert that signed value.
 */
package ru.pelraro.cloud.utils;

import java.nio.ByteBuffer;

public class UInteger64 extends Number {
	private static final long serialVersionUID = 1L;
	
	private long value;
	
	public UInteger64(long value) {
		
		this.value = value;
	}
	
	/**
	 * Rejects any array whose length is not 8. ByteBuffer reads big-endian by default, so bytes 00
	 * 00 00 00 00 00 01 00 give 256.
	 */
	public UInteger64(byte[] bytes) throws Exception {
		
		if(bytes.length != 8)
			throw new Exception("Wrong input byte array size = " + bytes.length);
		
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		value = bb.getLong();
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	/**
	 * Keeps only the low 32 bits, e.g. 4294967297 becomes 1.
	 */
	@Override
	public int intValue() {
		return (int)value;
	}

	@Override
	public long longValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEquals = false;
         
        if (this == o) {
        	isEquals = true; 
        } else if (!(o instanceof UInteger64)) {
        	isEquals = false;
        } else {
            UInteger64 uInteger64 = (UInteger64)o;
            
            if (value == uInteger64.value)
            	isEquals = true;
            else 
            	isEquals = false;
        }
        
        return isEquals;
	}
	
	/**
	 * Folds the high and low halves together the same way Long.hashCode does, so equal values
	 * always hash alike.
	 */
	@Override
	public int hashCode() {
		return (int)(value ^ (value >>> 32));
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
