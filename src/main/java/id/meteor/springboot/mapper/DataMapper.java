/*
 * Declares a contract for turning bytes, strings and streams into typed objects, and objects back
 * into bytes, strings, files, streams, writers and DataOutput targets, with the format chosen per
 * call from the nested Format enum. Overloads without a Format or pretty flag leave that choice to
 * the implementation. Besides reading and writing, it offers object-to-object conversion, creation
 * of Jackson tree nodes and access to the per-format mapper.
 */
package id.meteor.springboot.mapper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public interface DataMapper {

    /**
     * The two formats a caller can choose; each method taking a Format acts on one of them.
     */
    public static enum Format {
        JSON, XML
    }

    public <T> T read(byte[] bytes, Class<T> clazz, Format format);

    public <T> T read(byte[] bytes, Class<T> clazz);

    public <T> T read(String content, Class<T> clazz, Format format);

    public <T> T read(String content, Class<T> clazz);

    public <T> T read(InputStream stream, Class<T> clazz, Format format);

    public <T> T read(InputStream stream, Class<T> clazz);

    /**
     * TypeReference overloads carry a full generic type, such as a List of some element class,
     * which a plain Class argument cannot express.
     */
    public <T> T read(byte[] bytes, TypeReference<T> typeref, Format format);

    public <T> T read(byte[] bytes, TypeReference<T> typeref);

    public <T> T read(String content, TypeReference<T> typeref, Format format);

    public <T> T read(String content, TypeReference<T> typeref);

    public <T> T read(InputStream stream, TypeReference<T> typeref, Format format);

    public <T> T read(InputStream stream, TypeReference<T> typeref);

    /**
     * The pretty flag asks for indented output; the overload without it leaves formatting to the
     * implementation.
     */
    public byte[] writeAsBytes(Object object, Format format, boolean pretty);

    public byte[] writeAsBytes(Object object, Format format);

    public String writeAsString(Object object, Format format, boolean pretty);

    public String writeAsString(Object object, Format format);

    public void writeTo(File file, Object object, Format format, boolean pretty) throws IOException;

    public void writeTo(File file, Object object, Format format) throws IOException;

    public void writeTo(OutputStream stream, Object object, Format format, boolean pretty) throws IOException;

    public void writeTo(OutputStream stream, Object object, Format format) throws IOException;

    public void writeTo(Writer writer, Object object, Format format, boolean pretty) throws IOException;

    public void writeTo(Writer writer, Object object, Format format) throws IOException;

    public void writeTo(DataOutput data, Object object, Format format, boolean pretty) throws IOException;

    public void writeTo(DataOutput data, Object object, Format format) throws IOException;

    public <T> T convert(Object object, Class<T> clazz);

    public ObjectNode createObjectNode();

    public ArrayNode createArrayNode();

    /**
     * The return type is inferred at the call site, so the caller picks the mapper type it assigns
     * to, and a mismatch fails with a ClassCastException at that assignment.
     */
    public <T> T mapper(Format format);

}
