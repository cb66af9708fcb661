package com.dradador.parameters;

import com.util.tools.GTool;

import java.util.Arrays;

/**
 * One tag event body, the event payload after its event byte. Byte 5 holds the length of PC plus
 * EPC, bytes 6 and 7 the PC, and the EPC follows from byte 8. The top five bits of the PC give the
 * EPC length in words.
 */
public class TagInformationFormat {
    private byte[] epc = new byte[0];

    public TagInformationFormat(byte[] body) {
        if (body.length > 7) {
            int epcLength = ((body[6] >> 3) & 0x1F) * 2;
            // A body shorter than its PC announces keeps only the EPC bytes it holds.
            epc = Arrays.copyOfRange(body, 8, Math.min(8 + epcLength, body.length));
        }
    }

    public String getEPCHex() {
        return GTool.bytesToHexString(epc);
    }
}
