package com.dradador.parameters.b2e;

/**
 * Tag data in an encoding the reader reads and writes as a whole: its bytes start with the
 * encoding's header byte.
 */
public abstract class BaseTagData {

    public abstract byte[] toBytes();
}
