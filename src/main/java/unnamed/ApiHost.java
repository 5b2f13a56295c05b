/*
 * Builds Retrofit clients for API hosts, and each ApiHost subclass instance keeps the one it was
 * given. createRetrofit assembles an HTTP client, adding a body-level logging interceptor when
 * debug is true and then the given interceptors. It plugs in a Gson converter from createGson,
 * which maps Date through a null-safe ISO 8601 adapter and ApiModel through GsonTypeAdapter.
 */
package unnamed;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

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

    public static Retrofit createRetrofit(boolean debug, String baseUrl, Interceptor... interceptors) {
        HttpClient.Builder builder = new HttpClient.Builder();
        if (debug) {
            // Each logged line goes to log, which writes it to Logcat at debug level under the
            // fixed tag.
            LoggingInterceptor logging = new LoggingInterceptor(x -> log(x));
            logging.setLevel(LoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }

        // Caller interceptors are added in argument order after the logging one, so passing none
        // leaves only logging, or nothing when debug is false.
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
        // The 'Z' marks UTC, so dates are written as yyyy-MM-dd'T'HH:mm:ss'Z' in UTC and read with
        // their marker or offset, not in the device's time zone.
        TypeAdapter<Date> utcDates = new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                out.value(ISO8601Utils.format(value));
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                String s = in.nextString();
                try {
                    // Parsing starts at index 0, and a malformed string is rethrown as
                    // JsonSyntaxException, the error type Gson readers expect, carrying the bad
                    // text.
                    return ISO8601Utils.parse(s, new ParsePosition(0));
                } catch (ParseException e) {
                    throw new JsonSyntaxException("Failed parsing '" + s + "' as Date", e);
                }
            }
        }.nullSafe();
        // Because of nullSafe above, JSON null maps to a null Date in both directions without
        // reaching write or read.
        return (new GsonBuilder()).registerTypeAdapter(Date.class, utcDates).registerTypeAdapter(ApiModel.class, new GsonTypeAdapter()).create();
    }
}
