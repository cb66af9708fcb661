package protocol;

public class ConfigMemory {
	/**
	 * Copy of the reader's configuration memory, addressed by ConfigAddress
	 */
	private byte memory[] = new byte[32768];

	public void write( ConfigAddress address, byte[] data) {
		// Writing past 32768 bytes throws before anything is copied; null data throws too.
		System.arraycopy( data,  0,  this.memory, address.getAddress(), data.length );
	}
	
	public byte read(ConfigAddress address) {
		return memory[address.getAddress()];
	}
}
