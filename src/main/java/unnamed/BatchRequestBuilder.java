package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class BatchRequestBuilder {

	public static final Logger LOGGER = Logger.getLogger(BatchRequestBuilder.class.getName());

	/**
	 * Default batch endpoint; setBatchUrl replaces it.
	 */
	public WebUrl batchUrl = new WebUrl(
	  "https://www.googleapis.com/batch");
	/** {@link RequestFactory}. */
	public final RequestFactory httpClient;

	/** List of all of the registered requests. */
	public List requests = new ArrayList<>();

	public SleepPolicy policy = SleepPolicy.DEFAULT;

	/** Class to store a batch request with its request and response classes. */
	public static class Registration {
		public final Class requestClass;
	    public final Class responseClass;
	    public final Request parser;
	    public final RequestCallback callback;

	    public Registration(
	            RequestCallback callback,
	            Class requestClass,
	            Class responseClass,
	            Request parser) {
	        this.requestClass = requestClass;
	        this.responseClass = responseClass;
	        this.parser = parser;
	        this.callback = callback;
	    }
	  }

	public BatchRequestBuilder(Transport transport, RequestInitializer httpRequestInitializer) {
			// With no initializer a plain request factory is used; otherwise every request goes
			// through the initializer.
			this.httpClient = httpRequestInitializer == null
	        ? transport.newRequestFactory()
	        : transport.newInitializedRequestFactory(httpRequestInitializer);
	  }

	  /** Adds a batch request to the queue. */
	  public  BatchRequestBuilder addRequest(Request request, Class requestClass, Class responseClass, RequestCallback callback) {

	    // Ensure that the request and the callback are not null.
	    Preconditions3.requireNonNull(request);
	    Preconditions3.requireNonNull(callback);

	    // Ensure that the request and response classes are not null.
	    Preconditions3.requireNonNull(requestClass);
	    Preconditions3.requireNonNull(responseClass);

	    // Requests stay in the order they were added; duplicates are not checked.
	    requests.add(new Registration(callback, requestClass, responseClass, request));

	    return this;
	  }

	  /** Sets a custom batch URL. */
	  public  BatchRequestBuilder setBatchUrl(WebUrl batchUrl) {
	    // The URL is stored as given, without a null check.
	    this.batchUrl = batchUrl;
	    return this;
	  }
	

}
