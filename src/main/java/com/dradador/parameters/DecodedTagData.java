package com.dradador.parameters;

import com.util.tools.GTool;

import protocol.DeviceFrame;
import protocol.InputDecodeType;
import protocol.OutputDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A decoded tag data event. The payload after the event byte is a run of records: one
 * InputDecodeType byte, one output data type byte of that input type, one length byte, then that
 * many data bytes.
 */
public class DecodedTagData {
    private List<DecodedData> decodedDataList = new ArrayList<>();

    public DecodedTagData(DeviceFrame frame) {
        byte[] data = frame.getEncoded();
        int index = 0;
        // A record cut short or of an unknown type ends the list; the records before it are kept.
        while (index + 3 <= data.length) {
            int length = data[index + 2] & 0xFF;
            if (index + 3 + length > data.length) {
                break;
            }
            try {
                InputDecodeType inputDecodeType = InputDecodeType.getInputDecodedType(data[index]);
                OutputDataType outputDataType = InputDecodeType.getOutputDataType(inputDecodeType, data[index + 1]);
                decodedDataList.add(new DecodedData(outputDataType, Arrays.copyOfRange(data, index + 3, index + 3 + length)));
            } catch (Exception e) {
                break;
            }
            index += 3 + length;
        }
    }

    public List<DecodedData> getDecodedDataList() {
        return decodedDataList;
    }

    public static class DecodedData {
        private OutputDataType outputDataType;
        private byte[] data;

        DecodedData(OutputDataType outputDataType, byte[] data) {
            this.outputDataType = outputDataType;
            this.data = data;
        }

        public OutputDataType getOutputDataType() {
            return outputDataType;
        }

        public String getHexStringData() {
            return GTool.bytesToHexString(data);
        }
    }
}
