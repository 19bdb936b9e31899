/*
 * Stand-in for SquiDB's com.yahoo.squidb.data.SquidCursor (SquiDB is not served by any Maven
 * registry), written from the app's callers: only the members the app calls.
 */
package com.yahoo.squidb.data;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.yahoo.squidb.sql.Property;

/** A cursor over rows of one model's table that reads columns by property. */
public class SquidCursor<TYPE extends AbstractModel> extends CursorWrapper {

    final Property<?>[] fields;

    SquidCursor(Cursor cursor, Property<?>[] fields) {
        super(cursor);
        this.fields = fields;
    }

    /** The current row's value of the property, typed by the property; SQL NULL gives null. */
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        int index = getColumnIndexOrThrow(property.getName());
        if (isNull(index)) {
            return null;
        }
        Object value;
        if (property instanceof Property.BooleanProperty) {
            value = getInt(index) != 0;
        } else if (property instanceof Property.IntegerProperty) {
            value = getInt(index);
        } else if (property instanceof Property.LongProperty) {
            value = getLong(index);
        } else {
            value = getString(index);
        }
        return (T) value;
    }

    /** The wrapped Android cursor. */
    public Cursor getCursor() {
        return getWrappedCursor();
    }
}
