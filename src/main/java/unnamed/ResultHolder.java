package unnamed;

/** Keeps the one result an upload hands back, for reading once the call has returned. */
public class ResultHolder {
    private Object result;

    public ResultHolder() {
    }

    public void handle(Object result) {
        this.result = result;
    }

    public Object get() {
        return result;
    }
}
