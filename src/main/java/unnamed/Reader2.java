package unnamed;

public interface Reader2
{
	enum DataFormat
	{
		STRING, ARRAYBYTE
	}

	/**
	 * Contract for a reader that is given a source path and stopped explicitly.
	 */
	void setSource(String path);
	int getState();
	void stop();
}
