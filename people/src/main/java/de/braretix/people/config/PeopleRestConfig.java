/*
 * Makes the three id types and SearchFilterModel travel over HTTP as plain strings. JSON response
 * bodies go through a primary Jackson converter whose module writes each id as its toString text
 * and leaves out null-valued properties. Request parameters are bound through property editors
 * that turn text into values with each type's parse method and back with toString. Both directions
 * reuse two small adapter classes that wrap method references, so a new id type needs one
 * serializer line and one editor line.
 */
package de.braretix.people.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import de.braretix.people.application.model.SearchFilterModel;
import de.braretix.people.model.AbstractId;
import de.braretix.people.model.ProfileId;
import de.braretix.people.model.TenantId;
import de.braretix.people.model.UserGroupId;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

/**
 * <p>Configuration for the mapping of request params and body</p>
 */
@Configuration
@ControllerAdvice
@ParametersAreNonnullByDefault
public class PeopleRestConfig {

	@Bean
	@Primary
	@Nonnull
	public MappingJackson2HttpMessageConverter jackson2HttpMessageConverter() {
		// @Primary makes this converter the one picked when several beans of this type are
		// present, and NON_NULL drops any property whose value is null instead of writing it as
		// null.
		return new MappingJackson2HttpMessageConverter(
				new Jackson2ObjectMapperBuilder()
						.modules(mappingModule(), new GuavaModule())
						.serializationInclusion(JsonInclude.Include.NON_NULL)
						.build());
	}

	@Nonnull
	private Module mappingModule() {
		final SimpleModule module = new SimpleModule();

		// Only serializers are added, so each id is written as a bare JSON string such as "abc"
		// rather than as an object with its fields, and this module does not change how these
		// types are read.
		module.addSerializer(UserGroupId.class, new FuncJsonSerializer<>(AbstractId::toString));
		module.addSerializer(ProfileId.class, new FuncJsonSerializer<>(AbstractId::toString));
		module.addSerializer(TenantId.class, new FuncJsonSerializer<>(AbstractId::toString));

		return module;
	}

	@ParametersAreNonnullByDefault
	private static final class FuncJsonSerializer<T> extends JsonSerializer<T> {

		private final Function<T, String> _get;

		private FuncJsonSerializer(final Function<T, String> get) {
			_get = get;
		}

		/* (non-Javadoc)
		 * @see com.fasterxml.jackson.databind.JsonSerializer#serialize(java.lang.Object, com.fasterxml.jackson.core.JsonGenerator, com.fasterxml.jackson.databind.SerializerProvider)
		 */
		@Override
		public void serialize(final T value, final JsonGenerator gen, final SerializerProvider serializers)
				throws IOException {
			// A null value is written as JSON null instead of being handed to the conversion
			// function.
			if (value == null) {
				gen.writeNull();
			} else {
				// Passing a String to writeObject emits it as a quoted JSON string.
				gen.writeObject(_get.apply(value));
			}
		}

	}

	@InitBinder
	public void initBinder(final WebDataBinder binder) {
		// Because this class is a @ControllerAdvice, these editors are registered on the data
		// binder of each controller, so request parameters of these types are parsed from text
		// without per-controller setup.
		binder.registerCustomEditor(TenantId.class, new FuncPropertyEditor<>(AbstractId::toString, TenantId::parse));
		binder.registerCustomEditor(UserGroupId.class, new FuncPropertyEditor<>(AbstractId::toString, UserGroupId::parse));
		binder.registerCustomEditor(ProfileId.class, new FuncPropertyEditor<>(AbstractId::toString, ProfileId::parse));
		binder.registerCustomEditor(SearchFilterModel.class, new FuncPropertyEditor<>(SearchFilterModel::toString, SearchFilterModel::parse));
	}

	@ParametersAreNonnullByDefault
	private static final class FuncPropertyEditor<T> extends PropertyEditorSupport {

		private final Function<T, String> _get;
		private final Function<String, T> _set;

		private FuncPropertyEditor(final Function<T, String> get, final Function<String, T> set) {
			_get = get;
			_set = set;
		}

		/* (non-Javadoc)
		 * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
		 */
		@Override
		public void setAsText(final String s) {
			// Null text binds to null and never reaches the parse function.
			if (s == null) {
				setValue(null);
				return;
			}
			setValue(_set.apply(s));
		}

		/* (non-Javadoc)
		 * @see java.beans.PropertyEditorSupport#getAsText()
		 */
		@SuppressWarnings("unchecked")
		@Override
		public String getAsText() {
			// The cast is unchecked because PropertyEditorSupport stores the value as Object; each
			// editor is registered for one class only, so the value matches the function's type.
			return _get.apply((T) getValue());
		}

	}
}
