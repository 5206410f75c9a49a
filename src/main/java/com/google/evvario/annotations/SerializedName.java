package com.google.evvario.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that indicates this member should be serialized to JSON with
 * the provided name value as its field name.
 * <p>
 *
 * This annotation will override any {@link com.google.gson.FieldNamingPolicy},
 * including the default field naming policy, that may have been set on the
 * {@link Gson} instance. A different naming policy can set using the
 * {@code GsonBuilder} class. See
 * {@link com.google.gson.GsonBuilder#setFieldNamingPolicy(com.google.gson.FieldNamingPolicy)
 * GsonBuilder.setFieldNamingPolicy(FieldNamingPolicy)} for more information.
 *
 * <p>Here is an example of how this annotation is meant to be used: <pre>
 * public class SomeClassWithFields {
 *   &#64;SerializedName("name") private final String someField;
 *   &#64;SerializedName("names") private final String[] someFields;
 *
 *   public SomeClassWithFields(String someField, String[] someFields) {
 *     this.someField = someField;
 *     this.someFields = someFields;
 *   }
 * }
 * </pre>
 * The following shows the output that is generated when serializing an instance
 * of the example class: <pre>
 * SomeClassWithFields target = new SomeClassWithFields("blah", new String[0]);
 * Gson gson = new Gson();
 * String json = gson.toJson(target);
 * System.out.println(json);
 *
 * ===== OUTPUT =====
 * {"name":"blah","names":[]}
 * </pre>
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {

  /**
   * The field name that this member will be serialized to
   */
  String value();
}
