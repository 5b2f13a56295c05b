package unnamed;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiHost {
    public final Retrofit retrofit;

    public ApiHost(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    public Retrofit getRetrofit() {
        return this.retrofit;
    }

    /**
     * In debug mode the logging interceptor is added ahead of the caller's interceptors. It writes
     * full bodies to logcat under "omm->".
     */
    public static Retrofit createRetrofit(boolean debug, String baseUrl, Interceptor... interceptors) {
        HttpClient.Builder builder = new HttpClient.Builder();
        if (debug) {
            LoggingInterceptor logging = new LoggingInterceptor(x -> log(x));
            logging.setLevel(LoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }

        for(Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }

        HttpClient client = builder.build();
        return (new retrofit2.Retrofit.Builder()).baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create(createGson())).build();
    }

    public static void log(String message) {
        Log.d("omm->", message);
    }

    public static Gson createGson() {
        // 'Z' is a literal, so no offset is parsed or written; the formatter's own time zone
        // applies.
        return (new GsonBuilder()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").registerTypeAdapter(ApiModel.class, new GsonTypeAdapter()).create();
    }
}
