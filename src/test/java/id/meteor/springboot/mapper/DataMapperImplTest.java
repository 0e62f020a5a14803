/*
 * Checks that DataMapperImpl round-trips a small bean in JSON and XML through every write target:
 * bytes, string, file, stream, writer and DataOutput, each plain or pretty. It also covers every
 * read source: bytes, string and stream, by Class or by TypeReference. Each result is written back
 * as compact JSON and must equal the first JSON, so all overloads agree. Separate tests cover map
 * conversion, node building, the mapper per format, strict and lenient handling of unknown
 * properties, errors surfacing as runtime exceptions, and an introspector applied to both formats.
 */
package id.meteor.springboot.mapper;

import static id.meteor.springboot.mapper.DataMapper.Format.JSON;
import static id.meteor.springboot.mapper.DataMapper.Format.XML;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import id.meteor.springboot.mapper.DataMapper.Format;
import java.io.*;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.*;
import org.junit.jupiter.api.Test;

class DataMapperImplTest {

    public static class Bean {
        /**
         * Makes name an XML attribute, which the last test checks still holds after the
         * introspector is replaced.
         */
        @JacksonXmlProperty(isAttribute = true)
        public String name = "x";
        /**
         * Covers java.time support: the day must be written as an ISO text, as the first assertion
         * checks.
         */
        public LocalDate day = LocalDate.of(2024, 2, 29);
        public List<Integer> nums = List.of(1, 2);
        public String secret = "s";
    }

    final DataMapperImpl m = new DataMapperImpl();
    /**
     * The anonymous subclass keeps the generic type, so the TypeReference read overloads can be
     * tested beside the Class ones.
     */
    final TypeReference<Bean> ref = new TypeReference<Bean>() {};

    @Test
    void readsAndWritesEveryOverloadInJsonAndXml() throws Exception {
        Bean b = new Bean();
        String json = m.writeAsString(b, JSON);
        assertTrue(json.contains("\"day\":\"2024-02-29\""), json);
        for (Format f : Format.values()) {
            List<byte[]> out = new ArrayList<>(List.of(m.writeAsBytes(b, f), m.writeAsBytes(b, f, true),
                    m.writeAsString(b, f).getBytes(), m.writeAsString(b, f, true).getBytes()));
            File file = File.createTempFile("dmap", null);
            file.deleteOnExit();
            m.writeTo(file, b, f);
            out.add(Files.readAllBytes(file.toPath()));
            m.writeTo(file, b, f, true);
            out.add(Files.readAllBytes(file.toPath()));
            ByteArrayOutputStream s1 = new ByteArrayOutputStream(), s2 = new ByteArrayOutputStream(),
                    d1 = new ByteArrayOutputStream(), d2 = new ByteArrayOutputStream();
            StringWriter w1 = new StringWriter(), w2 = new StringWriter();
            m.writeTo(s1, b, f);
            m.writeTo(s2, b, f, true);
            m.writeTo(w1, b, f);
            m.writeTo(w2, b, f, true);
            m.writeTo((DataOutput) new DataOutputStream(d1), b, f);
            m.writeTo((DataOutput) new DataOutputStream(d2), b, f, true);
            out.addAll(List.of(s1.toByteArray(), s2.toByteArray(), w1.toString().getBytes(), w2.toString().getBytes(),
                    d1.toByteArray(), d2.toByteArray()));
            // Entry 1 is the pretty byte output, and a newline shows that pretty printing took
            // effect.
            assertTrue(new String(out.get(1)).contains("\n"));
            for (byte[] o : out) {
                String s = new String(o);
                for (Bean r : List.of(m.read(o, Bean.class, f), m.read(s, Bean.class, f),
                        m.read(new ByteArrayInputStream(o), Bean.class, f), m.read(o, ref, f), m.read(s, ref, f),
                        m.read(new ByteArrayInputStream(o), ref, f)))
                    assertEquals(json, m.writeAsString(r, JSON), f + ": " + s);
            }
        }
        byte[] o = json.getBytes();
        // Read overloads without a format are expected to parse JSON.
        for (Bean r : List.of(m.read(o, Bean.class), m.read(json, Bean.class), m.read(new ByteArrayInputStream(o), Bean.class),
                m.read(o, ref), m.read(json, ref), m.read(new ByteArrayInputStream(o), ref)))
            assertEquals(json, m.writeAsString(r, JSON));
    }

    @Test
    void convertsBuildsNodesAndGivesMappers() {
        Map<String, Object> map = Map.of("name", "y", "day", "2020-01-02", "nums", List.of(3), "secret", "s");
        Bean b = m.convert(map, Bean.class);
        assertEquals(LocalDate.of(2020, 1, 2), b.day);
        // Converting back gives the original map, so day returns as the same text and nums as a
        // list.
        assertEquals(map, m.convert(b, Map.class));
        // Nodes from the mapper serialise compactly, with keys in insertion order.
        assertEquals("{\"a\":1,\"l\":[2]}", m.writeAsString(m.createObjectNode().put("a", 1).set("l", m.createArrayNode().add(2)), JSON));
        assertTrue(m.<Object>mapper(XML) instanceof XmlMapper);
        assertFalse(m.<Object>mapper(JSON) instanceof XmlMapper);
    }

    @Test
    void unknownPropertiesAndFailures() {
        // The constructor flag decides unknown properties: true throws on zz, false skips it and
        // keeps the default name. Parse errors and writing a bare Object as XML also surface as
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> new DataMapperImpl(true).read("{\"zz\":1}", Bean.class));
        assertThrows(RuntimeException.class, () -> new DataMapperImpl(true).read("<Bean><zz>1</zz></Bean>", Bean.class, XML));
        assertEquals("x", new DataMapperImpl(false).read("{\"zz\":1}", Bean.class).name);
        assertEquals("x", new DataMapperImpl(false).read("<Bean><zz>1</zz></Bean>", Bean.class, XML).name);
        assertThrows(RuntimeException.class, () -> m.read("{", Bean.class));
        assertThrows(RuntimeException.class, () -> m.writeAsBytes(new Object(), XML));
    }

    @Test
    void introspectorAppliesToBothFormats() {
        // m is a new instance for each test method under JUnit's default lifecycle, so this change
        // does not reach other tests. Hiding secret must apply to both the JSON and the XML
        // output.
        m.setIntrospector(new JacksonAnnotationIntrospector() {
            @Override
            public boolean hasIgnoreMarker(AnnotatedMember a) {
                return a.getName().equals("secret") || super.hasIgnoreMarker(a);
            }
        });
        for (Format f : Format.values())
            assertFalse(m.writeAsString(new Bean(), f).contains("secret"));
        assertTrue(m.writeAsString(new Bean(), XML).contains("name=\"x\""));
    }
}
