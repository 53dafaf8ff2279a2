/*
 * Defines an abstract two-way converter for values of type T, where c reads one value from a
 * bd.a_2 and e writes one to a bd.b_2. The helpers a and d build that reader or writer and
 * delegate to c or e, and b wraps the converter in null handling.
 */
package com.google.gson;

import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;

public abstract class t_2<T> {
    public abstract T c(bd.a_2 reader);

    public abstract void e(bd.b_2 writer, T value);

    /**
     * The returned adapter checks for null before delegating: a JsonToken.NULL token is passed to
     * G0 and null is returned, and a null value goes to p0 instead of e.
     */
    public final t_2<T> b() {
        return new t_2<T>() {
            @Override
            public T c(bd.a_2 reader) {
                if (reader.X0() == JsonToken.NULL) {
                    reader.G0();
                    return null;
                }
                return t_2.this.c(reader);
            }

            @Override
            public void e(bd.b_2 writer, T value) {
                if (value == null) {
                    writer.p0();
                } else {
                    t_2.this.e(writer, value);
                }
            }
        };
    }

    public final T a(Reader in) {
        return c(new bd.a_2(in));
    }

    /**
     * Writes into a fresh wc.g_2 and returns its d1 result, rethrowing any IOException wrapped in
     * k_2.
     */
    public final j_2 d(T value) {
        try {
            if (false) {
                throw (IOException) null;
            }
            wc.g_2 jsonWriter = new wc.g_2();
            e(jsonWriter, value);
            return jsonWriter.d1();
        } catch (IOException e) {
            throw new k_2(e);
        }
    }
}
