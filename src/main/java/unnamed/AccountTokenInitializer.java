/*
 * Supplies OAuth2 bearer tokens from Google Play services to ApiRequests. initialize installs one
 * AuthHandler per request as both the interceptor and the unsuccessful-response handler, so the
 * token it attaches and its one-retry flag are shared between those two roles. fetchToken asks
 * GoogleAuthUtil for a token for the configured account name and scope string.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.Collection;

public class AccountTokenInitializer implements RequestInitializer
{
  public final Context context;
  public final String scope;
  public String accountName;
  public Account account;
  public final AccountHelper tokenHelper;
  public BackOff backOff = BackOff.DEFAULT;

  public AccountTokenInitializer(Context context, String scope)
  {
    this.tokenHelper = new AccountHelper(context);
    this.context = context;
    this.scope = scope;
  }

  /**
   * Requires a non-null collection with at least one scope; otherwise checkArgument rejects it.
   */
  public static AccountTokenInitializer forScopes(Context appContext,
      Collection scopes)
  {
    Preconditions3
        .checkArgument(scopes != null && scopes.iterator().hasNext());
    // Scopes are joined by single spaces after the prefix, so ["a", "b"] yields "oauth2: a b".
    String scopesStr = "oauth2: " + TextJoiner.on(' ').join(scopes);
    return new AccountTokenInitializer(appContext, scopesStr);
  }

  public final AccountTokenInitializer setAccount(Account account)
  {
    this.account = account;
    // The name is what fetchToken uses; a null account clears it.
    this.accountName = account == null ? null : account.name;
    return this;
  }

  @Override
  public void initialize(ApiRequest request)
  {
    AuthHandler authHandler = new AuthHandler();
    request.setUnsuccessfulResponseHandler(authHandler);
    request.setInterceptor(authHandler);
  }

  public String fetchToken() throws IOException, GoogleAuthException
  {
    while (true)
    {
      try
      {
        return GoogleAuthUtil.getToken(this.context, this.accountName,
            this.scope);
      } catch (IOException e)
      {
        throw e;
      }
    }
  }

  public class AuthHandler implements UnsuccessfulResponseHandler, RequestInterceptor
  {

    public boolean retried;
    public String token;

    @Override
    public boolean handleUnsuccessful(ApiRequest request, ApiResponse response,
        boolean supportsRetry) throws IOException
    {
      try
      {
        boolean gotNewToken = false;
        boolean tokenExpired = response.getStatusCode() == 401;
        // Only the first 401 seen by this handler clears the cached token and returns true;
        // retried then stays set, so a second 401, or any other status, returns false.
        if (tokenExpired && !retried)
        {
          retried = true;
          GoogleAuthUtil.clearToken(AccountTokenInitializer.this.context,
              token);
          gotNewToken = true;
        }
        return gotNewToken;
      } catch (GoogleAuthException e)
      {
        throw new AuthTokenIOException(e);
      }
    }

    @Override
    public void initialize(ApiRequest request) throws IOException
    {
      // Catch order matters: GooglePlayServicesAvailabilityException extends
      // UserRecoverableAuthException, which extends GoogleAuthException, so the more specific
      // cases must be caught first.
      try
      {
        // Kept in a field so handleUnsuccessful clears exactly the token that was sent.
        token = fetchToken();
        request.getHeaders().setAuthorization("Bearer " + token);
      } catch (GooglePlayServicesAvailabilityException e)
      {
        throw new PlayServicesIOException(e);
      } catch (UserRecoverableAuthException e)
      {
        throw new UserRecoverableIOException(e);
      } catch (GoogleAuthException e)
      {
        throw new AuthTokenIOException(e);
      }
    }

  }
}
