/*
 * Serializes and parses objects as JSON or XML through two Jackson mappers that are built once in
 * the constructor and shared by every call. Each read and write picks its mapper through
 * of(format), and writes also go through writer(), which chooses compact or indented output.
 * Overloads without a format or pretty flag delegate to the full form with JSON or false.
 * setIntrospector reconfigures both shared mappers, so it affects every later call. convert and
 * the node factories always use the JSON mapper.
 */
package id.meteor.springboot.mapper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlAnnotationIntrospector;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * DataMapper over a Jackson JSON mapper and a Jackson XML mapper, both with java.time support.
 * A null format means JSON; read and writeAs* failures are thrown as RuntimeException.
 */
public class DataMapperImpl implements DataMapper {

    private final ObjectMapper jsonMapper;
    private final XmlMapper xmlMapper;

    public DataMapperImpl() {
        this(true);
    }

    /**
     * With failOnUnknownProperties false, reading {"a":1,"x":2} into a class that has only a sets
     * a and ignores x. With true, which the no-arg constructor passes, the same input fails.
     */
    public DataMapperImpl(boolean failOnUnknownProperties) {
        jsonMapper = new ObjectMapper();
        xmlMapper = new XmlMapper();
        // XmlMapper extends ObjectMapper, so one loop configures both mappers alike.
        for (ObjectMapper mapper : new ObjectMapper[] { jsonMapper, xmlMapper }) {
            mapper.registerModule(new JavaTimeModule());
            // java.time values are written as ISO text rather than number arrays
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties);
        }
    }

    /**
     * Set the introspector of both mappers; the XML mapper keeps its XML annotations as the
     * secondary introspector.
     */
    public void setIntrospector(AnnotationIntrospector introspector) {
        // Replacing the introspector drops the mapper's default one, so the JSON mapper honours
        // Jackson's own annotations only if the given introspector does.
        jsonMapper.setAnnotationIntrospector(introspector);
        xmlMapper.setAnnotationIntrospector(AnnotationIntrospector.pair(introspector, new JacksonXmlAnnotationIntrospector()));
    }

    /**
     * Lets the lambdas below throw IOException, which standard functional interfaces cannot
     * declare.
     */
    private interface IOCall<T> {
        T call() throws IOException;
    }

    private static <T> T unchecked(IOCall<T> call) {
        try {
            return call.call();
        } catch (IOException e) {
            // The IOException is kept as the cause; runtime exceptions from Jackson pass through
            // unwrapped.
            throw new RuntimeException(e);
        }
    }

    private ObjectMapper of(Format format) {
        // Only Format.XML selects XML; JSON, null and any other value fall to the JSON mapper.
        return format == Format.XML ? xmlMapper : jsonMapper;
    }

    private ObjectWriter writer(Format format, boolean pretty) {
        ObjectMapper mapper = of(format);
        // Builds a new ObjectWriter per call, so choosing pretty output does not change the
        // mapper's configuration.
        return pretty ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer();
    }

    @Override
    public <T> T read(byte[] bytes, Class<T> clazz, Format format) {
        return unchecked(() -> of(format).readValue(bytes, clazz));
    }

    @Override
    public <T> T read(byte[] bytes, Class<T> clazz) {
        // Every overload without a format is fixed to JSON, not to a stored default.
        return read(bytes, clazz, Format.JSON);
    }

    @Override
    public <T> T read(String content, Class<T> clazz, Format format) {
        return unchecked(() -> of(format).readValue(content, clazz));
    }

    @Override
    public <T> T read(String content, Class<T> clazz) {
        return read(content, clazz, Format.JSON);
    }

    @Override
    public <T> T read(InputStream stream, Class<T> clazz, Format format) {
        return unchecked(() -> of(format).readValue(stream, clazz));
    }

    @Override
    public <T> T read(InputStream stream, Class<T> clazz) {
        return read(stream, clazz, Format.JSON);
    }

    @Override
    public <T> T read(byte[] bytes, TypeReference<T> typeref, Format format) {
        return unchecked(() -> of(format).readValue(bytes, typeref));
    }

    @Override
    public <T> T read(byte[] bytes, TypeReference<T> typeref) {
        return read(bytes, typeref, Format.JSON);
    }

    @Override
    public <T> T read(String content, TypeReference<T> typeref, Format format) {
        return unchecked(() -> of(format).readValue(content, typeref));
    }

    @Override
    public <T> T read(String content, TypeReference<T> typeref) {
        return read(content, typeref, Format.JSON);
    }

    @Override
    public <T> T read(InputStream stream, TypeReference<T> typeref, Format format) {
        return unchecked(() -> of(format).readValue(stream, typeref));
    }

    @Override
    public <T> T read(InputStream stream, TypeReference<T> typeref) {
        return read(stream, typeref, Format.JSON);
    }

    @Override
    public byte[] writeAsBytes(Object object, Format format, boolean pretty) {
        return unchecked(() -> writer(format, pretty).writeValueAsBytes(object));
    }

    @Override
    public byte[] writeAsBytes(Object object, Format format) {
        return writeAsBytes(object, format, false);
    }

    @Override
    public String writeAsString(Object object, Format format, boolean pretty) {
        return unchecked(() -> writer(format, pretty).writeValueAsString(object));
    }

    @Override
    public String writeAsString(Object object, Format format) {
        return writeAsString(object, format, false);
    }

    @Override
    public void writeTo(File file, Object object, Format format, boolean pretty) throws IOException {
        // Unlike read and writeAs*, writeTo failures reach the caller as the IOException itself.
        writer(format, pretty).writeValue(file, object);
    }

    @Override
    public void writeTo(File file, Object object, Format format) throws IOException {
        writeTo(file, object, format, false);
    }

    @Override
    public void writeTo(OutputStream stream, Object object, Format format, boolean pretty) throws IOException {
        // Under Jackson's default AUTO_CLOSE_TARGET setting, the stream is closed after writing.
        writer(format, pretty).writeValue(stream, object);
    }

    @Override
    public void writeTo(OutputStream stream, Object object, Format format) throws IOException {
        writeTo(stream, object, format, false);
    }

    @Override
    public void writeTo(Writer writer, Object object, Format format, boolean pretty) throws IOException {
        writer(format, pretty).writeValue(writer, object);
    }

    @Override
    public void writeTo(Writer writer, Object object, Format format) throws IOException {
        writeTo(writer, object, format, false);
    }

    @Override
    public void writeTo(DataOutput data, Object object, Format format, boolean pretty) throws IOException {
        writer(format, pretty).writeValue(data, object);
    }

    @Override
    public void writeTo(DataOutput data, Object object, Format format) throws IOException {
        writeTo(data, object, format, false);
    }

    @Override
    public <T> T convert(Object object, Class<T> clazz) {
        // Ignores formats: conversion always goes through the JSON mapper's configuration, so the
        // XML pairing from setIntrospector plays no part.
        return jsonMapper.convertValue(object, clazz);
    }

    @Override
    public ObjectNode createObjectNode() {
        // Nodes come from the JSON mapper's node factory.
        return jsonMapper.createObjectNode();
    }

    @Override
    public ArrayNode createArrayNode() {
        return jsonMapper.createArrayNode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T mapper(Format format) {
        // The cast is unchecked and T is whatever the caller assigns, so asking for an XmlMapper
        // with a JSON format fails with ClassCastException at the call site. The live shared
        // mapper is returned, so configuring it changes this instance.
        return (T) of(format);
    }

}
