/*
 * Jackson introspector of the admin DataMapper, so results can be written after their session
 * closed: a lazy relation or collection that was never loaded is written as null, a loaded one as
 * its value, and the internals of Hibernate proxies are not written.
 */
package id.meteor.springboot.entity;

import java.io.IOException;

import javax.persistence.ElementCollection;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

public class EntityAnnotationIntrospector extends JacksonAnnotationIntrospector {
	private static final long serialVersionUID = 1L;

	private static final JsonSerializer<Object> LAZY_SERIALIZER = new StdSerializer<Object>(Object.class) {
		private static final long serialVersionUID = 1L;

		@Override
		public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			if (Hibernate.isInitialized(value)) {
				provider.defaultSerializeValue(Hibernate.unproxy(value), gen);
			} else {
				gen.writeNull();
			}
		}
	};

	@Override
	public Object findSerializer(Annotated a) {
		Object serializer = super.findSerializer(a);
		// Only relation properties get the lazy check; a serializer named by @JsonSerialize wins.
		if (serializer == null && (a.hasAnnotation(ManyToOne.class) || a.hasAnnotation(OneToOne.class)
				|| a.hasAnnotation(OneToMany.class) || a.hasAnnotation(ManyToMany.class) || a.hasAnnotation(ElementCollection.class))) {
			serializer = LAZY_SERIALIZER;
		}
		return serializer;
	}

	@Override
	public JsonIgnoreProperties.Value findPropertyIgnoralByName(MapperConfig<?> config, Annotated a) {
		JsonIgnoreProperties.Value value = super.findPropertyIgnoralByName(config, a);
		if (HibernateProxy.class.isAssignableFrom(a.getRawType())) {
			value = JsonIgnoreProperties.Value.merge(value, JsonIgnoreProperties.Value.forIgnoredProperties("hibernateLazyInitializer", "handler"));
		}
		return value;
	}
}
