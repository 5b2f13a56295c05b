/*
 * Runs a widget filter whose query, current cursor and result publishing are all supplied by a
 * Client. performFiltering asks the client for a cursor and wraps it as results, then
 * publishResults hands that cursor back to the client unless it is null or already the current
 * one.
 */
package unnamed;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filter that delegates querying and publishing of a {@link Cursor} to a client.
 */
public class CursorQueryFilter extends Filter {

    public Client mClient;
    
    public interface Client {
        CharSequence convertToString(Cursor cursor);
        Cursor runQuery(CharSequence constraint);
        Cursor getCursor();
        void publish(Cursor cursor);
    }
    
    public CursorQueryFilter(Client client) {
        mClient = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        // The result value is the cursor itself, so the client chooses which column or row text
        // represents it.
        return mClient.convertToString((Cursor) resultValue);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = mClient.runQuery(constraint);
        
        FilterResults results = new FilterResults();
        // A null cursor from the client is reported as zero results with null values rather than
        // as an error.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = mClient.getCursor();
        
        // Skips publishing when the query gave null or returned the very cursor the client already
        // holds, so the same cursor is not published twice.
        if (results.values != null && results.values != oldCursor) {
            mClient.publish((Cursor) results.values);
        }
    }
}
