/*
 * Callback interface with success, failure and error outcomes.
 */
package unnamed;

public interface ResultCallback5 {

    void onSuccess(Object res);

    void onFailure(th2 d);

    void onError(Throwable e);
}
