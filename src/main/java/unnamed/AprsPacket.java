package unnamed;

/**
 * An APRS information field: the raw bytes, its data type identifier, and the item name,
 * position and comment read from it.
 */
public abstract class AprsPacket {

	public byte[] rawBytes;
	public char dataType;
	public String name;
	public Object position;
	public String comment;

	public AprsPacket() {
	}

	public void setDataType(char dataType) {
		this.dataType = dataType;
	}

	@Override
	public String toString() {
		return rawBytes != null ? new String(rawBytes) : "";
	}
}
