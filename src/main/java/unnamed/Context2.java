package unnamed;

/** The loading context of a tile source: the source and the document it reads. */
public class Context2 {

	public final Object source;
	public final Object document;

	public Context2(Object source, Object document) {
		this.source = source;
		this.document = document;
	}

	public Object getSource() {
		return source;
	}

	public Object getDocument() {
		return document;
	}
}
