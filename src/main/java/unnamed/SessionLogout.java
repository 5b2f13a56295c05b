/*
 * Runs the REST API's deauthorize call through CallExecutor and returns its Void result, leaving
 * execution to the executor.
 */
package unnamed;

import com.obdera.oauth.authenticaton.rest.AuthenticationRest;

public class SessionLogout {
    public final AuthenticationRest api;
    public final CallExecutor callExecutor;

    public SessionLogout(AuthenticationRest api, CallExecutor callExecutor) {
        this.api = api;
        this.callExecutor = callExecutor;
    }

    public Void deauthorize() {
        return callExecutor.execute(api.deauthorize());
    }

}
