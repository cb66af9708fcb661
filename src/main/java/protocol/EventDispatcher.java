/*
 * Receives parsed device frames and routes each event frame to the listener registered for its
 * kind. onFrame reads the event id from the frame's parameter byte and compares it with the
 * EventType values for new tag, device GPIO, extended tag data and tag removal; other ids are
 * dropped silently. Each handler decodes the raw bytes into a TagInformationFormat, a
 * DecodedTagData or per-pin IOState values. It calls its listener only if one has been set, so
 * events arriving before the matching setter is called are lost.
 */
package protocol;

import app.transport.FrameCallback;

import com.dradador.parameters.DecodedTagData;
import com.dradador.parameters.IOState;
import com.dradador.parameters.TagInformationFormat;
import com.util.tools.GLog;

public class EventDispatcher implements FrameCallback<DeviceFrame> {
	public interface GpioListener {
		void onGpioChange(GpioPin pin, IOState iostate);
	}
	public interface TagInfoListener {
		void onTagInfo(TagInformationFormat tif);
	}
	public interface RemoveTagListener {
		void onTagRemoved(TagInformationFormat tif);
	}

	public interface TagDataListener {
		void onTagData(DecodedTagData decodedTagData);
	}
	private GpioListener gpioListener;
	private TagInfoListener tagInfoListener;
	private TagDataListener tagDataListener;
	private RemoveTagListener removeTagListener;
	private final static String logTag = "c";
	
	private void handleNewTagEx(DeviceFrame resp) {
		if (tagDataListener!=null) {
			tagDataListener.onTagData(new DecodedTagData(resp));
		}
	}
	
	/**
	 * getEncoded yields the payload, without the event id when the command id is 17. Bytes 3 and 4
	 * of it form a big-endian pin mask and bytes 5 and 6 the pin states. With mask 0x0005 and
	 * state 0x0001, pins of value 0 and 2 are reported, with state bits 1 and 0.
	 */
	private void handleDeviceEvent(DeviceFrame resp) {
		byte[] data;

		data = resp.getEncoded();
        if (data.length > 6) {
            int gpio_map = (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
            int gpio_state = (data[5] & 0xFF) << 8 | (data[6] & 0xFF);
            GLog.v(logTag, "parseEvent: mask: " + gpio_map + " status: " + gpio_state);
            for (GpioPin pin : GpioPin.values()) {
            	GLog.v(logTag, "parseEvent: mask: " + ((gpio_map >> pin.getValue()) & 0x01));
            	if (((gpio_map >> pin.getValue()) & 0x01) == 1) {
            		if (gpioListener != null) {
            			IOState state = IOState.getIOState((byte) ((gpio_state >> pin.getValue()) & 0x01));
            			GLog.v(logTag, "parseEvent: GPIO: " + pin.name() + ": " + state.name());
            			gpioListener.onGpioChange(pin, state);
            		}
            	}
            }
        }
	}
	
	/**
	 * Works on the whole raw frame, header included. Byte 10 goes to xpc_low and byte 11 to
	 * pc_low; bits 3 to 7 of pc_low, doubled plus 2, give epc_len, so 0x30 gives 6 * 2 + 2 = 14.
	 * The copy drops the five leading bytes and the two CRC bytes.
	 */
	private void handleNewTag(DeviceFrame resp) {
		byte[] data = resp.getData();
		// data[11] is read below
		if (data.length < 12) {
			return;
		}
		byte pc_low = data[11];
		byte xpc_low = data[10];
		byte epc_len = (byte) ((((pc_low>>3)&0x1f)*2) + 2);

		final byte[] byte_array = new byte[data.length - 7];
		GLog.v(logTag, "parseEvent: " + "\n"
				+ "epcLen: " + epc_len + "\n"
				+ "xepcLen: " + xpc_low);
		System.arraycopy(data, 5, byte_array, 0, data.length - 7);
		TagInformationFormat tagInfoFormat = new TagInformationFormat(byte_array);
		// The listener fires when the payload is exactly xpc_low + 8 bytes and epc_len is at most
		// xpc_low, or whenever the payload is longer; shorter payloads are ignored.
		if (resp.getPayloadLength() == xpc_low + 8) {
            if (epc_len == xpc_low && tagInfoListener != null) {
                tagInfoListener.onTagInfo(tagInfoFormat);
            } else if (epc_len < xpc_low && tagInfoListener != null) {
                tagInfoListener.onTagInfo(tagInfoFormat);
            }
		} else if (resp.getPayloadLength() > xpc_low + 8 && tagInfoListener != null) {
			tagInfoListener.onTagInfo(tagInfoFormat);
		}
	}

	private void handleRemoveTag(DeviceFrame resp) {
        GLog.v("TAG","Tag Remove");
		byte[] data = resp.getData();
		// data[11] is read below
		if (data.length < 12) {
			return;
		}
		byte pc_low = data[11];
		byte xpc_low = data[10];
		byte epc_len = (byte) ((((pc_low>>3)&0x1f)*2) + 2);

		// Remove events reach removeTagListener, and only when the payload is exactly xpc_low + 8 and
		// epc_len is at most xpc_low.
		if (resp.getPayloadLength() == xpc_low + 8) {
			final byte[] byte_array = new byte[data.length - 7];
			GLog.v(logTag, "parseEvent: " + "\n"
					+ "epcLen: " + epc_len + "\n"
					+ "xepcLen: " + xpc_low);
			System.arraycopy(data, 5, byte_array, 0, data.length - 7);
			TagInformationFormat tagInfoFormat = new TagInformationFormat(byte_array);
			if (epc_len == xpc_low && removeTagListener != null) {
				removeTagListener.onTagRemoved(tagInfoFormat);
			} else if (epc_len < xpc_low && removeTagListener != null) {
				removeTagListener.onTagRemoved(tagInfoFormat);
			}
		}
	}

	/**
	 * Setters replace any earlier listener; passing null stops that kind of notification.
	 */
	public void setGpioListener(GpioListener gpioListener) {
		this.gpioListener = gpioListener;
	}
	
	public void setTagInfoListener(TagInfoListener tagInfoListener) {
		this.tagInfoListener = tagInfoListener;
	}

	public void setTagDataListener(TagDataListener tagDataListener) {
		this.tagDataListener = tagDataListener;
	}
	
	public void setRemoveTagListener(RemoveTagListener removeTagListener) {
		this.removeTagListener = removeTagListener;
	}

	@Override
	public void onFrame(DeviceFrame resp) {
		GLog.v(logTag, "parseEvent event: RX! Event id:" + resp.getParamByte());
		if (resp.getParamByte() == EventType.NEW_TAG.getValue()) {
			handleNewTag(resp);
		} else if (resp.getParamByte() == EventType.DEVICE.getValue()) {
			handleDeviceEvent(resp);
		} else if (resp.getParamByte() == EventType.NEW_TAG_EX.getValue()) {
			handleNewTagEx(resp);
		} else if (resp.getParamByte() == EventType.REMOVE_TAG.getValue()) {
			handleRemoveTag(resp);
		}
	}

}
